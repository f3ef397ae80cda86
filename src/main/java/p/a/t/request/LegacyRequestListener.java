/*
 * Listener for start, finish and error events, plus progress inherited from ProgressCallback.
 */
package p.a.t.request;

@Deprecated
public interface LegacyRequestListener extends ProgressCallback {
    void onStart();

    void onFinish();

    void onError(int code, String msg);

}
