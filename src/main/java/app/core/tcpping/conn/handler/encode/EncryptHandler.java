/*
 * Intercepts outbound writes and replaces a PingProtocol's body with the output of the encrypt
 * function before passing the same message and promise on.
 */
package app.core.tcpping.conn.handler.encode;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import app.core.tcpping.conn.handler.ConnHandler;
import app.core.tcpping.conn.protocol.PingProtocol;
import tech.fenmeria.comm.conn.core.uint.UInt16;

/**
 * Seals the body of each outgoing packet with the given function.
 */
public class EncryptHandler extends ChannelOutboundHandlerAdapter implements ConnHandler {
    /**
     * Shared with DecryptHandler, so one function shape serves both directions.
     */
    public interface BodyTransform {
        byte[] apply(byte[] body);
    }

    private final BodyTransform encrypt;

    public EncryptHandler(BodyTransform encrypt) {
        this.encrypt = encrypt;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if (msg instanceof PingProtocol) {
            PingProtocol m = (PingProtocol) msg;
            // Empty bodies are left alone; otherwise bodyLength follows the sealed size, e.g. a
            // 12-byte body sealed into 28 bytes makes bodyLength 28.
            if (m.body.length > 0) {
                m.body = encrypt.apply(m.body);
                m.bodyLength = UInt16.of(m.body.length);
            }
        }
        super.write(ctx, msg, promise);
    }
}
