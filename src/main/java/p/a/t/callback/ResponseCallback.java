package p.a.t.callback;

import okhttp3.t_2;

/**
 * Typed result callback; onError carries a code, a message and the cause.
 */
public interface ResponseCallback<T> {
    void onResponse(String json, t_2 response, T result);

    void onError(int code, String msg, Throwable error);
}
