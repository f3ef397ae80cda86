/*
 * A static helper with no state; the private constructor keeps it from being instantiated.
 */
package sdk.core.net.util;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

/**
 * Process checks for the network stack.
 */
public final class ContextUtils {

    private ContextUtils() {
    }

    /**
     * Link requests are supported only in the app's main process, whose name is the package name.
     */
    public static boolean isSupported(Context context) {
        // Application.getProcessName exists from API level 28 on, so this check needs that level
        // or higher.
        return TextUtils.equals(context.getPackageName(), Application.getProcessName());
    }
}
