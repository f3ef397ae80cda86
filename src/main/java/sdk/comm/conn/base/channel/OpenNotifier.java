/*
 * Static helpers that pass an outcome to a ConnectCallback only when one was given, so callers
 * need not check for null.
 */
package sdk.comm.conn.base.channel;

import app.base.comm.conn.connect.Connector;

/**
 * Null-safe calls on an open callback. A text reason means the open was cancelled.
 */
public final class OpenNotifier {
    private OpenNotifier() {
    }

    public static void notifySuccess(Connector.ConnectCallback callback, long time) {
        if (callback != null) {
            callback.onSuccess(time);
        }
    }

    public static void notifyFailure(Connector.ConnectCallback callback, long time, Exception e) {
        if (callback != null) {
            callback.onFailed(time, e);
        }
    }

    /**
     * Java picks this overload over the Exception one when the third argument is a String, and it
     * calls onCancelled, not onFailed.
     */
    public static void notifyFailure(Connector.ConnectCallback callback, long time, String reason) {
        if (callback != null) {
            callback.onCancelled(time, reason);
        }
    }
}
