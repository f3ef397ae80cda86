/*
 * Carries a connect timeout cause as a ConnException for callers.
 */
package tcpping.connect.error;

import app.conn.error.ConnException;

/**
 * 连接超时
 *
 */
public class ConnectTimeoutException2 extends ConnException {

    public ConnectTimeoutException2(Throwable cause) {
        super(cause);
    }

}
