/*
 * Thrown when the login stage of a connection fails.
 */
package app.tcpping.conn.core.stage.login.error;

import app.conn.error.ConnException;

public class LoginFailedException extends ConnException {
    public LoginFailedException(String message) {
        super(message);
    }
}
