/*
 * Reads install and update times from PackageManager to tell whether the app was updated, and
 * whether this install or update has been launched before, which is remembered in private
 * SharedPreferences.
 */
package app.sdk.env.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Install state of the app: whether it was installed over an older version, and whether this is
 * the first launch since the current install or update.
 */
public class AppInstallUtils {
    private static final String PREFS_NAME = "ahenv_install";
    private static final String KEY_LAUNCHED_UPDATE_TIME = "launched_update_time";

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Callers get null here; isUpgraded then answers false and isFirstLaunch uses 0 as the
            // update time.
            return null;
        }
    }

    /**
     * True when the installed package was updated after its first install.
     */
    public static boolean isUpgraded(Context context) {
        PackageInfo info = packageInfo(context);
        return info != null && info.lastUpdateTime != info.firstInstallTime;
    }

    /**
     * True on the first call after an install or update, false on later calls: the update time of
     * the launched package is remembered in preferences.
     */
    public static boolean isFirstLaunch(Context context) {
        PackageInfo info = packageInfo(context);
        long updateTime = info == null ? 0L : info.lastUpdateTime;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // contains is checked first because the stored value can itself be 0. Without it, a
        // missing key would read as 0, match an update time of 0, and the first launch would be
        // missed.
        if (sp.contains(KEY_LAUNCHED_UPDATE_TIME) && sp.getLong(KEY_LAUNCHED_UPDATE_TIME, 0L) == updateTime) {
            return false;
        }
        sp.edit().putLong(KEY_LAUNCHED_UPDATE_TIME, updateTime).apply();
        return true;
    }
}
