/*
 * Fetches the application's manifest meta-data Bundle from PackageManager, falling back to a fresh
 * empty Bundle.
 */
package app.sdk.env.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the application's manifest meta-data.
 */
public class ManifestUtils {

    /**
     * Never null: an app without meta-data, or one whose info cannot be read, gives an empty Bundle.
     */
    public static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                return info.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            EnvLog.warn("Can't read the manifest meta-data: " + e);
        }
        // Reached both when the app declares no meta-data and when the lookup failed after a
        // logged warning, so callers never have to check for null.
        return new Bundle();
    }
}
