/*
 * Builds a Netty client Bootstrap and gives each channel a fixed pipeline of handlers: timeouts,
 * encoding and encryption, decoding and decryption, duplicate filtering and connection-state
 * tracking. One SequenceCache is shared by the reliable-support and unique-msg handlers of every
 * channel this factory creates. Every other handler is a fresh instance per channel. Encryption
 * and decryption fetch the current ChannelInfo from the supplier on every message, so key info
 * that appears after connecting is picked up. While the supplier returns null, bodies pass through
 * unchanged.
 */
package tcpping.conn.bootstrap;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.util.concurrent.TimeUnit;

import p.a.d.a.suppliers.Supplier;

import app.core.tcpping.conn.handler.message.reliable.SequenceCache;
import app.core.tcpping.conn.handler.message.reliable.ReliableSupportHandler;
import app.core.tcpping.conn.handler.message.reliable.UniqueMsgHandler;
import app.core.tcpping.conn.handler.message.body.BodyDecodeHandler;
import app.core.tcpping.conn.handler.decode.DecoderHandler;
import app.core.tcpping.conn.handler.decode.DecryptHandler;
import app.core.tcpping.conn.handler.encode.EncoderHandler;
import app.core.tcpping.conn.handler.encode.EncryptHandler;
import app.tcpping.conn.core.config.TcpPingConfig;
import app.tcpping.conn.core.listener.ConnEventListener;
import app.core.tcpping.conn.state.ConnHandlerOptions;
import app.core.tcpping.conn.state.ConnStateListener;
import app.core.tcpping.conn.state.ConnStateHandler;
import app.tcpping.conn.core.util.crypto.ChannelInfo;

public class BootstrapFactory {
    /**
     * reliable-support 与 unique-msg 共用的缓存
     */
    private final SequenceCache uniqueIds = new SequenceCache(2000);

    /**
     * Each call creates its own single-thread NioEventLoopGroup, so all handler callbacks of the
     * resulting channels run on that one thread. The connect timeout is read from config as
     * milliseconds. The arguments are captured by the initializer and applied when each channel
     * registers.
     */
    public Bootstrap createBootstrap(final TcpPingConfig config,
                                     final ConnEventListener eventListener,
                                     final ConnStateListener stateListener,
                                     final ConnHandlerOptions options,
                                     final Supplier<ChannelInfo> channelInfoGet) {
        Bootstrap bootstrap = new Bootstrap();
        bootstrap.group(new NioEventLoopGroup(1));
        bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
        // Disables Nagle's algorithm so small frames such as pings are sent immediately instead of
        // being batched.
        bootstrap.option(ChannelOption.TCP_NODELAY, true);
        bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, config.getConnectTimeout());
        bootstrap.channel(NioSocketChannel.class);
        bootstrap.handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel channel) {
                ChannelPipeline p = channel.pipeline();
                // Runs once per new channel, so every connection gets its own handler instances
                // apart from the shared cache.
                initPipeline(p, config, eventListener, stateListener, options, channelInfoGet);
            }
        });
        return bootstrap;
    }

    /**
     * Netty passes inbound events from first to last handler and outbound writes from last to
     * first. A written message therefore meets the encrypt step before reliable-support and the
     * encoder, and a received frame is decoded and decrypted before the unique-msg filter and the
     * state handler see it.
     */
    private void initPipeline(ChannelPipeline pipeline,
                              TcpPingConfig config,
                              ConnEventListener eventListener,
                              ConnStateListener stateListener,
                              ConnHandlerOptions options,
                              Supplier<ChannelInfo> channelInfoGet) {
        // Placed nearest the socket, so its fixed 5-second limit applies to the final write of
        // each fully processed message.
        pipeline.addLast("inke-write-timeout", new WriteTimeoutHandler(5, TimeUnit.SECONDS));
        pipeline.addLast("inke-Encoder", new EncoderHandler());
        pipeline.addLast("reliable-support", new ReliableSupportHandler(uniqueIds));
        pipeline.addLast("inke-encrypt", new EncryptHandler(body -> encryptBody(body, channelInfoGet)));
        pipeline.addLast("inke-Decoder", new DecoderHandler(false));
        pipeline.addLast("inke-decode-body", new BodyDecodeHandler());
        pipeline.addLast("inke-decrypt", new DecryptHandler(body -> decryptBody(body, channelInfoGet)));
        pipeline.addLast("unique-msg", new UniqueMsgHandler(uniqueIds));
        pipeline.addLast("inke-watch-conn-state", new ConnStateHandler(eventListener, stateListener, options));
        // The read timeout is taken from config in seconds, unlike the connect timeout, which is
        // in milliseconds.
        pipeline.addLast("inke-read-timeout", new ReadTimeoutHandler(config.getReadTimeout(), TimeUnit.SECONDS));
    }

    private byte[] encryptBody(byte[] body, Supplier<ChannelInfo> channelInfoGet) {
        final ChannelInfo ci = channelInfoGet.get();
        // With no ChannelInfo available, the same array is returned unencrypted.
        return ci != null ? ci.encrypt(body) : body;
    }

    private byte[] decryptBody(byte[] body, Supplier<ChannelInfo> channelInfoGet) {
        final ChannelInfo ci = channelInfoGet.get();
        return ci != null ? ci.decrypt(body) : body;
    }

}
