/*
 * Static logging helper that writes "[tag] msg" lines under one fixed tag; info messages are
 * always written, debug messages only while the switch is on.
 */
package p.a.e.e.log;

import app.log.Logger;

public class PushLog {

    public static void setDebugEnabled(boolean debugEnabled) {
        PushLog.debugEnabled = debugEnabled;
    }

    /**
     * Process-wide debug switch, off by default.
     */
    private static boolean debugEnabled = false;

    public static void logInfo(String tag, String msg){
        Logger.i("AcmePushLog", String.format("[%s] %s", tag, msg));
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void logDebug(String tag, String msg){
        if(debugEnabled){
            Logger.d("AcmePushLog", String.format("[%s] %s", tag, msg));
        }
    }
}
