/*
 * Tracks foreground state with a counter of started activities, fed by the lifecycle callbacks of
 * one registered Application. getInstance finds the current Application by reflection when none
 * was given, and init switches registration. The started and stopped callbacks move the counter
 * under this object's lock and notify listeners outside it.
 */
package app.sdk.foreground;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Whether the app is in the foreground: it counts the started activities of the Application it is
 * given (or, until then, of the current one) and tells its listeners when the count leaves or
 * reaches zero.
 */
public final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    private static final ForegroundTracker INSTANCE = new ForegroundTracker();

    /**
     * Copy-on-write, so listeners may add or remove themselves during a callback; the running loop
     * keeps its own snapshot.
     */
    private final List<ForegroundListener> listeners = new CopyOnWriteArrayList<>();
    private volatile Application application;
    private int started;

    private ForegroundTracker() {
    }

    public static ForegroundTracker getInstance() {
        // Looked up only while no Application is set; if reflection fails, the tracker stays not
        // ready until init is called.
        if (INSTANCE.application == null) {
            Application current = currentApplication();
            if (current != null) {
                INSTANCE.init(current);
            }
        }
        return INSTANCE;
    }

    private static Application currentApplication() {
        try {
            Method method = Class.forName("android.app.ActivityThread").getMethod("currentApplication");
            return (Application) method.invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    /** Counts the activities of app from now on; a later, other Application replaces it. */
    public synchronized void init(Application app) {
        // Null and the already-registered Application are ignored, so repeated init calls never
        // register twice.
        if (app != null && app != application) {
            if (application != null) {
                application.unregisterActivityLifecycleCallbacks(this);
            }
            application = app;
            // Counting restarts at zero with the new Application; activities already started are
            // not counted.
            started = 0;
            app.registerActivityLifecycleCallbacks(this);
        }
    }

    public boolean isReady() {
        return application != null;
    }

    public synchronized boolean isForeground() {
        return started > 0;
    }

    public boolean isBackground() {
        return !isForeground();
    }

    public void addListener(ForegroundListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ForegroundListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        boolean first;
        synchronized (this) {
            // Post-increment: only the start that moves the count from 0 to 1 fires onForeground,
            // so a second activity starting leaves listeners alone.
            first = started++ == 0;
        }
        if (first) {
            for (ForegroundListener listener : listeners) {
                listener.onForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean last;
        synchronized (this) {
            // The started > 0 guard keeps the count from going negative when an activity that
            // started before registration stops.
            last = started > 0 && --started == 0;
        }
        if (last) {
            for (ForegroundListener listener : listeners) {
                listener.onBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
