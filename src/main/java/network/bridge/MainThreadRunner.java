/*
 * Delivers work to the Android main thread from any thread.
 */
package network.bridge;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs channel replies on the main thread: at once when already there, otherwise posted to the
 * main looper.
 */
public class MainThreadRunner {

    public static void run(Runnable runnable) {
        // The inline branch keeps main-thread callers synchronous. A posted runnable runs later,
        // after work already queued on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
