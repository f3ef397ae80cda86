/*
 * Holds process-wide HandlerThreads behind suppliers; the lambda names the thread, gives it
 * background priority and starts it before handing it out.
 */
package app.sdk.concurrent.thread.handler;

import android.os.HandlerThread;
import android.os.Process;

import p.a.d.a.suppliers.Supplier;
import p.a.d.a.suppliers.Suppliers;

/**
 * Shared handler threads, each started on first use and then kept for the life of the process.
 */
public final class HandlerThreads {

    /**
     * One background-priority thread for light periodic work (config refreshes).
     */
    public static final Supplier<HandlerThread> background = Suppliers.memoize(() -> {
        HandlerThread thread = new HandlerThread("sdk-background", Process.THREAD_PRIORITY_BACKGROUND);
        // Started before it is returned, so callers can ask for its Looper straight away.
        thread.start();
        return thread;
    });

    private HandlerThreads() {
    }
}
