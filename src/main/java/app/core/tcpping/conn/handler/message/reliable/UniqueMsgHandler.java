/*
 * Filters repeated inbound packets through the SequenceCache it is given, forwarding a packet only
 * the first time its key is seen.
 */
package app.core.tcpping.conn.handler.message.reliable;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import app.core.tcpping.conn.handler.ConnHandler;
import app.core.tcpping.conn.protocol.PingProtocol;
import tcpping.conn.util.TcpPingLog;

/**
 * Drops a packet received twice (same session, cmd and seq).
 */
public class UniqueMsgHandler extends ChannelInboundHandlerAdapter implements ConnHandler {
    private final SequenceCache cache;

    public UniqueMsgHandler(SequenceCache cache) {
        this.cache = cache;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof PingProtocol) {
            PingProtocol m = (PingProtocol) msg;
            // The key joins the string forms of session, cmd and seq with slashes; since the cache
            // keeps only its latest keys, a repeat arriving after enough other packets is
            // forwarded again.
            String key = m.session + "/" + m.cmd + "/" + m.seq;
            if (!cache.add(key)) {
                TcpPingLog.logInfo("TcpPingUniqueMsg", "drop duplicate " + key);
                return;
            }
        }
        super.channelRead(ctx, msg);
    }
}
