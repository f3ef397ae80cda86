/*
 * Turns the inbound byte stream into PingProtocol objects: decode waits until a whole frame is
 * buffered, peeks at the two length fields with absolute reads, and only then consumes the frame
 * field by field.
 */
package app.core.tcpping.conn.handler.decode;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import app.core.tcpping.conn.handler.ConnHandler;
import app.core.tcpping.conn.protocol.PingProtocol;
import tech.fenmeria.comm.conn.core.uint.UInt16;
import tech.fenmeria.comm.conn.core.uint.UInt32;
import tech.fenmeria.comm.conn.core.uint.UInt8;

/**
 * Cuts the byte stream into frames (the layout EncoderHandler writes) and reads each as a packet.
 * With validate set, a packet whose lengths disagree fails the pipeline.
 */
public class DecoderHandler extends ByteToMessageDecoder implements ConnHandler {
    private static final int FIXED = 20;
    private final boolean validate;

    public DecoderHandler(boolean validate) {
        this.validate = validate;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // The 20 fixed header bytes plus the 4-byte headLen are the least any frame can have;
        // returning without reading leaves the bytes buffered for the next call.
        if (in.readableBytes() < FIXED + 4) {
            return;
        }
        int start = in.readerIndex();
        // bodyLength is the u16 at offset 18, after mark, version, basic, cmd, seq, uid, session
        // and rescode; getUnsignedShort with an index does not move the reader index.
        int bodyLength = in.getUnsignedShort(start + 18);
        if (in.readableBytes() < FIXED + bodyLength + 4) {
            return;
        }
        long headLen = in.getUnsignedInt(start + FIXED + bodyLength);
        // Example: bodyLength 5 and headLen 10 need 20 + 5 + 4 + 10 = 39 readable bytes before
        // anything is consumed.
        if (in.readableBytes() < FIXED + bodyLength + 4 + headLen) {
            return;
        }
        PingProtocol m = new PingProtocol();
        m.mark = UInt8.of(in.readUnsignedByte());
        m.version = UInt16.of(in.readUnsignedShort());
        m.basic = UInt8.of(in.readUnsignedByte());
        m.cmd = UInt16.of(in.readUnsignedShort());
        m.seq = UInt16.of(in.readUnsignedShort());
        m.uid = UInt32.of(in.readUnsignedInt());
        m.session = UInt32.of(in.readUnsignedInt());
        m.rescode = UInt16.of(in.readUnsignedShort());
        m.bodyLength = UInt16.of(in.readUnsignedShort());
        m.body = new byte[bodyLength];
        in.readBytes(m.body);
        m.headLen = UInt32.of(in.readUnsignedInt());
        m.header = new byte[(int) headLen];
        in.readBytes(m.header);
        m.headerInJson = new String(m.header, PingProtocol.CHARSET_UTF8);
        if (validate) {
            m.validate();
        }
        out.add(m);
    }
}
