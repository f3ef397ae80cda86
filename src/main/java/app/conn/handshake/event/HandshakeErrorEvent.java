/*
 * Carries the channel type and the exception from handling an RSA-expiry message. Handshake posts
 * it in place of retrying.
 */
package app.conn.handshake.event;

public class HandshakeErrorEvent {
    public final String type;
    public final Exception exception;

    public HandshakeErrorEvent(String type, Exception exception) {
        this.type = type;
        this.exception = exception;
    }

    @Override
    public String toString() {
        return "HandshakeErrorEvent{" +
                "type='" + type + '\'' +
                ", exp=" + exception +
                '}';
    }
}
