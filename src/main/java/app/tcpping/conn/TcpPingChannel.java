/*
 * Owns one Netty TCP connection and sets it up in three ordered stages: TCP connect, then
 * handshake, then login. Each stage starts only from the previous stage's success callback.
 * connect reuses a channel that is already active; otherwise it creates the message factory that
 * buildPacket, send and the handshake need. sendPacket checks the channel state, writes with
 * writeAndFlush and reports through OutboundSendListener and onSendComplete. The handler chain,
 * listener set and error options are given to the bootstrap once, at construction.
 */
package app.tcpping.conn;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.util.concurrent.Future;

import org.json.JSONObject;

import tcpping.conn.bootstrap.BootstrapFactory;
import app.tcpping.conn.core.config.TcpPingConfig;
import tcpping.connect.ConnectCallback;
import tcpping.connect.TcpConnector;
import tcpping.connect.error.InvalidConnectException;
import app.tcpping.conn.event.ChannelHandler;
import app.tcpping.conn.core.listener.ChannelListener;
import app.tcpping.conn.core.listener.ConnEventListener;
import app.core.tcpping.conn.state.ConnHandlerOptions;
import app.core.tcpping.conn.state.ConnStateListener;
import app.tcpping.conn.event.LoggingHandler;
import tcpping.handshake.HandshakeCallback;
import tcpping.handshake.HandshakeHandler;
import tcpping.login.LoginCallback;
import tcpping.login.LoginHandler;
import app.tcpping.conn.core.message.MessageCallback;
import app.tcpping.conn.core.message.MessageFactory;
import app.core.tcpping.conn.protocol.PingProtocol;
import tcpping.conn.util.Logger;
import tcpping.conn.util.TcpPingUtils;
import app.tcpping.conn.core.util.crypto.ChannelInfo;
import p.a.d.a.suppliers.Supplier;

import tech.fenmeria.comm.conn.core.uint.UInt16;
import tech.fenmeria.comm.conn.core.uint.UInt32;

public class TcpPingChannel {
    /**
     * Built once in the constructor and reused for every connect attempt.
     */
    private final Bootstrap bootstrap;
    /**
     * 配置
     */
    private final TcpPingConfig config;
    /**
     * Channel 连接器
     */
    private final TcpConnector channelConnector;
    /**
     * Channel 实例
     */
    private volatile Channel channel;

    /**
     * Receives connection events; the constructor adds a LoggingHandler to it first.
     */
    private final ConnEventListener handlerChain = new ConnEventListener();

    /**
     * 监听器
     */
    private final ConnStateListener listeners = new ConnStateListener();

    /**
     * Carries the error listener that records pipeline errors into error.
     */
    private final ConnHandlerOptions inboundHandler = new ConnHandlerOptions();
    private Logger logger;
    /**
     * Null until connect creates it, so building or sending packets before connect fails.
     */
    private MessageFactory packetFactory;
    private HandshakeHandler connectStage;
    private LoginHandler loginStage;

    /**
     * Volatile because the pipeline writes it while other threads read it through getError.
     */
    private volatile Throwable error;

    public TcpPingChannel(TcpPingConfig config) {
        super();
        this.config = config;
        this.logger = config.logger;
        if (this.logger == null) {
            this.logger = Logger.DEFAULT;
        }
        this.handlerChain.addHandler(new LoggingHandler(this.logger));
        // errors reported by the pipeline are kept for describing the channel state
        this.inboundHandler.addErrorListener(this::setError);
        // The bootstrap gets the handshake-result supplier here, so the pipeline can read the
        // current handshake result on any later connection.
        this.bootstrap = new BootstrapFactory().createBootstrap(config, this.handlerChain, this.listeners, this.inboundHandler, stageResultProvider());
        this.channelConnector = new TcpConnector(this.handlerChain);
    }

