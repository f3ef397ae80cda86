/*
 * Overrides none of ChannelDuplexHandler's methods, so every inbound and outbound event is
 * forwarded unchanged; implementing ConnHandler marks it as one of the ping pipeline's handlers.
 */
package app.core.tcpping.conn.handler.message.reliable;

import io.netty.channel.ChannelDuplexHandler;

import app.core.tcpping.conn.handler.ConnHandler;

/**
 * The place of re-ack support in the pipeline; the ping's exchanges need no acks, so packets pass
 * through.
 */
public class ReliableSupportHandler extends ChannelDuplexHandler implements ConnHandler {
    private final SequenceCache cache;

    public ReliableSupportHandler(SequenceCache cache) {
        this.cache = cache;
    }
}
