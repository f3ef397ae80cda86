/*
 * A thin alias over ConfigReader.read for the atom keys. It adds no caching or defaults, so a
 * missing key returns null.
 */
package app.atom.model.util;

import android.content.Context;

/**
 * The atom settings (ah_appid, ah_version, ah_token), configured as manifest meta-data.
 */
public class Prefs {

    /**
     * @return the value, or null when it is not configured
     */
    public static String read(Context context, String key) {
        return ConfigReader.read(context, key);
    }
}
