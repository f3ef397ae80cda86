/*
 * Runs one client TCP connection on Netty: connect installs a pipeline of write timeout,
 * FrameDecoder, read timeout and ConnStateHandler, then stores the Channel once the connect future
 * succeeds. send encodes messages with the inherited codec and writes the bytes, reporting the
 * outcome to a SendCallback. ConnStateHandler feeds frames back through onBytesReceived to
 * onMessage, and turns lifecycle changes into events via reportConnected, reportEvent and
 * reportException. The volatile channel and connecting fields are shared between calling threads
 * and the event loop thread.
 */
package tech.fenmeria.comm.conn.tcp_channel;

import android.util.Log;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import app.transport.AHChannel;
import app.base.comm.conn.connect.Connector;
import sdk.comm.conn.base.channel.OpenNotifier;
import event.payload.ConnectedEvent;
import event.payload.DataEvent;
import event.payload.ErrorEvent;
import app.transport.codec.CodecPipeline;
import app.conn.callback.SendCallback;
import app.conn.callback.SendReporter;
import app.conn.error.ConnException;
import app.conn.address.Address;
import sdk.comm.conn.base.common.codec.frame.LengthDecoder;
import app.conn.util.ByteUtils;
import app.log.Logger;

import tech.fenmeria.comm.conn.tcp_channel.handler.codec.FrameDecoder;
import tech.fenmeria.comm.conn.tcp_channel.handler.inbound.ConnStateHandler;
import tech.fenmeria.comm.conn.tcp_channel.util.ChannelCloser;

public class TcpChannel<T> extends AHChannel<T> {
    /**
     * Shared by all instances, so each TcpChannel gets a distinct number, starting at 1, for
     * getId.
     */
    private static final AtomicLong channelCounter = new AtomicLong(0L);
    private final Bootstrap bootstrap;
    private final Address address;
    /**
     * Null until a connect succeeds; the connect listener sets it on the event loop while other
     * threads read it.
     */
    private volatile Channel channel;
    /**
     * These are defaults only; TcpChannelFactory.create always overwrites both timeouts.
     */
    private long writeTimeout = 15000L;
    private long readTimeout = 30000L;
    /**
     * Set by connect and cleared by its future listener or its exception path, so overlapping
     * attempts are refused.
     */
    private volatile boolean connecting = false;
    /**
     * Start of the current attempt; every reported duration is measured from it.
     */
    private volatile long connectStartMillis = ByteUtils.currentTimeMillis();

    private final long channelId = channelCounter.incrementAndGet();

    public TcpChannel(Bootstrap var1, Address var2) {
        this.bootstrap = var1;
        this.address = var2;
    }

    @Override
    public void close() {
        // The field is not cleared after closing, so isActive turns false only once Netty marks
        // the channel inactive.
        Channel var1 = this.channel;
        if (var1 != null) {
            ChannelCloser.closeChannel(var1, this.getId());
        }
    }

    public void reportConnected() {
        ConnectedEvent var1 = new ConnectedEvent();
        this.getType();
        // A duration in milliseconds, not a clock time: it runs from connect start until
        // ConnStateHandler sees channelActive.
        var1.timestamp = ByteUtils.currentTimeMillis() - this.connectStartMillis;
        var1.address = this.getAddress();
        onEvent(var1);
    }

    @Override
    public Address getAddress() {
        return this.address;
    }

    @Override
    public String getId() {
        // For example "tcp-3" for the third instance created.
        return this.getType() + "-" + this.channelId;
    }

    @Override
    public boolean isActive() {
        return isChannelActive(this.channel);
    }

    public void setReadTimeout(long readTimeout) {
        Log.i(getId(), "setupReadTimeout = " + readTimeout);
        this.readTimeout = readTimeout;
    }

    public void setWriteTimeout(long writeTimeout) {
        Log.i(getId(), "setupWriteTimeout = " + writeTimeout);
        this.writeTimeout = writeTimeout;
    }

