/*
 * Turns activity start and stop events from ActivityTracker into foreground and background
 * changes, using a listener registered under the key "monitor_behavior". ActivityTracker calls
 * onStarted before it increments startedCount and calls onStopped after it decrements the count.
 * So a count of zero or less in either callback marks the first activity becoming visible or the
 * last one leaving. Each change goes first to ActivityTracker.onForegroundChanged and then to the
 * StateListener, if one was given.
 */
package tech.fenmeria.autotrack.monitor.behavior;

import android.app.Activity;

import java.lang.ref.WeakReference;

import tech.fenmeria.autotrack.monitor.callback.MonitorCallback;
import tech.fenmeria.autotrack.monitor.lifecycle.ActivityTracker;

public class BehaviorMonitor implements MonitorCallback {

    private WeakReference<Activity> activityRef;

    @Override
    public void watch(StateListener stateListener) {
        ActivityTracker.getInstance().addListener("monitor_behavior", new ActivityTracker.LifecycleListener() {
            @Override
            public void onCreated(Activity activity) {

            }

            @Override
            public void onResumed(Activity activity) {
                // Keeps the last resumed activity only weakly, so this field does not stop it from
                // being garbage collected.
                activityRef = new WeakReference<>(activity);
            }

            @Override
            public void onPaused(Activity activity) {

            }

            @Override
            public void onDestroyed(Activity activity) {

            }

            @Override
            public void onStarted(Activity activity) {
                if(ActivityTracker.startedCount <= 0){
                    ActivityTracker.getInstance().onForegroundChanged(false);
                    if(null != stateListener){
                        stateListener.onChanged(false);
                    }
                }
            }

            @Override
            public void onStopped(Activity activity) {
                // Clears only when the stopped activity is the one last resumed; stopping an older
                // activity leaves the reference alone.
                if(null != activityRef && activity == activityRef.get()){
                    activityRef.clear();
                }
                if(ActivityTracker.startedCount <= 0){
                    ActivityTracker.getInstance().onForegroundChanged(true);
                    if(null != stateListener){
                        stateListener.onChanged(true);
                    }
                }
            }
        });
    }

}
