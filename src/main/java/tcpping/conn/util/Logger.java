package tcpping.conn.util;

import app.core.log.LogUtils;

/**
 * DEFAULT is created once and shared by all callers.
 */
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
            // Verbose and info ignore caller tags and always log under "TcpPingConn".
            LogUtils.verbose("TcpPingConn", msg);
        }

        @Override
        public void debug(String tag, String msg) {
            LogUtils.info(tag, msg);
        }

        @Override
        public void error(String tag, String msg, Throwable throwable) {
            // The throwable is formatted with %s, so only its toString is written and the stack
            // trace is not.
            LogUtils.error(tag, String.format("%s ===> exp = %s", msg, throwable));
        }

        @Override
        public void info(String msg) {
            LogUtils.info("TcpPingConn", msg);
        }

        @Override
        public void warn(String tag, String msg) {
            LogUtils.warn(tag, msg);
        }

    }

}
