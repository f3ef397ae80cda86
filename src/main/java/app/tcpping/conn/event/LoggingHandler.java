/*
 * Writes one log line per stage event through the given Logger, all under one tag. Starts and
 * successes go to debug. Connect timeout and failure go to error together with their cause, so the
 * stack trace is kept. Handshake and login endings other than success go to warn, since they have
 * no cause to attach. The handshake timeout passed to the handshake events is not written.
 */
package app.tcpping.conn.event;

import tcpping.conn.util.Logger;

/**
 * Logs each stage of the connection.
 */
public class LoggingHandler implements ChannelHandler {
    /**
     * One tag for every stage, so filtering on it shows a connection's whole sequence.
     */
    private static final String TAG = "TcpPingStage";
    /**
     * Every line goes through this logger; a null one fails on the first event.
     */
    private final Logger logger;

    public LoggingHandler(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void onConnectStart(String host, int port) {
        // Host and port are joined as host:port, so an IPv6 literal appears without brackets.
        logger.debug(TAG, "connect start " + host + ":" + port);
    }

    @Override
    public void onConnectSuccess(String host, int port, long used) {
        logger.debug(TAG, "connect success " + host + ":" + port + ", used=" + used);
    }

    @Override
    public void onConnectCancel(String host, int port, long used) {
        logger.debug(TAG, "connect cancel " + host + ":" + port + ", used=" + used);
    }

    @Override
    public void onConnectTimeout(Throwable cause, long used) {
        logger.error(TAG, "connect timeout, used=" + used, cause);
    }

    @Override
    public void onConnectFailure(Throwable cause, long used) {
        logger.error(TAG, "connect failure, used=" + used, cause);
    }

    @Override
    public void onHandshakeStart(long timeout) {
        logger.debug(TAG, "handshake start");
    }

    @Override
    public void onHandshakeSuccess(long timeout, long used) {
        logger.debug(TAG, "handshake success, used=" + used);
    }

    @Override
    public void onHandshakeFailure(long timeout, long used) {
        logger.warn(TAG, "handshake failure, used=" + used);
    }

    @Override
    public void onHandshakeCancel(long timeout, long used) {
        logger.warn(TAG, "handshake cancel, used=" + used);
    }

    @Override
    public void onHandshakeTimeout(long used) {
        logger.warn(TAG, "handshake timeout, used=" + used);
    }

    @Override
    public void onLoginStart() {
        logger.debug(TAG, "login start");
    }

    @Override
    public void onLoginSuccess(long used) {
        logger.debug(TAG, "login success, used=" + used);
    }

    @Override
    public void onLoginFailure(long used) {
        logger.warn(TAG, "login failure, used=" + used);
    }

    @Override
    public void onLoginTimeout(long used) {
        logger.warn(TAG, "login timeout, used=" + used);
    }

    @Override
    public void onLoginCancel(long used) {
        logger.warn(TAG, "login cancel, used=" + used);
    }
}
