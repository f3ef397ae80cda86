/*
 * Extends ChannelEventListener with close and login-result callbacks; both do nothing by default,
 * so an implementer overrides only the ones it needs.
 */
package app.sdk.comm.core.connection.channel.listener;

import app.channel.listener.ChannelEventListener;
import app.login.event.LoginResultEvent;
import app.sdk.comm.core.link.event.state.ChannelClosedEvent;

/**
 * A channel's closing and its login success, besides its transport events.
 */
public interface ChannelListener extends ChannelEventListener {
    default void onChannelClosed(ChannelClosedEvent event) {
    }

    default void onLoginResult(LoginResultEvent result) {
    }
}
