/*
 * Schedules one repeating flush of the tracker pipeline on the shared executor. The pipeline is
 * looked up on each run, so runs before it exists do nothing, and any error is caught and logged.
 */
package app.tracker.pipeline;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.tracker.IkTracker;
import app.util.TrackerLog;

/**
 * Uploads the stored events of every priority on the tracker's executor: once at start (what a
 * previous run left) and then every PERIOD_SECONDS.
 */
public class PeriodicFlusher {

    static final long PERIOD_SECONDS = 30;

    private final ScheduledExecutorService executor;

    public PeriodicFlusher(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    public void start() {
        // A fixed delay counts from the end of a run, so a slow flush never overlaps the next one;
        // the first run has a delay of 0.
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    SenderChain chain = IkTracker.getInstance().getPipeline();
                    if (chain != null) {
                        chain.flush();
                    }
                } catch (Throwable e) {
                    // A scheduled task that throws is never run again.
                    TrackerLog.logWarn("PeriodicFlusher: flush failed, e=" + e);
                }
            }
        }, 0, PERIOD_SECONDS, TimeUnit.SECONDS);
    }
}