    private Supplier<ChannelInfo> stageResultProvider() {
        return new Supplier<ChannelInfo>() {
            @Override
            public ChannelInfo get() {
                // connectStage is read once into a local, so the null check and getResult use the
                // same stage. Before any handshake the supplier returns null.
                HandshakeHandler connectHandler = connectStage;
                return connectHandler == null ? null : connectHandler.getResult();
            }
        };
    }

    public void removeHandler(ChannelHandler handler) {
        this.handlerChain.removeHandler(handler);
    }

    private boolean isChannelActive(Channel channel) {
        // A channel counts as connected only when it is non-null, active and open.
        return channel != null && channel.isActive() && channel.isOpen();
    }

    public boolean isConnected() {
        return isChannelActive(this.channel);
    }

    public void removeListener(ChannelListener listener) {
        this.listeners.removeListener(listener);
    }

    public Throwable getError() {
        return this.error;
    }

    public void setError(Throwable th) {
        this.error = th;
    }

    public void addHandler(ChannelHandler handler) {
        this.handlerChain.addHandler(handler);
    }

    public void addListener(ChannelListener listener) {
        this.listeners.addListener(listener);
    }

    public void connect(long timeoutMs, PingConnectionListener listener) {
        TcpPingConfig tcpConfig = this.config;

        // An active channel is reported as an immediate success with cost 0, and handshake and
        // login are not repeated.
        if (isConnected()) {
            listener.onSuccess(0);
            return;
        }

        UInt16 pkCmd = tcpConfig.version;
        UInt32 pkCrypt = tcpConfig.encryptCodec;
        UInt32.of(timeoutMs);
        // The factory is replaced on each new connect and carries the configured version, encrypt
        // codec and timeout.
        this.packetFactory = new MessageFactory(pkCmd, pkCrypt, timeoutMs);

        connectChannel(new ConnectCallback() {
            @Override
            public void onSuccess(Channel channel, String str, int i, long costMs) {
                // The channel is stored before the handshake starts, so stages that send through
                // this object find it active.
                TcpPingChannel.this.channel = channel;
                startHandshake(timeoutMs, new HandshakeCallback() {
                    @Override
                    public void onSuccess(long costMs) {
                        startLogin(new LoginCallback() {
                            @Override
                            public void onSuccess(long costMs) {
                                listener.onSuccess(costMs);
                            }

                            @Override
                            public void onError(int errorCode, Throwable e, long costMs) {
                                listener.onFailure(errorCode, e, costMs);
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, Throwable e, long costMs) {
                        listener.onFailure(errorCode, e, costMs);
                    }
                });
            }

            @Override
            public void onCancel(String str, int i, long costMs) {
                // A cancelled connect is reported with code 2002, the same code sendPacket uses
                // for an inactive channel.
                listener.onFailure(2002, new InvalidConnectException("Connect cancel"), costMs);
            }

            @Override
            public void onFailure(Throwable cause, long costMs) {
                listener.onFailure(2002, cause, costMs);
            }
        });
    }

    private void connectChannel(ConnectCallback connectListener) {
        TcpPingConfig tcpConfig = this.config;
        String hostname = tcpConfig.host;
        int port = tcpConfig.port;
        this.channelConnector.connect(this.bootstrap, hostname, port, connectListener);
    }

    private void startHandshake(long timeout, HandshakeCallback callback) {
        if (this.connectStage != null) {
            // Any earlier handshake stage is shut down first, so only one stage handles the
            // handshake.
            this.connectStage.shutdown();
        }
        this.connectStage = new HandshakeHandler(timeout, this.config, this, this.packetFactory, this.handlerChain, callback);
        this.connectStage.start(null);
    }

    private void startLogin(LoginCallback callback) {
        if (this.loginStage != null) {
            // Any earlier login stage is stopped before a new one starts.
            this.loginStage.stop();
        }
        this.loginStage = new LoginHandler(this.config, this, this.handlerChain, callback);
        this.loginStage.start((MessageCallback) null);
    }

    public void close() {
        // Each field is read once into a local, so close acts on the objects present when it
        // started. The channel field is not cleared; isConnected turns false once the channel is
        // no longer active.
        Channel ch = this.channel;
        TcpConnector tcpConnector = this.channelConnector;
        HandshakeHandler handshakeHandler = this.connectStage;
        LoginHandler loginHandler = this.loginStage;
        if (loginHandler != null) {
            loginHandler.stop();
        }
        if (handshakeHandler != null) {
            handshakeHandler.shutdown();
        }
        if (tcpConnector != null) {
            tcpConnector.cancel();
        }
        TcpPingUtils.closeChannel(ch, "TcpPingConnectionChannel");
        this.handlerChain.release();
    }

    public Future<Void> send(UInt16 cmd, JSONObject jsonObject, MessageCallback callback) {
        PingProtocol packet = this.packetFactory.create(cmd, jsonObject);
        return sendPacket(packet, callback);
    }

    public PingProtocol buildPacket(UInt16 cmd, JSONObject jsonObject) {
        return this.packetFactory.create(cmd, jsonObject);
    }

    /**
     * Checks the channel before writing. On an immediate failure the callback runs on the caller's
     * thread with cost 0, and null is returned instead of a future.
     */
    public Future<Void> sendPacket(PingProtocol packet, MessageCallback callback) {
        Channel ch = this.channel;
        if (!isChannelActive(ch)) {
            callback.onFailure(2002, new Exception("channel is inactive or null"), null, 0);
            return null;
        } else if (!ch.isWritable()) {
            // Netty reports a channel as not writable while its outbound buffer is above the high
            // water mark. That case gets code 1004.
            callback.onFailure(1004, new Exception("channel is not writable"), null, 0);
            return null;
        } else {
            String description = "send outbound msg: cmd=" + packet.cmd + ", seq=" + packet.seq + ", session=" + packet.session;
            log(description);

            long startTime = TcpPingUtils.now();
            try {
                // The listener is attached to the write future, so the callback runs when the
                // write completes, not when this method returns.
                return ch.writeAndFlush(packet).addListener(new OutboundSendListener(this, startTime, packet, callback));
            } catch (Exception th) {
                // A synchronous exception from writing is reported with code -1 and the time
                // elapsed so far.
                long costTime = TcpPingUtils.now() - startTime;

                String errorFormat = "send outbound msg fail exception: cmd=%s, seq=%s, session=%s";
                String errorMsg = String.format(errorFormat, packet.cmd, packet.seq, packet.session);
                this.logger.error("TcpPingConnectionChannel", errorMsg, th);

                callback.onFailure(-1, th, null, costTime);
                return null;
            }
        }
    }

    public void onSendComplete(long sendStartTime, PingProtocol packet, MessageCallback callback, ChannelFuture future) throws Exception {
        long costTime = TcpPingUtils.now() - sendStartTime;
        Throwable e = future.cause();
        // Cancellation is checked first because a cancelled future is not a success. It is
        // reported with code -1, the same code as a failed write.
        if (future.isCancelled()) {
            String description = "send outbound msg cancelled: cmd=" + packet.cmd + ", seq=" + packet.seq + ", session=" + packet.session;
            log(description);

            callback.onFailure(-1, e, null, costTime);
        } else if (future.isSuccess()) {
            String description = "send outbound msg success: cmd=" + packet.cmd + ", seq=" + packet.seq + ", session=" + packet.session;
            log(description);

            // A successful write has no response body, so the callback receives null and the
            // elapsed time.
            callback.onSuccess(null, costTime);
        } else {
            String description = "send outbound msg failed: cmd=" + packet.cmd + ", seq=" + packet.seq + ", session=" + packet.session;
            log(description);

            callback.onFailure(-1, e, null, costTime);
        }
    }

    private void log(String str) {
    }
}
