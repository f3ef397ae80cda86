/*
 * A ping channel's single callback, invoked with each PingProtocol packet the channel receives.
 */
package app.tcpping.conn.core.listener;

import app.core.tcpping.conn.protocol.PingProtocol;

/**
 * Told of every packet the channel receives.
 */
public interface ChannelListener {
    void onMessage(PingProtocol packet);
}
