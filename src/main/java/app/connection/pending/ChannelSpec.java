/*
 * Implementations receive each message PendingChannels.resolve offers and must themselves pick out
 * their reply.
 */
package app.connection.pending;

import app.conn.message.ConnMessage;

/** Waits for a reply among a connection's inbound messages. */
public interface ChannelSpec {
    void onMessage(ConnMessage message);
}
