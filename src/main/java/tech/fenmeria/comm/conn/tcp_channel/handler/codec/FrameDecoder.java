/*
 * Splits the inbound byte stream into whole frames for the TCP pipeline. It asks a LengthDecoder
 * for each frame's total length and emits one retained slice per complete frame.
 */
package tech.fenmeria.comm.conn.tcp_channel.handler.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.nio.ByteBuffer;
import java.util.List;

import sdk.comm.conn.base.common.codec.frame.LengthDecoder;

import tech.fenmeria.comm.conn.tcp_channel.handler.TcpHandler;

public class FrameDecoder extends ByteToMessageDecoder implements TcpHandler {
    private final LengthDecoder lengthDecoder;

    public FrameDecoder(LengthDecoder var1) {
        this.lengthDecoder = var1;
    }

    // Cuts one complete frame off the buffer; returns null while the frame is still incomplete.
    protected ByteBuf extractFrame(ByteBuf var1) {
        if (var1.readableBytes() < 1) {
            return null;
        } else {
            int var2 = var1.readerIndex();
            int var3 = var1.readableBytes();
            ByteBuffer var4 = var1.nioBuffer(var2, var3);
            // decodeLength sees all readable bytes from the reader index; a result of 0 or less
            // means the length is not known yet.
            int var5 = this.lengthDecoder.decodeLength(var4);
            if (var5 <= 0) {
                return null;
            } else if (var3 < var5) {
                // Example: with 3 readable bytes and a length of 8, it returns null and the bytes
                // wait for the next read.
                return null;
            } else {
                // The slice adds a reference, so the frame outlives the accumulation buffer; with
                // 10 readable bytes and a length of 6, the other 4 stay for the next call.
                ByteBuf var6 = var1.retainedSlice(var2, var5);
                var1.readerIndex(var2 + var5);
                return var6;
            }
        }
    }

    @Override
    protected void decode(ChannelHandlerContext var1, ByteBuf var2, List<Object> var3) {
        ByteBuf var4 = this.extractFrame(var2);
        if (var4 != null) {
            var3.add(var4);
        }

    }
}
