/*
 * Builds the handshake request message. The body carries a random eight-character key and an MD5
 * hex digest of a time value plus a fixed suffix, framed with length prefixes and encrypted with
 * the configured cipher. This encrypted part follows a two-byte builder value and a one-byte
 * cipher code. Every encoded field is fixed in the constructor, and buildMessage also adds a
 * re-ack flag to the JSON header.
 */
package tcpping.handshake;

import android.text.TextUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import java.nio.charset.Charset;
import java.util.Locale;

import org.json.JSONObject;

import app.tcpping.conn.core.config.TcpPingConfig;
import app.tcpping.conn.core.message.MessageFactory;
import app.core.tcpping.conn.protocol.PingProtocol;
import tcpping.conn.protocol.code.CmdCodes;
import tcpping.conn.util.TcpPingLog;
import tcpping.conn.util.TcpPingUtils;

import tech.fenmeria.comm.conn.core.uint.UInt16;
import tech.fenmeria.comm.conn.core.uint.UInt8;

/**
 * 握手请求数据
 */
class HandshakeRequest {

    private static final Charset UTF8 = Charset.forName("utf-8");
    /**
     * Written as the first two bytes of every request body.
     */
    private static final UInt16 DEFAULT_PACKET_BUILDER = UInt16.of(1);

    private final String key;
    private byte[] keyBytes;
    private UInt16 keyLength;
    private byte[] payload;
    private UInt16 payloadLength;
    private UInt16 packetBuilder;
    private UInt8 codec;

    private final TcpPingConfig config;
    private final MessageFactory messageFactory;

    /**
     * The key and the digest are converted to UTF-8 once here, and their lengths are stored as
     * UInt16. For example, the 32-character MD5 hex digest gives payloadLength 32, and the key
     * length is its UTF-8 byte count.
     */
    HandshakeRequest(long curtimeInMills, TcpPingConfig config, MessageFactory messageFactory) {
        this.packetBuilder = HandshakeRequest.DEFAULT_PACKET_BUILDER;
        this.messageFactory = messageFactory;
        this.config = config;

        this.codec = UInt8.of(config.getCipher().getType().code);
        this.key = TcpPingUtils.randomString(8);

        this.keyBytes = key.getBytes(UTF8);
        this.keyLength = UInt16.of(keyBytes.length);
        this.payload = hashKey(curtimeInMills).getBytes(UTF8);
        this.payloadLength = UInt16.of(payload.length);
    }

    public String getKey() {
        return key;
    }

    /**
     * 构建握手消息
     */
    public PingProtocol buildMessage() {
        // The factory creates the message with a null body; buildMessage then fills in body and
        // bodyLength itself.
        PingProtocol m = messageFactory.create(CmdCodes.CODE_16387, null);
        // 添加re-ack标识
        addReAckFlag(m);
        // 特殊处理body
        ByteBuf buf = Unpooled.buffer();
        // The temporary buffer is released in finally, so it is freed even if encoding or
        // encryption throws.
        try {
            encode(buf);

            byte[] body = new byte[buf.readableBytes()];
            buf.readBytes(body);

            m.body = body;
            m.bodyLength = UInt16.of(body.length);
        } finally {
            buf.clear();
            ReferenceCountUtil.release(buf);
        }
        return m;
    }

    /**
     * 添加re-ack标识
     */
    private void addReAckFlag(PingProtocol m) {
        // Any existing JSON header is kept and extended. If it cannot be parsed, the error is
        // logged and the message goes out without the flag rather than failing the build.
        try {
            String headerInJson = m.headerInJson;

            JSONObject header;
            if (TextUtils.isEmpty(headerInJson)) {
                header = new JSONObject();
            } else {
                header = new JSONObject(headerInJson);
            }

            header.put("re-ack", "true");
            m.headerInJson = header.toString();
        } catch (Exception e) {
            TcpPingLog.logError("TcpPingHandshakeRequest", "添加re-ack发生异常", e);
        }
    }

    /**
     * The digest is lowercased with a fixed locale, so the result does not change with the
     * device's default locale rules.
     */
    private static String hashKey(long curtimeInMills) {
        String raw = String.valueOf(curtimeInMills) + "::HASH_SALT_PLACEHOLDER";
        String digest = TcpPingUtils.md5Hex(raw);

        return digest.toLowerCase(Locale.ENGLISH);
    }

    /*
     * +----------------+---------+----------------------------------+
     * | packetBuilder  |  codec  |        encrypted payload         |
     * +----------------+---------+----------------------------------+
     *
     * encrypted payload:
     * +--------------+-----------+----------+-----------+
     * | payloadLen   |  payload  |  keyLen  |    key    |
     * +--------------+-----------+----------+-----------+
     */
    void encode(ByteBuf buf) {
        // Worked layout for an eight-byte key: 2 bytes of builder, 1 byte of codec, then the
        // cipher output of 2+32+2+8 = 44 bytes of cleartext. Only the inner part is encrypted, so
        // the codec byte stays readable ahead of it.
        buf.writeShort(packetBuilder.getValue());
        buf.writeByte(codec.getValue());

        // The capacity is exact: two length prefixes of two bytes each, plus both byte arrays.
        int capacity = 2 + 2 + payload.length + keyBytes.length;
        ByteBuf pbuf = Unpooled.buffer(capacity);
        try {
            pbuf.writeShort(payloadLength.getValue());
            pbuf.writeBytes(payload);
            pbuf.writeShort(keyLength.getValue());
            pbuf.writeBytes(keyBytes);

            // do encryption
            byte[] cleartext = new byte[pbuf.readableBytes()];
            pbuf.readBytes(cleartext);
            byte[] ciphertext = config.getCipher().encrypt(cleartext);

            buf.writeBytes(ciphertext);
        } finally {
            pbuf.clear();
            ReferenceCountUtil.release(pbuf);
        }
    }

}
