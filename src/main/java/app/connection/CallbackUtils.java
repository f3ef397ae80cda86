/*
 * Forwards a success or failure result to a ResultCallback only when one is given, so a null
 * callback turns either call into a no-op.
 */
package app.connection;

import org.json.JSONObject;

public final class CallbackUtils {
    public static void notifySuccess(ResultCallback callback, JSONObject result) {
        if (callback != null) callback.onSuccess(result);
    }

    public static void notifyFailure(
            ResultCallback callback, int errorCode, Throwable error, JSONObject result) {
        if (callback != null) callback.onFailure(errorCode, error, result);
    }
}
