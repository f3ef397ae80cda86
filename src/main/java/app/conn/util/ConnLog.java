/*
 * Routes log lines at four levels to a replaceable sink, falling back to the app Logger when none
 * is set. Several names are aliases: log and debug without a throwable go to info, and every
 * variant that takes a throwable goes through exception.
 */
package app.conn.util;

import app.log.Logger;

/**
 * The long link's log (ConnLog under several packages). Goes to the app Logger unless a ConnLogger
 * is set.
 */
public final class ConnLog {
    /**
     * Volatile so a logger set on one thread is seen by all; each method reads it once into a
     * local, so a concurrent setLogger cannot swap it between the null check and the call.
     */
    private static volatile ConnLogger logger;

    private ConnLog() {
    }

    /**
     * Passing null restores the fallback to the app Logger.
     */
    public static void setLogger(ConnLogger connLogger) {
        logger = connLogger;
    }

    public static void info(String tag, String msg) {
        ConnLogger l = logger;
        if (l != null) {
            l.logInfo(tag, msg);
        } else {
            Logger.info(tag, msg);
        }
    }

    public static void log(String tag, String msg) {
        info(tag, msg);
    }

    public static void debug(String tag, String msg) {
        info(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable t) {
        exception(tag, msg, t);
    }

    public static void warn(String tag, String msg) {
        ConnLogger l = logger;
        if (l != null) {
            l.logWarn(tag, msg);
        } else {
            Logger.warn(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        ConnLogger l = logger;
        if (l != null) {
            l.logError(tag, msg);
        } else {
            Logger.error(tag, msg);
        }
    }

    public static void error(String tag, String msg, Throwable t) {
        exception(tag, msg, t);
    }

    public static void logError(String tag, String msg, Throwable t) {
        exception(tag, msg, t);
    }

    public static void logException(String tag, String msg, Throwable t) {
        exception(tag, msg, t);
    }

    public static void exception(String tag, String msg, Throwable t) {
        ConnLogger l = logger;
        if (l != null) {
            l.logException(tag, msg, t);
        } else {
            // Without a sink, throwables are written at error level.
            Logger.error(tag, msg, t);
        }
    }
}
