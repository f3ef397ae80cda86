package tcpping.conn.error;

import app.conn.error.ConnException;

/**
 * Message-only counterpart to TcpPingException, built on ConnException.
 */
public class TcpPingRuntimeException extends ConnException {
    public TcpPingRuntimeException(String message) {
        super(message);
    }
}
