/*
 * Rewrites each inbound PingProtocol in place: the body goes through the decrypt function and text
 * is built from the result, then the same object moves on to the next handler; other messages pass
 * untouched.
 */
package app.core.tcpping.conn.handler.decode;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import app.core.tcpping.conn.handler.ConnHandler;
import app.core.tcpping.conn.handler.encode.EncryptHandler;
import app.core.tcpping.conn.protocol.PingProtocol;
import tech.fenmeria.comm.conn.core.uint.UInt16;

/**
 * Opens the body of each incoming packet with the given function and keeps it as text too.
 */
public class DecryptHandler extends ChannelInboundHandlerAdapter implements ConnHandler {
    private final EncryptHandler.BodyTransform decrypt;

    public DecryptHandler(EncryptHandler.BodyTransform decrypt) {
        this.decrypt = decrypt;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof PingProtocol) {
            PingProtocol m = (PingProtocol) msg;
            // An empty body skips the function but still gets an empty text; bodyLength is reset
            // because the opened body can differ in size.
            if (m.body.length > 0) {
                m.body = decrypt.apply(m.body);
                m.bodyLength = UInt16.of(m.body.length);
            }
            m.text = new String(m.body, PingProtocol.CHARSET_UTF8);
        }
        super.channelRead(ctx, msg);
    }
}
