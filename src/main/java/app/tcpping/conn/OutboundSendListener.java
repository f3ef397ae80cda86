package app.tcpping.conn;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.util.concurrent.Future;

import app.tcpping.conn.message.MessageCallback;
import app.tcpping.conn.protocol.ProtocolPacket;

public final class OutboundSendListener implements ChannelFutureListener {
    private final TcpPingChannel channel;
    private final long startTime;
    private final ProtocolPacket protocol;
    private final MessageCallback callback;

    public OutboundSendListener(TcpPingChannel channel, long startTime, ProtocolPacket protocol, MessageCallback callback) {
        this.channel = channel;
        this.startTime = startTime;
        this.protocol = protocol;
        this.callback = callback;
    }

    @Override
    public final void operationComplete(Future future) throws Exception {
        this.channel.onSendComplete(startTime, this.protocol, this.callback, (ChannelFuture) future);
    }
}
