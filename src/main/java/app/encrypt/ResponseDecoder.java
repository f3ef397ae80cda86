/*
 * Replaces the body of a response to an encrypted request with one that decrypts on the fly.
 * decodeBody consumes the first four bytes as the key head and derives the RC4 key from the head
 * plus KEY_SALT. It then hands the rest of the source to DecodingResponseBody.
 */
package app.encrypt;

import java.io.IOException;
import java.nio.charset.Charset;

import app.log.Logger;

import okio.BufferedSource;

import okhttp3.Response;
import okhttp3.ResponseBody;

class ResponseDecoder {

    Response decodeResponse(Response response) throws IOException {
        ResponseBody upStreamBody = response.body();
        // Responses without a body are returned unchanged.
        if (upStreamBody == null) {
            return response;
        }
        ResponseBody downStreamBody = decodeBody(upStreamBody);
        Response.Builder builder = response.newBuilder();
        builder.body(downStreamBody);
        return builder.build();
    }

    ResponseBody decodeBody(ResponseBody body) throws IOException {
        BufferedSource buffer;
        buffer = body.source();
        // Blocks until four bytes arrive. A shorter body throws EOFException out of the
        // interceptor.
        byte[] buf = buffer.readByteArray(4);
        String head = new String(buf, Charset.forName("US-ASCII"));
        Logger.debug(Consts.ENC_LOG_TAG, "response body head = " + head, new Object[0]);
        byte[] keyBytes = CryptoUtils.md5(head + Consts.KEY_SALT);
        return new DecodingResponseBody(body, keyBytes);
    }
}
