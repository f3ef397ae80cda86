/*
 * Routes connection-layer log calls to the app Logger at matching levels.
 */
package p.a.e.a.config;

import android.util.Log;

import app.conn.util.ConnLogger;
import app.log.Logger;

public class LogAdapter implements ConnLogger {
    @Override
    public void logException(String tag, String message, Throwable throwable) {
        // The stack trace is flattened into text, so the logger receives one formatted string
        // rather than a Throwable.
        Logger.errorf(tag, "%s, exception: %s", message, Log.getStackTraceString(throwable));
    }

    @Override
    public void logInfo(String tag, String message) {
        Logger.info(tag, message);
    }

    @Override
    public void logWarn(String tag, String message) {
        Logger.warn(tag, message);
    }

    @Override
    public void logError(String tag, String message) {
        Logger.error(tag, message);
    }
}
