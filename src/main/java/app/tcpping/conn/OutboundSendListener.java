/*
 * Forwards completion of one Netty write to TcpPingChannel.onSendComplete. It carries the write's
 * start time, packet and callback, so the channel can time the send and report success,
 * cancellation or failure.
 */
package app.tcpping.conn;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.util.concurrent.Future;

import app.tcpping.conn.core.message.MessageCallback;
import app.core.tcpping.conn.protocol.PingProtocol;

public final class OutboundSendListener implements ChannelFutureListener {
    private final TcpPingChannel channel;
    private final long startTime;
    private final PingProtocol protocol;
    private final MessageCallback callback;

    public OutboundSendListener(TcpPingChannel channel, long startTime, PingProtocol protocol, MessageCallback callback) {
        this.channel = channel;
        this.startTime = startTime;
        this.protocol = protocol;
        this.callback = callback;
    }

    @Override
    public final void operationComplete(ChannelFuture future) throws Exception {
        // The start time was taken just before writeAndFlush, so the elapsed time covers both
        // queuing and flushing.
        this.channel.onSendComplete(startTime, this.protocol, this.callback, (ChannelFuture) future);
    }
}
