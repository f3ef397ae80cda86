/*
 * A process-wide singleton holding the long link's application context, a lazily built ConnConfig,
 * a shared scheduler and a request counter. getConfig builds the config on first use from the
 * stored context and the same executor. If that first call comes before init, the config is built
 * with a null context.
 */
package app.conn;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import app.connection.config.ConnConfig;

import tech.fenmeria.comm.conn.core.uint.UInt32;

/**
 * The long link's process-wide context: the application, the config, one scheduler and the
 * request sequence. CommFacade.init sets the application first.
 */
public final class AppContext {
    private static final AppContext INSTANCE = new AppContext();

    private volatile Context context;
    private volatile ConnConfig config;
    /**
     * Two daemon threads, both named conn-scheduler, so pending tasks do not keep the JVM from
     * exiting.
     */
    private final ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(2, r -> {
        Thread thread = new Thread(r, "conn-scheduler");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The lambda hands out the same executor on every call.
     */
    private final ConnScheduler scheduler = () -> scheduledExecutor;
    private final AtomicLong sequence = new AtomicLong(0);

    /** The u32 every uplink carries after the uid slot (the time config's link_session). */
    public volatile UInt32 appId = UInt32.of(0L);

    private AppContext() {
    }

    public static void init(Context context) {
        // A null context throws NullPointerException. Otherwise the application context is
        // preferred, so the singleton does not hold an Activity.
        INSTANCE.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static AppContext getInstance() {
        return INSTANCE;
    }

    public static Context getContext() {
        return INSTANCE.context;
    }

    public static ConnConfig getConfig() {
        // Double-checked locking: the volatile field lets later calls skip the lock, and the
        // second read under the lock stops two threads from both constructing a config.
        ConnConfig c = INSTANCE.config;
        if (c == null) {
            synchronized (INSTANCE) {
                c = INSTANCE.config;
                if (c == null) {
                    c = new ConnConfig(INSTANCE.context, INSTANCE.scheduledExecutor);
                    INSTANCE.config = c;
                }
            }
        }
        return c;
    }

    public static ConnConfig getEnv() {
        return getConfig();
    }

    public static ConnScheduler getScheduler() {
        return INSTANCE.scheduler;
    }

    public ScheduledExecutorService getScheduledExecutor() {
        return scheduledExecutor;
    }

    public long nextSequence() {
        // The first call returns 1, and concurrent callers always get distinct values.
        return sequence.incrementAndGet();
    }
}
