/*
 * Builds TcpChannel instances from stored settings. Each create makes a fresh Bootstrap on one
 * shared event loop group, sets socket options and the connect timeout, then hands the length
 * decoder, both timeouts and the codec to the new channel before returning it. Settings changed
 * afterwards affect only channels created later.
 */
package tech.fenmeria.comm.conn.tcp_channel;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import app.transport.AHChannel;
import app.transport.codec.CodecPipeline;
import app.conn.address.Address;
import sdk.comm.conn.base.common.codec.frame.LengthDecoder;

import tech.fenmeria.comm.conn.channel.factory.AHChannelFactory;

public final class TcpChannelFactory<T> implements AHChannelFactory<T> {
    /**
     * Static and single-threaded, so every channel from every factory shares one event loop thread
     * for I/O and future callbacks.
     */
    private static final NioEventLoopGroup eventLoopGroup = new NioEventLoopGroup(1);

    private CodecPipeline<byte[], ?> codec;
    private LengthDecoder callback;
    /**
     * These values replace TcpChannel's own defaults, since create always applies them.
     */
    private long writeTimeout = 10000L;
    private long readTimeout = 10000L;
    private int connectTimeout = 15000;

    /**
     * The interface setters map onto this class's own: setRetryInterval sets readTimeout,
     * setPriority sets connectTimeout, setOptions sets the length decoder and setTimeout sets
     * writeTimeout.
     */
    @Override
    public AHChannelFactory setRetryInterval(long var1) {
        return this.setReadTimeout(var1);
    }

    @Override
    public AHChannelFactory setPriority(int var1) {
        return this.setConnectTimeout(var1);
    }

    public TcpChannelFactory<T> setReadTimeout(long var1) {
        this.readTimeout = var1;
        return this;
    }

    @Override
    public AHChannelFactory setOptions(LengthDecoder var1) {
        return this.setCallback(var1);
    }

    @Override
    public AHChannelFactory setTimeout(long var1) {
        return this.setWriteTimeout(var1);
    }

    @Override
    public AHChannel<T> create(Address var1) {
        // CONNECT_TIMEOUT_MILLIS makes Netty fail the connect future after connectTimeout ms, and
        // TcpChannel.connect reports that as a failure.
        Bootstrap var2 = (new Bootstrap()).group(eventLoopGroup).option(ChannelOption.SO_KEEPALIVE, true).option(ChannelOption.TCP_NODELAY, true).option(ChannelOption.CONNECT_TIMEOUT_MILLIS, this.connectTimeout).channel(NioSocketChannel.class);
        TcpChannel var3 = new TcpChannel(var2, var1);
        var3.setLengthDecoder(this.callback);
        var3.setWriteTimeout(this.writeTimeout);
        var3.setReadTimeout(this.readTimeout);
        CodecPipeline var4 = this.codec;
        var3.setCodec((CodecPipeline) var4);
        return var3;
    }

    public TcpChannelFactory<T> setConnectTimeout(int var1) {
        this.connectTimeout = var1;
        return this;
    }

    public TcpChannelFactory<T> setWriteTimeout(long var1) {
        this.writeTimeout = var1;
        return this;
    }

    public TcpChannelFactory<T> setCallback(LengthDecoder var1) {
        this.callback = var1;
        return this;
    }

    @Override
    public String getType() {
        return "tcp";
    }
}
