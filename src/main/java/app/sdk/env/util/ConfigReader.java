/*
 * Looks up manifest meta-data values by key through ManifestUtils, either cast to the caller's
 * type or turned into text.
 */
package app.sdk.env.util;

import android.content.Context;

/**
 * Reads a configured value by key. The values are the manifest's meta-data, so a value keeps the
 * type the manifest gives it (String, Integer, Boolean, Float).
 */
public class ConfigReader {

    /**
     * The value as the caller expects it, or null when the key is not configured.
     */
    @SuppressWarnings("unchecked")
    public static <T> T read(Context context, String key) {
        // The cast is unchecked, so a type mismatch throws ClassCastException at the caller's
        // assignment, not here.
        return (T) ManifestUtils.getMetaData(context).get(key);
    }

    /**
     * The value as text, or null when the key is not configured.
     */
    public static String readString(Context context, String key) {
        Object value = ManifestUtils.getMetaData(context).get(key);
        return value == null ? null : value.toString();
    }
}
