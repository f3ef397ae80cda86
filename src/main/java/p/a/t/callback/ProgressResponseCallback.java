/*
 * Callback that receives a parsed response with its request tag and headers, or an error.
 */
package p.a.t.callback;

import okhttp3.Headers;

public interface ProgressResponseCallback<T> {
    void onResponse(String json, int tag, Headers response, T result);

    void onError(int code, String msg, Throwable error);
}
