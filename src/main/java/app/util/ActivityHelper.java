/*
 * Hands an Application to ForegroundTracker, taking it from the given context, then from its
 * application context, and finally from a reflective call to ActivityThread.currentApplication.
 * isReady only reports the tracker's state, and one eagerly created instance is shared through
 * getInstance.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import java.lang.reflect.Method;

import app.sdk.foreground.ForegroundTracker;
import app.log.Logger;

public class ActivityHelper {
    private static final ActivityHelper INSTANCE = new ActivityHelper();

    private ActivityHelper() {

    }

    @SuppressLint("PrivateApi")
    private Application getCurrentApplication() {
        // Reflective fallback: any throwable is logged and null is returned, so the caller has to
        // handle null.
        try {
            @SuppressLint("PrivateApi") Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method method = activityThread.getMethod("currentApplication");
            return (Application) method.invoke(null, (Object[]) null);
        } catch (Throwable e) {
            Logger.error("ActivityHelper", "无法通过反射获取Application");
        }
        return null;
    }

    public static ActivityHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 初始化Application
     */
    public void initApplication(Context context) {
        if (context instanceof Application) {
            ForegroundTracker.getInstance().init((Application) context);
            return;
        }
        if (context != null) {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext instanceof Application) {
                ForegroundTracker.getInstance().init((Application) applicationContext);
                return;
            }
        }
        // Reached when the context is null or neither it nor its application context is an
        // Application; if reflection also yields null, tracker init is skipped without any error.
        Application application = getCurrentApplication();
        if (application != null) {
            ForegroundTracker.getInstance().init(application);
        }
    }

    public boolean isReady() {
        return ForegroundTracker.getInstance().isReady();
    }
}
