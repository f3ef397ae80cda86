/*
 * Listener for a request's start, its raw JSON with the full response, errors, and progress
 * inherited from ProgressCallback.
 */
package p.a.t.callback;

import okhttp3.Response;

import p.a.t.request.ProgressCallback;

public interface RequestListener extends ProgressCallback {
    void onStart();

    void onResponse(String json, Response response);

    void onError(int code, String msg);

}
