package tcpping.conn.error;

import app.core.tcpping.conn.exception.BaseException;

/**
 * Message-only counterpart to TcpPingException, built on BaseException.
 */
public class TcpPingRuntimeException extends BaseException {
    public TcpPingRuntimeException(String message) {
        super(message);
    }
}
