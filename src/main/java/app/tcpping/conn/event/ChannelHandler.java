/*
 * Callback surface for the three stages of one ping connection. Every method is an empty default,
 * so an implementation overrides only the stages it needs, as the cost recorder does with the
 * three success events. Connect events carry the host and port, and handshake events carry the
 * timeout.
 */
package app.tcpping.conn.event;

/**
 * Told of the stages of one ping connection (connect, handshake, login); used times are in ms.
 */
public interface ChannelHandler {
    default void onConnectStart(String host, int port) {
    }

    default void onConnectSuccess(String host, int port, long used) {
    }

    default void onConnectCancel(String host, int port, long used) {
    }

    default void onConnectTimeout(Throwable cause, long used) {
    }

    default void onConnectFailure(Throwable cause, long used) {
    }

    default void onHandshakeStart(long timeout) {
    }

    default void onHandshakeSuccess(long timeout, long used) {
    }

    default void onHandshakeFailure(long timeout, long used) {
    }

    default void onHandshakeCancel(long timeout, long used) {
    }

    default void onHandshakeTimeout(long used) {
    }

    default void onLoginStart() {
    }

    default void onLoginSuccess(long used) {
    }

    default void onLoginFailure(long used) {
    }

    default void onLoginTimeout(long used) {
    }

    default void onLoginCancel(long used) {
    }
}
