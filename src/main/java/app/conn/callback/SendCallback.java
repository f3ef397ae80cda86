/*
 * Every outcome defaults to a no-op, so an implementation overrides only the events it needs.
 */
package app.conn.callback;

import app.conn.message.ConnMessage;

/**
 * Outcome of one uplink: sent or failed, then, for requests that wait, the reply or a timeout.
 */
public interface SendCallback {
    default void onFailed(int code, String reason) {
    }

    default void onSent() {
    }

    default void onResponse(ConnMessage response) {
    }

    default void onTimeout() {
    }
}
