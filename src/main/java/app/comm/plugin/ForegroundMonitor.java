/*
 * A singleton that hooks into CommFacade's push callbacks. While the monitor is disabled it queues
 * intercepted messages, and it brings the app's launch activity to the front whenever that
 * activity is not in the most recent task. registerListener installs the callback and setEnabled
 * flips the shared flag that each intercept reads. getPendingEvents exposes the live queue to
 * callers. Foreground detection compares the launch activity's class name with the top and base
 * activities of the most recent running task.
 */
package app.comm.plugin;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import comm.facade.CommFacade;
import app.push.PushCallback;

public class ForegroundMonitor {
    /**
     * Created eagerly when the class loads; getInstance always returns this same object.
     */
    private final static ForegroundMonitor instance = new ForegroundMonitor();
    /**
     * A copy-on-write list, so the callback can add events while another thread iterates the list.
     * getPendingEvents hands out this list itself.
     */
    private final CopyOnWriteArrayList<JSONObject> pendingEvents = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so a change made through setEnabled on one thread is seen by the intercept
     * callback on another. It starts false, so events queue until something enables the monitor.
     */
    private volatile boolean enabled = false;

    private ForegroundMonitor() {
    }

    public static ForegroundMonitor getInstance() {
        return instance;
    }

    public void registerListener() {
        // Each call registers a new callback object with the facade.
        CommFacade.getInstance().addListener(new PushCallback() {
            @Override
            public void onMessage(Context context, int messageType, JSONObject msgObj) {
            }

            @Override
            public void onNotify(Context context, int notificationType, String msgObjStr) {
            }

            @Override
            public boolean onIntercept(final Context context, int interceptType, JSONObject msgObj) {
                // Events are stored only while disabled. Once enabled, intercepted messages are
                // not kept here.
                if (!isEnabled()) {
                    pendingEvents.add(msgObj);// 存储事件
                }
                if (!isAppForeground(context)) {// 把应用置于前台
                    // Posted to the main looper with a 50 ms delay, so startActivity runs on the
                    // main thread after this callback has returned.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bringAppToFront(context);
                        }
                    }, 50);
                }
                // Returns false in every case, whether or not the event was queued or the app was
                // brought forward.
                return false;
            }
        });
    }

    public boolean isEnabled() {
        return enabled;
    }

    private String getMainActivityName(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String activityName;
        // Uses the class of the package's launch intent. Without one it falls back to the package
        // name plus ".MainActivity", e.g. "com.example.app" becomes
        // "com.example.app.MainActivity".
        if (intent != null) {
            activityName = intent.getComponent().getClassName();
        } else {
            activityName = context.getApplicationContext().getPackageName() + ".MainActivity";
        }
        return activityName;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void bringAppToFront(Context context) {
        // Starts the package's own launch intent from the given context.
        context.startActivity(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    public List<JSONObject> getPendingEvents() {
        return pendingEvents;
    }

    private boolean isTopActivity(Context context, String actName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isTop = false;
        // Looks at the most recent task only; a match on either its top or its base activity counts.
        List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(1);
        // With a limit of 1 the list holds at most one task, so this loop runs at most once.
        for (ActivityManager.RunningTaskInfo aInfo : taskInfoList) {
            if (aInfo.topActivity.getClassName().equals(actName) || aInfo.baseActivity.getClassName().equals(
                    actName)) {
                isTop = true;
                break;
            }
        }
        return isTop;
    }

    /**
     * True only when the launch activity, as resolved by getMainActivityName, is the top or base
     * activity of the most recent task.
     */
    public boolean isAppForeground(Context context) {
        String activityName = getMainActivityName(context);
        return isTopActivity(context, activityName);
    }
}
