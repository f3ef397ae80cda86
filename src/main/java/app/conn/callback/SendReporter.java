/*
 * Lets senders report an outcome without first checking whether a callback was given; with a null
 * callback every call does nothing.
 */
package app.conn.callback;

/**
 * Null-safe calls on a SendCallback.
 */
public final class SendReporter {
    private SendReporter() {
    }

    public static void reportFailure(SendCallback callback, int code, String reason) {
        if (callback != null) {
            callback.onFailed(code, reason);
        }
    }

    /**
     * Behaves exactly like reportFailure under another name.
     */
    public static void notifyFailure(SendCallback callback, int code, String reason) {
        reportFailure(callback, code, reason);
    }

    public static void reportSuccess(SendCallback callback) {
        if (callback != null) {
            callback.onSent();
        }
    }
}
