package app.sdk.comm.core.connection.channel.listener;

import app.login.event.LoginResultEvent;
import app.sdk.comm.core.link.event.state.ChannelClosedEvent;
import event.EventListener;
import event.payload.ConnectedEvent;
import event.payload.DataEvent;
import event.payload.ErrorEvent;

/**
 * A channel's closing and its login success, besides its transport events.
 */
public interface ChannelListener extends EventListener {
    default void onChannelClosed(ChannelClosedEvent event) {
    }

    default void onLoginResult(LoginResultEvent result) {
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
