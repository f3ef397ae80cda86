/*
 * Thin wrappers over android.util.Log that tag every message "AutoTrack" at info, warning or error
 * level.
 */
package tech.fenmeria.autotrack.util;

import android.util.Log;

public class Logger {
    public static void i(String message){
        Log.i("AutoTrack", message);
    }

    public static void w(String message){
        Log.w("AutoTrack", message);
    }

    public static void e(String message){
        Log.e("AutoTrack", message);
    }
}
