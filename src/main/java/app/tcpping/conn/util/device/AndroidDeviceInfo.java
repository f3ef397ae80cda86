/*
 * Gathers the package name and the device model, brand, OS release and SDK level into the JSON
 * sent at login.
 */
package app.tcpping.conn.util.device;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device fields sent with the login.
 */
public class AndroidDeviceInfo {
    public final String packageName;
    public final String model = Build.MODEL;
    public final String brand = Build.BRAND;
    public final String osVersion = Build.VERSION.RELEASE;
    public final int sdkInt = Build.VERSION.SDK_INT;

    public AndroidDeviceInfo(Context context) {
        // Without a context, the package is sent as an empty string.
        this.packageName = context != null ? context.getPackageName() : "";
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("package", packageName);
            json.put("model", model);
            json.put("brand", brand);
            json.put("os_version", osVersion);
            json.put("sdk_int", sdkInt);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
