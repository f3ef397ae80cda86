/*
 * Receives only PingProtocol messages, since SimpleChannelInboundHandler forwards other types;
 * packets fan out through ConnStateListener, activity changes are only logged and forwarded, and
 * exceptions go to ConnHandlerOptions.
 */
package app.core.tcpping.conn.state;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import app.core.tcpping.conn.handler.ConnHandler;
import app.core.tcpping.conn.protocol.PingProtocol;
import app.tcpping.conn.core.listener.ConnEventListener;
import tcpping.conn.util.TcpPingLog;

/**
 * The pipeline's end: hands each decoded packet to the listeners and pipeline errors to the
 * error listeners.
 */
public class ConnStateHandler extends SimpleChannelInboundHandler<PingProtocol> implements ConnHandler {
    private final ConnEventListener eventListener;
    private final ConnStateListener stateListener;
    private final ConnHandlerOptions options;

    public ConnStateHandler(ConnEventListener eventListener, ConnStateListener stateListener, ConnHandlerOptions options) {
        this.eventListener = eventListener;
        this.stateListener = stateListener;
        this.options = options;
    }

    /**
     * Listeners run on the channel's event loop thread, so a slow listener delays the reading of
     * further packets.
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, PingProtocol msg) {
        stateListener.dispatch(msg);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        TcpPingLog.logInfo("TcpPingConnState", "channel active: " + ctx.channel());
        // Calling super forwards the event, so handlers after this one still see it.
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        TcpPingLog.logInfo("TcpPingConnState", "channel inactive: " + ctx.channel());
        super.channelInactive(ctx);
    }

    /**
     * super is not called, so the exception stops here: it is not passed to later handlers, and
     * this handler does not close the channel.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        TcpPingLog.logError("TcpPingConnState", "pipeline error", cause);
        options.onError(cause);
    }
}
