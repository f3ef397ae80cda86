/*
 * Wraps an encrypted response body and decrypts it lazily as it is read. After the head that
 * ResponseDecoder has already consumed, the stream is a series of chunks. Each chunk is a length
 * prefix followed by that many encoded bytes; Crypto's decoder turns them back into RC4
 * ciphertext, and RC4 with the per-response key recovers the plain bytes. DecodingSource pulls
 * whole chunks on demand and keeps the part of a chunk that did not fit the caller's request for
 * the next read. A zero, negative or truncated chunk ends the stream.
 */
package app.encrypt;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import app.log.Logger;

import okio.Buffer;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;
import okio.Timeout;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

class DecodingResponseBody extends ResponseBody {
    private final ResponseBody originalBody;
    private final byte[] keyBytes;
    /**
     * Created on the first call to source() and reused afterwards, so every caller reads the same
     * decoding stream. The synchronized accessor keeps two threads from wrapping the upstream
     * twice.
     */
    private volatile BufferedSource cachedSource = null;

    DecodingResponseBody(ResponseBody originalBody, byte[] keyBytes) {
        this.originalBody = originalBody;
        this.keyBytes = keyBytes;
    }

    @Override
    public MediaType contentType() {
        return originalBody.contentType();
    }


    /**
     * Returning -1 tells OkHttp the length is unknown, so consumers have to read until end of
     * stream.
     */
    @Override
    public synchronized long contentLength() {
        // the decoded length is not known in advance
        return -1;
    }

    @Override
    public synchronized BufferedSource source() {
        if (cachedSource != null) {
            return cachedSource;
        }
        cachedSource = Okio.buffer(new DecodingSource(originalBody.source(), keyBytes));
        return cachedSource;
    }


    private static class DecodingSource implements Source {

        private final BufferedSource upstream;
        private final byte[] pKeyBytes;
        final Crypto.Decoder codec;
        /**
         * Decrypted bytes left over from a chunk that exceeded an earlier read's byteCount; null
         * when nothing is left over.
         */
        byte[] pending;
        int totalRead;

        public DecodingSource(BufferedSource upstream, byte[] keyBytes) {
            this.upstream = upstream;
            this.pKeyBytes = keyBytes;
            this.codec = Crypto.newDecoder();
            this.pending = null;
            this.totalRead = 0;
        }

        // Each chunk is a 4-byte big-endian length followed by the encoded data.
        private synchronized byte[] readChunk() throws IOException {
            try {
                // Upstream is positioned just past the four-byte response head that
                // ResponseDecoder.decodeBody already read.
                byte[] buffer = upstream.readByteArray(4);
                long size = CryptoUtils.bytesToLong(buffer, true);
                // A non-positive length is reported as an empty chunk, which read treats as end of
                // data.
                if (size <= 0) {
                    return new byte[0];
                }
                buffer = upstream.readByteArray(size);
                // Undoes the transport encoding first and then RC4, the reverse of the order
                // EncodedRequestBody uses when sending.
                buffer = codec.decode(buffer);
                // Rc4.crypt rebuilds its state from the key on every call, so each chunk is
                // decrypted independently, with the keystream starting from the beginning.
                byte[] clean = CryptoUtils.rc4(buffer, 0, pKeyBytes);
                return clean;
            } catch (Exception e) {
                // Running out of bytes mid-prefix or mid-chunk counts as a normal end rather than
                // an error. Any other failure is rethrown to the caller as an IOException.
                if (!(e instanceof EOFException)) {
                    Logger.warn(Consts.ENC_LOG_TAG, "read chunk failed: " + e, new Object[0]);
                    throw new IOException(e);
                }
                return new byte[0];
            }
        }

        @Override
        public synchronized long read(Buffer sink, long byteCount) throws IOException {
            if (byteCount <= 0) {
                return -1;
            }
            // Leftover bytes are served before any new chunk is read. Example: with 10 pending
            // bytes and byteCount 4, the code writes 4 and keeps 6, and the loop below does not
            // run because count (10) is not below 4.
            final int oldPendingSize = pending == null ? 0 : pending.length;
            int total = 0, count = oldPendingSize;
            byte[] buffer;
            if (oldPendingSize > 0) {
                if (oldPendingSize <= byteCount) {
                    sink.write(pending);
                    total += oldPendingSize;
                    pending = null;
                } else {
                    sink.write(pending, 0, (int) byteCount);
                    pending = Arrays.copyOfRange(pending, (int) byteCount, pending.length);
                    total += byteCount;
                }
            }
            // count tracks the bytes accounted for in this call, pending included, and chunks are
            // read whole until it reaches byteCount. Example: with byteCount 8192 and two
            // 5000-byte chunks, count goes to 5000 and then 10000. The second chunk writes 5000 -
            // 1808 = 3192 bytes and keeps 1808 in pending.
            while (count < byteCount) {
                buffer = readChunk();
                int size = buffer.length;
                if (size <= 0) {
                    break;
                }
                count += size;
                if (count <= byteCount) {
                    sink.write(buffer);
                    total += size;
                } else {
                    int newSize = (int) (size - (count - byteCount));
                    sink.write(buffer, 0, newSize);
                    total += newSize;
                    pending = Arrays.copyOfRange(buffer, newSize, buffer.length);
                }
            }
            sink.flush();
            totalRead += Math.max(total, 0);
            // Returns -1 when neither pending bytes nor new chunks produced anything, which Okio
            // reads as exhausted.
            return total > 0 ? total : -1;
        }

        @Override
        public Timeout timeout() {
            return upstream.timeout();
        }

        @Override
        public synchronized void close() throws IOException {
            // Closing the decoding source closes the original body's source.
            upstream.close();
        }
    }
}
