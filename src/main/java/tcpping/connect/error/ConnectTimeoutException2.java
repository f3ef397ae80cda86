package tcpping.connect.error;

import app.tcpping.conn.core.exception.BaseException;

/**
 * 连接超时
 *
 */
public class ConnectTimeoutException2 extends BaseException {

    /**
     * Wraps Netty's connect timeout so callbacks receive it as this type.
     */
    public ConnectTimeoutException2(Throwable cause) {
        super(cause);
    }

}
