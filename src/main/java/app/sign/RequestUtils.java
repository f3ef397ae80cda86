/*
 * Small URL and body helpers used by SignInterceptor: checking and adding a query parameter,
 * pulling the raw query out of a URL string, and copying a request body into a byte array.
 */
package app.sign;

import java.io.IOException;
import java.net.URL;

import okio.Buffer;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

public class RequestUtils {

    static boolean hasParam(HttpUrl headers, String key, String value) {
        String v1 = headers.queryParameter(key);
        if (v1 == null) {
            return false;
        }
        return v1.equals(value);
    }

    /**
     * Adds the parameter only when the key is missing. An existing value, even a different one, is
     * left alone, which is why SignInterceptor checks the value afterwards with hasParam.
     */
    static HttpUrl addParam(HttpUrl headers, String key, String value) {
        boolean add = headers.queryParameter(key) == null;
        if (add) {
            HttpUrl.Builder builder = headers.newBuilder();
            builder.addQueryParameter(key, value);
            headers = builder.build();
        }
        return headers;
    }

    /**
     * Returns the query part of the given URL, or an empty string if there is none.
     */
    static String getQuery2(String url) {
        // java.net.URL returns the query still percent-encoded. A malformed URL leaves the empty
        // default and only prints the stack trace.
        String s = "";
        try {
            URL url11 = new URL(url);
            s = url11.getQuery();
            if (s == null) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }


    /**
     * Writes the body into an in-memory buffer, so the whole body is held in memory at once. A
     * request with no body yields an empty array.
     */
    static byte[] readBody(Request request) throws IOException {
        RequestBody body = request.body();
        if (body == null) {
            return new byte[0];
        }
        Buffer buffer = new Buffer();
        try {
            body.writeTo(buffer);
            return buffer.readByteArray();
        } finally {
            buffer.close();
        }
    }
}
