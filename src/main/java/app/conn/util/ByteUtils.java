package app.conn.util;

import android.os.SystemClock;

import java.util.concurrent.Future;

/**
 * Small helpers of the long link (ByteUtils under several packages). Only the members called so far.
 */
public final class ByteUtils {
    private ByteUtils() {
    }

    /** Monotonic milliseconds since boot. */
    public static long now() {
        return SystemClock.elapsedRealtime();
    }

    /** Cancels a task that has not finished; null is ignored. */
    public static void cancel(Future<?> future) {
        if (future != null && !future.isDone()) {
            future.cancel(true);
        }
    }
}
