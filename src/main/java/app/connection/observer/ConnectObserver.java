package app.connection.observer;

import app.conn.address.Address;
import app.conn.handshake.event.HandshakeResultEvent;
import app.connect.event.ConnectCancel;
import app.connect.event.ConnectFail;
import app.connect.event.ConnectSuccess;
import app.login.event.LoginResultEvent;
import event.EventListener;
import event.payload.ConnectedEvent;
import event.payload.DataEvent;
import event.payload.ErrorEvent;

/**
 * A channel's connect, handshake and login steps, besides its transport events.
 */
public interface ConnectObserver extends EventListener {
    default void onConnectFail(ConnectFail payload) {
    }

    default void onConnectSuccess(ConnectSuccess payload) {
    }

    default void onConnectCancel(ConnectCancel payload) {
    }

    default void onAddress(Address payload) {
    }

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

    @Override
    default void onEvent(Object object) {
    }

    @Override
    default void onError(ErrorEvent payload) {
    }

    @Override
    default void onData(DataEvent payload) {
    }

    @Override
    default void onConnect(ConnectedEvent payload) {
    }
}
