/*
 * Sends rtt messages to the app Logger at debug, warn or error level, always under RttStats.TAG.
 */
package app.sdk.rtt.util;

import app.log.Logger;
import app.rtt.RttStats;

public final class RttLog {
    private RttLog() {
    }

    public static void debug(String msg) {
        Logger.debug(RttStats.TAG, msg);
    }

    public static void warn(String msg) {
        Logger.warn(RttStats.TAG, msg);
    }

    public static void error(String msg) {
        Logger.error(RttStats.TAG, msg);
    }
}
