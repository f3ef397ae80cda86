/*
 * Wraps a request body so that it is sent encrypted. Four random lowercase letters go first, in
 * the clear. Then come the original bytes, RC4-encrypted with a key hashed from those letters plus
 * KEY_SALT and passed through Crypto's encoder. The whole original body is buffered in memory
 * before anything is written.
 */
package app.encrypt;

import java.io.IOException;
import java.nio.charset.Charset;

import app.log.Logger;

import okhttp3.MediaType;
import okhttp3.RequestBody;

class EncodedRequestBody extends RequestBody {

    private final RequestBody delegate;
    private final Crypto.Encoder cipher;

    public EncodedRequestBody(RequestBody body) {
        delegate = body;
        cipher = Crypto.newEncoder();
    }

    @Override
    public long contentLength() throws IOException {
        long contentLength = delegate.contentLength();
        if (contentLength < 0) {
            return -1;
        }
        // Predicts four output bytes for every three input bytes, rounded up, plus the 4-byte
        // head. For 10 bytes: (10 + 2) / 3 = 4, times 4 gives 16, plus 4 gives 20. This assumes
        // the encoder expands data in that 3-to-4 ratio.
        long totalBytes = (contentLength + 3 - 1) / 3 * 4;
        return totalBytes + 4;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public void writeTo(okio.BufferedSink sink) throws IOException {
        okio.Buffer buffer = bufferBody();
        // A new head is drawn each time writeTo runs, so a repeated write of the same request uses
        // a different key.
        String randomHead = CryptoUtils.randomLetters(4);
        sink.write(randomHead.getBytes(Charset.forName("utf-8")));
        Logger.debug(Consts.ENC_LOG_TAG, "request body head: " + randomHead, new Object[0]);
        byte[] keyBytes = CryptoUtils.md5(randomHead + Consts.KEY_SALT);
        sink.write(encrypt(buffer.readByteArray(), keyBytes));
    }

    private okio.Buffer bufferBody() throws IOException {
        okio.Buffer buffer = new okio.Buffer();
        delegate.writeTo(buffer);
        buffer.flush();
        return buffer;
    }

    private byte[] encrypt(byte[] data, byte[] keyBytes) {
        // An empty body sends only the head, since Rc4 rejects empty input.
        if (data.length <= 0) {
            return new byte[0];
        }
        byte[] body = CryptoUtils.rc4(data, 0, keyBytes);
        return cipher.encode(body);
    }
}
