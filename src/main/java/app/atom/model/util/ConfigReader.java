/*
 * Looks up one manifest meta-data key per call, asking the PackageManager every time with no
 * caching, and returns the value as text.
 */
package app.atom.model.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the app's configuration: the application's meta-data in the manifest.
 */
public class ConfigReader {

    /**
     * @return the value as text, or null when the key is not configured
     */
    public static String read(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null || !metaData.containsKey(key)) {
                return null;
            }
            Object value = metaData.get(key);
            // A meta-data bundle can hold numbers or booleans, and String.valueOf turns them into
            // text, so an integer 3 reads as "3". A key that is present with a null value also
            // gives null.
            return value != null ? String.valueOf(value) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
