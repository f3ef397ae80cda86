/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package tcpping.conn.error;

public class TcpPingException extends Exception {
    public TcpPingException(String message) {
        super(message);
    }
}
