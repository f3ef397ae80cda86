/*
 * Bridges the transport's handler pipeline to one ConnChannel by calling its onInbound for every
 * message.
 */
package app.handler.inbound;

import app.conn.message.ConnMessage;
import app.connection.ConnChannel;
import app.transport.handler.HandlerPipeline;

/** Hands an inbound message to its channel's handshake, login, requests and listeners. */
public class InboundHandler implements HandlerPipeline.Handler<ConnMessage> {
    private final ConnChannel channel;

    public InboundHandler(ConnChannel channel) {
        this.channel = channel;
    }

    @Override
    public ConnMessage handle(ConnMessage message) {
        channel.onInbound(message);
        // Returns the message itself, unaltered, as the handler's result.
        return message;
    }
}
