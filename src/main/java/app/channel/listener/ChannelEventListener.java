/*
 * Gives onEvent, onError, onData and onConnect empty default bodies, so an implementation compiles
 * with only the overrides it wants and ignores the other events.
 */
package app.channel.listener;

import event.EventListener;
import event.payload.ConnectedEvent;
import event.payload.DataEvent;
import event.payload.ErrorEvent;

/** An EventListener that overrides only what it needs. */
public interface ChannelEventListener extends EventListener {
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
