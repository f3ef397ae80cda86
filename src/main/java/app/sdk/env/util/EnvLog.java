/*
 * Writes library messages through the app Logger under one fixed tag; the two-argument info lets a
 * caller use its own tag.
 */
package app.sdk.env.util;

import app.log.Logger;

/**
 * The environment library's log, written through the app logger under the "IKEnv" tag.
 */
public class EnvLog {
    private static final String TAG = "IKEnv";

    public static void info(String msg) {
        Logger.info(TAG, msg);
    }

    public static void info(String tag, String msg) {
        Logger.info(tag, msg);
    }

    public static void warn(String msg) {
        Logger.warn(TAG, msg);
    }
}
