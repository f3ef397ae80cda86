/*
 * Receives either a response's raw JSON, headers and parsed result, or an error code, message and
 * cause.
 */
package p.a.t.callback;

import okhttp3.Headers;

public interface ResponseCallback<T> {
    void onResponse(String json, Headers response, T result);

    void onError(int code, String msg, Throwable error);
}
