/*
 * Routes the TCP ping client's logging interface to the app's logger. Tagged calls keep the
 * caller's tag, while verbose and untagged info use the fixed tag TcpPing.
 */
package app.tcpping.log;

/**
 * The TCP ping client's logger, writing to the app log.
 */
public class Logger implements tcpping.conn.util.Logger {

    @Override
    public void verbose(String msg) {
        app.log.Logger.verbose("TcpPing", msg);
    }

    @Override
    public void debug(String tag, String msg) {
        app.log.Logger.debug(tag, msg);
    }

    @Override
    public void error(String tag, String msg, Throwable throwable) {
        app.log.Logger.error(tag, msg, throwable);
    }

    @Override
    public void info(String msg) {
        app.log.Logger.info("TcpPing", msg);
    }

    /**
     * An extra tagged info method, not part of the interface, for callers holding this class.
     */
    public void info(String tag, String msg) {
        app.log.Logger.info(tag, msg);
    }

    @Override
    public void warn(String tag, String msg) {
        app.log.Logger.warn(tag, msg);
    }
}
