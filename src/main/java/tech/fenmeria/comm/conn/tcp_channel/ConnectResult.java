/*
 * Open handle returned by TcpChannel.connect, built from its connect future or from null.
 */
package tech.fenmeria.comm.conn.tcp_channel;

import io.netty.channel.ChannelFuture;

import app.base.comm.conn.connect.Connector;

class ConnectResult implements Connector.OpenHandle {
    ConnectResult(ChannelFuture var1) {
    }
}
