/*
 * Delays a runnable on a scheduled executor by a fixed amount. When a still-pending run exists, it
 * is handed to ByteUtils.cancel before the new one is scheduled. schedule and cancel lock the
 * instance, so the stored future is replaced atomically.
 */
package app.retry;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.conn.util.ByteUtils;

/**
 * 延迟，如果有未到执行的task，之前的task会被取消
 */
public class DelayedTask {

    private final ScheduledExecutorService executor;
    private final long delay;
    private final TimeUnit unit;
    /**
     * Guarded by the instance lock; stays null until the first schedule call.
     */
    private ScheduledFuture<?> scheduledFuture;

    public DelayedTask(ScheduledExecutorService executor, long delay, TimeUnit unit) {
        this.executor = executor;
        this.delay = delay;
        this.unit = unit;
    }

    synchronized public void schedule(Runnable runnable) {
        if (scheduledFuture != null && !scheduledFuture.isDone()) {
            ByteUtils.cancel(scheduledFuture);
        }
        scheduledFuture = executor.schedule(runnable, delay, unit);
    }

    /**
     * For example, a delay of 2 with SECONDS gives 2000.
     */
    public long getDelayMillis() {
        return unit.toMillis(delay);
    }

    /**
     * Same as the long constructor; the int delay is widened to long.
     */
    public DelayedTask(ScheduledExecutorService executor, int delay, TimeUnit unit) {
        this.executor = executor;
        this.delay = delay;
        this.unit = unit;

    }

    synchronized public void cancel() {
        ByteUtils.cancel(scheduledFuture);
    }
}
