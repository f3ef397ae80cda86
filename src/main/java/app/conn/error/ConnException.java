/*
 * Unchecked base exception for the connection layer, with one subclass for the no-network case,
 * which defaults to the message "No Network", and one for message errors; callers can catch the
 * base type to handle all three.
 */
package app.conn.error;

public class ConnException extends RuntimeException {
    public ConnException(String message) {
        super(message);
    }

    public ConnException(Throwable cause) {
        super(cause);
    }

    public static class NoNetworkException extends ConnException {
        public NoNetworkException() {
            super("No Network");
        }

        public NoNetworkException(Throwable throwable) {
            super(throwable);
        }
    }

    public static class MessageException extends ConnException {
        public MessageException(String msg) {
            super(msg);
        }
    }
}
