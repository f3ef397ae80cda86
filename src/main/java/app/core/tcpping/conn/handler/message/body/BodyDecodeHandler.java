/*
 * Replaces a gzip-flagged inbound body with its unzipped bytes in place and forwards every message
 * on, changed or not.
 */
package app.core.tcpping.conn.handler.message.body;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import app.core.tcpping.conn.handler.ConnHandler;
import app.core.tcpping.conn.protocol.PingProtocol;
import tcpping.conn.util.GzipUtils;
import tech.fenmeria.comm.conn.core.uint.UInt16;

/**
 * Unzips bodies whose basic byte is 1 (gzip).
 */
public class BodyDecodeHandler extends ChannelInboundHandlerAdapter implements ConnHandler {

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof PingProtocol) {
            PingProtocol m = (PingProtocol) msg;
            // Any other basic value, or an empty body, passes unchanged; after unzipping,
            // bodyLength is reset to the decompressed size.
            if (m.basic.getValue() == 1 && m.body.length > 0) {
                m.body = GzipUtils.gunzip(m.body);
                m.bodyLength = UInt16.of(m.body.length);
            }
        }
        super.channelRead(ctx, msg);
    }
}
