/*
 * Checked error for a connect attempt rejected before it starts.
 */
package tcpping.connect.error;

/**
 * 无效的连接错误
 */
public class InvalidConnectException extends Exception {

    public InvalidConnectException(String message) {
        super(message);
    }

}
