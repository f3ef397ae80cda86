/*
 * Singleton that registers for the Application's activity lifecycle callbacks and passes each
 * event on to listeners stored by name. init must receive the Application context before any
 * listener gets events; listeners can be added before or after that. The class also keeps a shared
 * static count of started activities and a weak reference to the most recently created activity.
 * Listeners see startedCount before it is incremented on start and after it is decremented on
 * stop, so a zero in either callback means no other activity is visible.
 */
package tech.fenmeria.autotrack.monitor.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

import tech.fenmeria.autotrack.util.Logger;

public class ActivityTracker {

    public interface LifecycleListener {
        void onDestroyed(Activity activity);
        void onStarted(Activity activity);
        void onStopped(Activity activity);
        void onPaused(Activity activity);
        void onCreated(Activity activity);
        void onResumed(Activity activity);
    }

    private static final ActivityTracker INSTANCE = new ActivityTracker();

    private ActivityTracker() {
    }

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Static and shared by all callers; it rises in onActivityStarted and falls in
     * onActivityStopped.
     */
    public static int startedCount = 0;

    /**
     * Set only in onActivityCreated, so it follows creation, not resume order.
     */
    private WeakReference<Activity> currentActivityRef;

    /**
     * Keyed by name; a concurrent map lets listeners be added while a callback is iterating over
     * it.
     */
    private ConcurrentHashMap<String, LifecycleListener> listeners = new ConcurrentHashMap<>();

    /**
     * Registers nothing unless the context is an Application instance. Each call registers another
     * callback set, so events would be delivered more than once.
     */
    public void init(Context applicationContext) {
        Logger.i("AutoTrack ActivityHelper init");
        if (applicationContext instanceof Application) {
            ((Application) applicationContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    currentActivityRef = new WeakReference<>(activity);
                    for (String key : listeners.keySet()) {
                        listeners.get(key).onCreated(activity);
                    }
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    for (String key : listeners.keySet()) {
                        listeners.get(key).onStarted(activity);
                    }
                    // Incremented after the listeners run, so during onStarted a listener sees the
                    // count without this activity.
                    startedCount++;
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    for (String key : listeners.keySet()) {
                        listeners.get(key).onResumed(activity);
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    for (String key : listeners.keySet()) {
                        listeners.get(key).onPaused(activity);
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    // Decremented before the listeners run, so during onStopped a listener sees
                    // the count without this activity.
                    startedCount--;
                    for (String key : listeners.keySet()) {
                        listeners.get(key).onStopped(activity);
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    for (String key : listeners.keySet()) {
                        listeners.get(key).onDestroyed(activity);
                    }
                }
            });
        }
    }

    /**
     * Putting a listener under a name that is already used replaces the earlier listener.
     */
    public void addListener(String name, LifecycleListener listener) {
        listeners.put(name, listener);
    }

    public void onForegroundChanged(boolean isBackground) {

    }

}
