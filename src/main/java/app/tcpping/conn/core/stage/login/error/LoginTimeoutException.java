/*
 * Thrown when the login stage of a connection runs out of time.
 */
package app.tcpping.conn.core.stage.login.error;

import app.conn.error.ConnException;

public class LoginTimeoutException extends ConnException {
    public LoginTimeoutException(String message) {
        super(message);
    }
}
