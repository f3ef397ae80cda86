/*
 * Extends ChannelEventListener with callbacks for the stages a channel passes through before use:
 * connect, address, handshake and login. Every method has an empty default body, so an implementer
 * overrides only the stages it cares about.
 */
package app.connection.observer;

import app.channel.listener.ChannelEventListener;
import app.conn.address.Address;
import app.conn.handshake.event.HandshakeResultEvent;
import app.connect.event.ConnectCancel;
import app.connect.event.ConnectFail;
import app.connect.event.ConnectSuccess;
import app.login.event.LoginResultEvent;

/**
 * A channel's connect, handshake and login steps, besides its transport events.
 */
public interface ConnectObserver extends ChannelEventListener {
    default void onConnectFail(ConnectFail payload) {
    }

    default void onConnectSuccess(ConnectSuccess payload) {
    }

    default void onConnectCancel(ConnectCancel payload) {
    }

    default void onAddress(Address payload) {
    }

    /**
     * Start callbacks carry the uid and address directly, while the fail and success callbacks get
     * a result event instead.
     */
    default void onHandshakeStart(long uid, Address address) {
    }

    default void onHandshakeFail(HandshakeResultEvent payload) {
    }

    default void onHandshakeSuccess(HandshakeResultEvent payload) {
    }

    default void onLoginStart(long uid, Address address) {
    }

    default void onLoginEnd(long uid, Address address) {
    }

    default void onLoginSuccess(LoginResultEvent payload) {
    }

    default void onLoginFail(LoginResultEvent payload) {
    }
}
