/*
 * Keeps one process-wide login flag for the long link, set from outside. It is combined with
 * ForegroundTracker's state to tell whether a logged-in session is in front.
 */
package sdk.core.lifecycle;

import android.app.Application;

import app.sdk.foreground.ForegroundTracker;

/**
 * Whether the user is logged in to the long link, beside the app's foreground state (which
 * ForegroundTracker follows once registered).
 */
public final class LifecycleTracker {
    private static final LifecycleTracker INSTANCE = new LifecycleTracker();

    /**
     * Volatile, so a value set on one thread is seen by readers on other threads.
     */
    private volatile boolean loggedIn;

    private LifecycleTracker() {
    }

    public static LifecycleTracker getInstance() {
        return INSTANCE;
    }

    public void register(Application application) {
        // Initialises ForegroundTracker only when it is not ready yet, so a repeated register does
        // nothing.
        if (!ForegroundTracker.getInstance().isReady()) {
            ForegroundTracker.getInstance().init(application);
        }
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /** Logged in with the app in front. */
    public boolean isActiveSession() {
        return loggedIn && ForegroundTracker.getInstance().isForeground();
    }
}
