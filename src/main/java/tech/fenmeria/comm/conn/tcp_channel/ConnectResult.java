package tech.fenmeria.comm.conn.tcp_channel;

import io.netty.channel.ChannelFuture;

import sdk.comm.conn.base.channel.ConnChannel;

class ConnectResult implements ConnChannel.OpenHandle {
    ConnectResult(ChannelFuture var1) {
    }
}
