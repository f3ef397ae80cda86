/*
 * Logging interface whose default implementation forwards to app.log.Logger. verbose and info
 * always use the tag "TcpPingConn", while the other methods take the caller's tag.
 */
package tcpping.conn.util;


public interface Logger {

    final Logger DEFAULT = new DefaultLogger();

    void verbose(String msg);

    void debug(String tag, String msg);

    void error(String tag, String msg, Throwable throwable);

    void info(String msg);

    void warn(String tag, String msg);

    class DefaultLogger implements Logger {

        @Override
        public void verbose(String msg) {
            app.log.Logger.verbose("TcpPingConn", msg);
        }

        @Override
        public void debug(String tag, String msg) {
            // Written at info level, not debug.
            app.log.Logger.info(tag, msg);
        }

        @Override
        public void error(String tag, String msg, Throwable throwable) {
            // Only the throwable's toString is appended, so no stack trace reaches the log.
            // Example: "send failed ===> exp = java.io.IOException: reset".
            app.log.Logger.error(tag, String.format("%s ===> exp = %s", msg, throwable));
        }

        @Override
        public void info(String msg) {
            app.log.Logger.info("TcpPingConn", msg);
        }

        @Override
        public void warn(String tag, String msg) {
            app.log.Logger.warn(tag, msg);
        }

    }

}
