/*
 * Tests MessageCodec, the outbound encoders, ConnMessageOptions.decodeLength and FrameDecoder
 * against one frame layout. A frame is a 20-byte header, then the body, then, when flag bit 0x80
 * is set and a header is given, a 4-byte field and the extension header text. The helper gives
 * every message the same version, command, sequence and code, so only flags, body and header vary.
 */
package app.conn.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import app.codec.encode.MessageEncoder;
import app.codec.encode.PacketEncoder;
import app.conn.message.ConnMessage;
import app.protocol.ConnMessageOptions;
import app.protocol.constants.EncryptFlags;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.embedded.EmbeddedChannel;
import tech.fenmeria.comm.conn.core.uint.UInt16;
import tech.fenmeria.comm.conn.core.uint.UInt8;
import tech.fenmeria.comm.conn.tcp_channel.handler.codec.FrameDecoder;

/** The frame rules: header, body, extension header, and cutting frames from a stream. */
public class FrameCodecTest {

    private static ConnMessage message(UInt8 flags, String body, String header) {
        ConnMessage msg = new ConnMessage();
        msg.flags = flags;
        msg.version = UInt16.of(3);
        msg.cmd = UInt16.of(16386);
        // 65534 lies above the signed 16-bit maximum of 32767, so it reads back correctly only
        // when it is decoded as unsigned.
        msg.sequence = UInt16.of(65534);
        msg.code = UInt16.of(115);
        msg.setBody(body.getBytes(StandardCharsets.UTF_8), false);
        msg.setTag(header);
        return msg;
    }

    @Test
    public void aFrameSurvivesEncodeAndDecode() {
        ConnMessage sent = message(EncryptFlags.DEFAULT, "{\"a\":1}", "{\"msg-id\":9}");

        byte[] bytes = MessageCodec.encode(sent);
        ConnMessage got = MessageCodec.decodeBytes(bytes);

        // 20 header bytes, 7 of body, 4 for the extension field and 12 for the header text
        // {"msg-id":9}.
        assertEquals(20 + 7 + 4 + 12, bytes.length);
        assertEquals(16386, got.cmd.getValue());
        assertEquals(65534, got.sequence.getValue());
        assertEquals(115, got.code.getValue());
        assertEquals(0x89, got.flags.getValue());
        assertEquals("{\"a\":1}", got.getText());
        assertEquals(9, got.getHeader().optInt("msg-id"));
    }

    @Test
    public void withoutTheFlagBitTheExtensionHeaderIsNotWritten() {
        // 0x09 lacks the 0x80 bit that 0x89 has, so the header is dropped and the frame is 20
        // bytes plus the 2 body bytes.
        byte[] bytes = MessageCodec.encode(message(UInt8.of(0x09), "xy", "{\"re-ack\":\"true\"}"));

        assertEquals(22, bytes.length);
        assertNull(MessageCodec.decodeBytes(bytes).getHeader());
    }

    @Test
    public void theOutboundFlagsAnnounceExactlyTheHeaderThatIsSent() {
        ConnMessageOptions options = new ConnMessageOptions();
        for (ConnMessage msg : new ConnMessage[]{message(EncryptFlags.DEFAULT, "ping", null),
                message(UInt8.of(0x09), "sub", "{\"long-uid\":5}")}) {
            Object encoded = new MessageEncoder().apply(null, msg);
            byte[] bytes = (byte[]) new PacketEncoder().apply(null, encoded);

            assertEquals(bytes.length, options.decodeLength(ByteBuffer.wrap(bytes)));
        }
    }

    @Test
    public void theLengthIsKnownOnlyOnceItsFieldsHaveArrived() {
        byte[] frame = MessageCodec.encode(message(EncryptFlags.DEFAULT, "body", "{\"k\":1}"));
        ConnMessageOptions options = new ConnMessageOptions();
        // Two bytes of something else before the frame: lengths are read from the position.
        ByteBuffer stream = ByteBuffer.allocate(2 + frame.length);
        stream.put(new byte[]{7, 7}).put(frame);

        // 19 bytes are one short of the 20-byte header, so no length is known yet. slice makes the
        // frame start at index 0.
        stream.position(2).limit(2 + 19);
        assertEquals(0, options.decodeLength(stream.slice()));
        // Header and the 4-byte body give 24, but only 3 of the 4 extension bytes are present.
        // This call, on the whole stream, starts reading at position 2.
        stream.limit(2 + 24 + 3);
        assertEquals(0, options.decodeLength(stream));
        stream.limit(2 + 24 + 4);
        assertEquals(frame.length, options.decodeLength(stream));
        // Flags 0 and no header give 20 plus the 4 body bytes.
        assertEquals(24, options.decodeLength(ByteBuffer.wrap(MessageCodec.encode(message(UInt8.of(0), "four", null)))));
    }

    @Test
    public void framesAreCutFromPooledDirectBuffersAsTheyArrive() {
        byte[] first = MessageCodec.encode(message(EncryptFlags.DEFAULT, "one", "{\"n\":1}"));
        byte[] second = MessageCodec.encode(message(UInt8.of(0x09), "two", null));
        byte[] stream = new byte[first.length + second.length];
        System.arraycopy(first, 0, stream, 0, first.length);
        System.arraycopy(second, 0, stream, first.length, second.length);
        EmbeddedChannel channel = new EmbeddedChannel(new FrameDecoder(new ConnMessageOptions()));

        // The first frame is 20+3+4+7 = 34 bytes, so the first 25 bytes hold its header and body
        // but only 2 of the 4 extension bytes. Nothing is emitted until the tail arrives, which
        // then yields both frames.
        ByteBuf head = PooledByteBufAllocator.DEFAULT.directBuffer().writeBytes(stream, 0, 25);
        ByteBuf tail = PooledByteBufAllocator.DEFAULT.directBuffer().writeBytes(stream, 25, stream.length - 25);
        channel.writeInbound(head);
        assertNull(channel.readInbound());
        channel.writeInbound(tail);

        assertArrayEquals(first, bytes(channel.readInbound()));
        assertArrayEquals(second, bytes(channel.readInbound()));
        assertNull(channel.readInbound());
    }

    /**
     * Copies the readable bytes and releases the buffer, since each pooled frame read from the
     * channel is the reader's to release.
     */
    private static byte[] bytes(ByteBuf buf) {
        byte[] out = new byte[buf.readableBytes()];
        buf.readBytes(out);
        buf.release();
        return out;
    }

    @Test
    public void aJsonHeaderReplacesTheOldOne() throws Exception {
        ConnMessage msg = message(EncryptFlags.DEFAULT, "", "{\"a\":1}");
        // The JSON header replaces the text one. getSessionId returns the new header's text, and
        // the total is 20 + 4 + 7 because the body is empty.
        msg.setHeader(new JSONObject().put("b", 2));

        assertEquals("{\"b\":2}", msg.getSessionId());
        assertEquals(20 + 4 + 7, msg.getTotalLength());
    }
}
