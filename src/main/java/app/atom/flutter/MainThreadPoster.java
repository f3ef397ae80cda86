package app.atom.flutter;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main (platform) thread, where EventSinks must be called.
 */
class MainThreadPoster {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private MainThreadPoster() {
    }

    static void post(Runnable task) {
        HANDLER.post(task);
    }
}
