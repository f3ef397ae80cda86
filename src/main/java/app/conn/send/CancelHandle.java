/*
 * Abstract handle returned to callers of the send path; instances are created through
 * fromRunnable.
 */
package app.conn.send;

/**
 * 取消处理
 */
public abstract class CancelHandle {

    static {
        new CancelHandle() {
        };
    }

    public static CancelHandle fromRunnable(final Runnable runnable) {
        return new CancelHandle() {
        };
    }
}
