/*
 * Last handler in each TcpChannel pipeline, translating Netty callbacks into TcpChannel calls.
 * Frames become byte arrays for onBytesReceived, activation reports the connection and user events
 * are forwarded. An exception caught earlier decides how the later close is reported.
 */
package tech.fenmeria.comm.conn.tcp_channel.handler.inbound;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import app.log.Logger;

import tech.fenmeria.comm.conn.tcp_channel.TcpChannel;
import tech.fenmeria.comm.conn.tcp_channel.handler.TcpHandler;

public class ConnStateHandler<T> extends SimpleChannelInboundHandler<ByteBuf> implements TcpHandler {
    private final TcpChannel<T> tcpChannel;

    /**
     * Never cleared, but initChannel creates a new handler per connection, so it only ever covers
     * one socket.
     */
    volatile Throwable failure = null;

    public ConnStateHandler(TcpChannel<T> var1) {
        this.tcpChannel = var1;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext var1, ByteBuf var2) {
        // Copies the frame out because SimpleChannelInboundHandler releases the ByteBuf once
        // channelRead0 returns.
        byte[] var3 = new byte[var2.readableBytes()];
        var2.readBytes(var3);
        this.tcpChannel.onBytesReceived(var3);
    }

    @Override
    public void channelActive(ChannelHandlerContext var1) throws Exception {
        super.channelActive(var1);
        this.tcpChannel.reportConnected();
    }

    @Override
    public void channelInactive(ChannelHandlerContext var1) throws Exception {
        super.channelInactive(var1);
        Throwable var2 = this.failure;
        if (var2 != null) {
            this.tcpChannel.reportException(1000, var2);
        }

        // Example: a read timeout delivers ReadTimeoutException to exceptionCaught and closes the
        // socket, so this reports an ErrorEvent and then a DataEvent with code 1000.
        int var3 = var2 == null ? 0 : 1000;
        String var4 = var2 == null ? "inactive" : var2.toString();
        this.tcpChannel.reportEvent(var3, var4);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext var1, Throwable var2) throws Exception {
        Logger.error("NettyInBoundHandler", "netty exception: " + var2);
        this.failure = var2;
        super.exceptionCaught(var1, var2);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext var1, Object var2) throws Exception {
        super.userEventTriggered(var1, var2);
        if (var2 != null) {
            this.tcpChannel.onUserEvent(var2);
        }

    }
}
