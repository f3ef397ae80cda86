/*
 * Declares what a transport opener hands back: an opaque handle, and a callback with three
 * outcomes, namely success, failure with its exception, and cancellation with a reason.
 */
package app.base.comm.conn.connect;

/**
 * Opening a transport: the callback gets the outcome with the time it took (ms).
 */
public interface Connector {

    /** What connect returns; the outcome goes to the callback. */
    interface OpenHandle {
    }

    interface ConnectCallback {
        void onSuccess(long time);

        void onFailed(long time, Exception exception);

        void onCancelled(long time, String reason);
    }
}