    private Bootstrap configureBootstrap(Bootstrap var1) {
        // initChannel runs for each new socket during connect and reads the timeouts and
        // lengthDecoder at that moment, so setters called later affect only later connections.
        return var1.handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel var1) {
                ChannelPipeline var2 = var1.pipeline();
                // FrameDecoder cuts inbound frames, which count as read activity for
                // ReadTimeoutHandler before they reach ConnStateHandler; outbound writes reach the
                // write timeout last.
                var2.addLast("inke-write-timeout", new WriteTimeoutHandler(TcpChannel.this.writeTimeout, TimeUnit.MILLISECONDS));
                LengthDecoder var3 = TcpChannel.this.lengthDecoder;
                var2.addLast("inke-frame-decoder", new FrameDecoder(var3));
                var2.addLast("inke-read-timeout", new ReadTimeoutHandler(TcpChannel.this.readTimeout, TimeUnit.MILLISECONDS));
                var2.addLast("inke-watch-conn-state", new ConnStateHandler(TcpChannel.this));
            }
        });
    }

    private boolean isWritable(Channel var1) {
        return var1 != null && var1.isWritable();
    }

    @Override
    public synchronized Connector.OpenHandle connect(final Connector.ConnectCallback var1) {
        if (this.isActive()) {
            OpenNotifier.notifyFailure(var1, 0L, new ConnException(this.getId() + ": is connected, no need reopen"));
            return new ConnectResult((ChannelFuture)null);
        } else if (this.connecting) {
            OpenNotifier.notifyFailure(var1, 0L, "not support open concurrently");
            return new ConnectResult((ChannelFuture)null);
        } else {
            this.connecting = true;
            this.connectStartMillis = ByteUtils.currentTimeMillis();

            try {
                ChannelFuture var2 = this.configureBootstrap(this.bootstrap).connect(this.address.ip, this.address.port).addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture var1x) {
                        TcpChannel.this.connecting = false;
                        long var2 = ByteUtils.currentTimeMillis() - TcpChannel.this.connectStartMillis;
                        if (var1x.isSuccess()) {
                            Channel var4 = var1x.channel();
                            Channel var5 = TcpChannel.this.channel;
                            // An older connection that is still active is closed before the new
                            // Channel replaces it, so it is not left open.
                            if (var5 != null && var5.isActive()) {
                                ChannelCloser.closeChannel(var5, TcpChannel.this.getId());
                            }

                            TcpChannel.this.channel = var4;
                            OpenNotifier.notifySuccess(var1, var2);
                        } else if (var1x.isCancelled()) {
                            OpenNotifier.notifyFailure(var1, var2, "user cancel");
                        } else {
                            String var6 = ChannelCloser.describeFuture(var1x);
                            OpenNotifier.notifyFailure(var1, var2, new ConnException(var6));
                        }

                    }
                });
                return new ConnectResult(var2);
            } catch (Exception var3) {
                // A synchronous exception never reaches the listener, so without this reset every
                // later connect would be refused as concurrent.
                this.connecting = false;
                OpenNotifier.notifyFailure(var1, ByteUtils.currentTimeMillis() - this.connectStartMillis, new ConnException(var3));
                return new ConnectResult((ChannelFuture)null);
            }
        }
    }

    /**
     * The int goes into timestamp as is: ConnStateHandler passes 0 for a plain close and 1000
     * after an exception, with the reason as payload.
     */
    public void reportEvent(int var1, String var2) {
        DataEvent var3 = new DataEvent();
        this.getType();
        var3.address = this.getAddress();
        var3.payload = var2;
        var3.timestamp = var1;
        onEvent(var3);
    }

    public void reportException(int var1, Throwable var2) {
        ErrorEvent var3 = new ErrorEvent();
        var3.message = this.getType();
        var3.timestamp = var1;
        var3.address = this.getAddress();
        var3.cause = var2;
        this.onEvent(var3);
    }

    @Override
    public void send(T var1, final SendCallback var2) {
        Channel var3 = this.channel;
        if (!isChannelActive(var3)) {
            SendReporter.reportFailure(var2, 2002, "connect is not active");
        } else if (!this.isWritable(var3)) {
            SendReporter.reportFailure(var2, 2002, "connect is not writeable");
        } else {
            CodecPipeline<byte[], T> var4 = this.codec;
            if (var4 != null) {
                // A null result from the codec drops the message with only a log line.
                byte[] var5 = var4.handleOutBoundData(this, var1);
                if (var5 != null) {
                    this.writeBytes(var3, var5, var2);
                } else {
                    Logger.log("TcpChannel", "handleOutBoundData result == null, 消息被拦截", new Object[0]);
                }
            } else {
                Logger.log("TcpChannel", "pipeline == null", new Object[0]);
            }

        }
    }

    private void writeBytes(Channel var1, byte[] var2, final SendCallback var3) {
        try {
            // wrappedBuffer does not copy, so the array must stay unchanged until it has been
            // written.
            ByteBuf var4 = Unpooled.wrappedBuffer(var2);
            ChannelFuture var5 = var1.writeAndFlush(var4);
            var5.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture var1) {
                    if (var1.isSuccess()) {
                        SendReporter.reportSuccess(var3);
                    } else {
                        // The codes separate an asynchronous write failure, -1 with the future's
                        // description, from an exception thrown while starting the write, -2.
                        SendReporter.reportFailure(var3, -1, ChannelCloser.describeFuture(var1));
                    }

                }
            });
        } catch (Exception var6) {
            SendReporter.reportFailure(var3, -2, var6.toString());
        }

    }

    public void onBytesReceived(byte[] var1) {
        T var4;
        CodecPipeline<byte[], T> var5 = this.codec;
        if (var5 != null) {
            // A null codec or a null decode result means the frame delivers no message.
            var4 = var5.handleInBoundData(this, var1);
        } else {
            var4 = null;
        }

        if (var4 != null) {
            this.onMessage(var4);
        }
    }

    private boolean isChannelActive(Channel var1) {
        return var1 != null && var1.isActive();
    }

    @Override
    public String getType() {
        return "tcp";
    }
}
