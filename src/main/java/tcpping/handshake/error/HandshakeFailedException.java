/*
 * Checked error for failed, rejected, unreadable or cancelled handshakes.
 */
package tcpping.handshake.error;

/**
 * 握手失败异常
 */
public class HandshakeFailedException extends Exception {

    public HandshakeFailedException(String message) {
        super(message);
    }

}
