package app.retry;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.conn.util.ByteUtils;

/**
 * 指数退避算法 + 节流执行逻辑
 * 距上次执行不足退避间隔时延迟执行；已有待执行的任务时，忽略后续调用。
 */
public class Backoff {
    private final int initialDelay;
    private final float multiplier;

    private final int maxDelay;

    // 防抖/节流状态：
    private volatile long lastRunTime;

    /**
     * -1: 尚未发起过退避/重试
     * x: 退避时间为x ms
     */
    private int currentDelay = -1;
    private volatile ScheduledFuture<?> scheduledTask;

    /**
     * 构造函数
     *
     * @param initialDelay 初始重试延迟；ms
     * @param multiplier   退避乘数
     * @param maxDelay     最大延迟
     */
    public Backoff(int initialDelay, float multiplier, int maxDelay) {
        this.initialDelay = initialDelay;
        this.multiplier = multiplier;
        this.maxDelay = maxDelay;
    }

    /**
     * 根据当前延迟计算下一次的延迟。
     */
    synchronized public void increase() {
        // Example: initial 1000, multiplier 2.0, max 8000 gives 1000, 2000, 4000, 8000, 8000.
        if (currentDelay <= 0) {
            // 第一次运行时，设置为初始延迟
            currentDelay = initialDelay;
        } else {
            // 后续用乘法放大，但不超过 maxDelay
            currentDelay = Math.min((int) (currentDelay * multiplier), maxDelay);
        }
    }


    /**
     * Initialises lazily the same way as increase, so the first throttle interval is initialDelay.
     */
    public synchronized int getDelay() {
        // 初始延迟：如果还从未设置过 currentDelay，则用 initialDelay
        if (currentDelay <= 0) {
            currentDelay = initialDelay;
        }
        return currentDelay;
    }

    /**
     * 重置状态。
     */
    synchronized public void reset() {
        // lastRunTime is kept, so the next call still measures from the last run.
        currentDelay = -1;
        cancelPending();
    }

    synchronized public void cancelPending() {
        ByteUtils.cancel(scheduledTask);
    }

    /**
     * 执行任务节流：如果上次调用到现在的时间不足退避间隔，则延迟执行；否则立即执行。
     */
    public void runThrottled(ScheduledExecutorService executor, Runnable runnable) {
        final long current = ByteUtils.now();
        final long lastRun = lastRunTime;
        final long duration = current - lastRun;
        final int delay = getDelay();
        // lastRunTime is set before the task runs. The delay grows only after an immediate run.
        if (duration >= delay) {
            // 已超出退避时长，可立刻执行
            lastRunTime = ByteUtils.now();
            runnable.run();
            // 执行后调整延迟（指数退避）
            increase();
        } else {
            // 需要延迟执行
            final long nextDelay = getDelay() - duration;
            synchronized (this) {
                // At most one pending task; calls made while it waits are dropped.
                if (scheduledTask != null && !scheduledTask.isDone()) {
                    // 如果已存在一个待执行的任务，则不再重复调度，避免堆积
                    return;
                }
                scheduledTask = executor.schedule(() -> {
                    // The slot is freed first: a re-entry that is still early (the delay grew while
                    // it waited) must schedule itself again, not find itself pending.
                    synchronized (Backoff.this) {
                        scheduledTask = null;
                    }
                    // 再次进入 runThrottled，根据最新时间判断是否能执行
                    runThrottled(executor, runnable);
                }, nextDelay, TimeUnit.MILLISECONDS);
            }
        }
    }

}
