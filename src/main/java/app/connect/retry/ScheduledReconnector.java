/*
 * Throttles reconnects through one Backoff per key, built from the constructor's retry count,
 * factor and minimum delay. Each channel id gets its own key, and whole-connection reconnects
 * share a single fixed key. Each scheduled task reads the connection's last params when it runs
 * and does nothing if they are null.
 */
package app.connect.retry;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

import app.connection.Connection;
import app.retry.Backoff;
import tech.fenmeria.comm.conn.core.uint.UInt64;

public class ScheduledReconnector implements ReconnectScheduler {

    private final int maxAttempts;
    private final float factor;
    private final int delay;
    private final ConcurrentHashMap<String, Backoff> tasksByKey;
    private final ScheduledExecutorService executor;

    public ScheduledReconnector(ScheduledExecutorService executor, int retries, float factor, int minDelay) {
        this.maxAttempts = retries;
        this.factor = factor;
        this.delay = minDelay;
        this.tasksByKey = new ConcurrentHashMap<>();
        this.executor = executor;
    }

    /**
     * The get and put are not atomic. If another thread stored a task between them, that task is
     * replaced and reset, and only the new one is returned.
     */
    private Backoff getOrCreateTask(String key) {
        Backoff task = tasksByKey.get(key);
        if (task == null) {
            task = new Backoff(maxAttempts, factor, delay);
            Backoff previous = tasksByKey.put(key, task);
            if (previous != null) {
                previous.reset();
            }
        }
        return task;
    }

    @Override
    public void cancel() {
        for (Backoff task : tasksByKey.values()) {
            if (task == null) {
                continue;
            }
            task.reset();
        }
    }

    @Override
    public void scheduleConnect(Connection conn) {
        Backoff task = getOrCreateTask("");
        // Params are read when the task runs, not when it is scheduled, so a newer connect's
        // params are used.
        task.runThrottled(executor, () -> {
            UInt64 lastArgs = conn.getLastParams();
            if (lastArgs != null) {
                conn.connect(lastArgs);
            }
        });
    }

    @Override
    public void scheduleChannelConnect(Connection conn, String channelId) {
        Backoff task = getOrCreateTask(channelId);
        task.runThrottled(executor, () -> {
            UInt64 lastArgs = conn.getLastParams();
            if (lastArgs != null) {
                conn.reconnectWithReason(lastArgs, channelId);
            }
        });
    }
}
