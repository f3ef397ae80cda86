/*
 * ConnException carrying the handshake timeout message and the channel error.
 */
package tcpping.handshake.error;

import app.conn.error.ConnException;

/**
 * 握手超时异常
 */
public class HandshakeTimeoutException extends ConnException {

    public HandshakeTimeoutException(String message) {
        super(message);
    }

}
