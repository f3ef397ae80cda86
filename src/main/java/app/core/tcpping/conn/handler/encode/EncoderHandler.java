/*
 * Serializes each outbound PingProtocol into the frame DecoderHandler reads back, filling in
 * missing header bytes first.
 */
package app.core.tcpping.conn.handler.encode;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import app.core.tcpping.conn.handler.ConnHandler;
import app.core.tcpping.conn.protocol.PingProtocol;
import tech.fenmeria.comm.conn.core.uint.UInt32;

/**
 * Writes a packet as a frame, big-endian: mark u8 | version u16 | basic u8 | cmd u16 | seq u16 |
 * uid u32 | session u32 | rescode u16 | bodyLength u16 | body | headLen u32 | header (the JSON
 * header in UTF-8).
 */
public class EncoderHandler extends MessageToByteEncoder<PingProtocol> implements ConnHandler {

    @Override
    protected void encode(ChannelHandlerContext ctx, PingProtocol m, ByteBuf out) {
        // When only headerInJson is set, its UTF-8 bytes become the header and headLen is set to
        // their count, so a header given as text still goes on the wire.
        if (m.header.length == 0 && m.headerInJson != null && !m.headerInJson.isEmpty()) {
            m.header = m.headerInJson.getBytes(PingProtocol.CHARSET_UTF8);
            m.headLen = UInt32.of(m.header.length);
        }
        m.validate();
        out.writeByte(m.mark.getValue());
        out.writeShort(m.version.getValue());
        out.writeByte(m.basic.getValue());
        out.writeShort(m.cmd.getValue());
        out.writeShort(m.seq.getValue());
        // A null uid or session is written as 0, keeping the fixed 20-byte header layout intact.
        out.writeInt(m.uid == null ? 0 : m.uid.value);
        out.writeInt(m.session == null ? 0 : m.session.value);
        out.writeShort(m.rescode.getValue());
        // bodyLength is written from the field, not from body.length, so any handler that changes
        // the body must reset it, as EncryptHandler does.
        out.writeShort(m.bodyLength.getValue());
        out.writeBytes(m.body);
        out.writeInt(m.headLen.value);
        out.writeBytes(m.header);
    }
}
