package tcpping.handshake.error;

import app.tcpping.conn.core.exception.BaseException;

/**
 * 握手超时异常
 */
public class HandshakeTimeoutException extends BaseException {

    /**
     * Reported when no handshake response arrives within the configured handshake timeout.
     */
    public HandshakeTimeoutException(String message) {
        super(message);
    }

}
