/*
 * Static shortcuts to Logger.DEFAULT. logInfo goes through debug, which writes at info level, and
 * logDebug goes through warn.
 */
package tcpping.conn.util;

public final class TcpPingLog {

    public static void logError(String tag, String msg, Throwable t) {
        Logger.DEFAULT.error(tag, msg, t);
    }

    public static void logInfo(String tag, String msg) {
        Logger.DEFAULT.debug(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        Logger.DEFAULT.warn(tag, msg);
    }

}
