/*
 * Sink for long-link logs, with one method per level and throwables passed separately.
 */
package app.conn.util;

/**
 * Where ConnLog writes once set; LogAdapter sends it to the app Logger.
 */
public interface ConnLogger {
    void logInfo(String tag, String message);

    void logWarn(String tag, String message);

    void logError(String tag, String message);

    void logException(String tag, String message, Throwable throwable);
}
