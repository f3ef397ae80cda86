/*
 * Holds one AppInfoProvider for the tracker; init disables tracking before initializing it, so
 * tracking stays off until enable or setEnable(true).
 */
package app.launcher.info;

import android.content.Context;

import app.tracker.IkTracker;

public class InfoModule {
    private static final AppInfoProvider INFO_PROVIDER = new AppInfoProvider();

    public static void init(Context context) {
        IkTracker.getInstance().setEnabled(false);
        IkTracker.getInstance().init(context, INFO_PROVIDER);
    }

    public static void enable() {
        setEnable(true);
    }

    public static void setEnable(boolean enable) {
        IkTracker.getInstance().setEnabled(enable);
    }
}
