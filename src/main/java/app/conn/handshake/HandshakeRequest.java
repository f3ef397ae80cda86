/*
 * Builds the bytes of one handshake request. The constructor fixes the header to the id of the
 * current crypto key, draws an 8-character random key and hashes the uid. encode() packs [bodyLen
 * u16][body][keyLen u16][key], encrypts that block with the config's crypto and prefixes [version
 * u16][encType u8]. For example, a 40-byte body gives 2+40+2+8 = 52 plain bytes, and the output is
 * 3 bytes longer than the ciphertext.
 */
package app.conn.handshake;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.connection.config.ConnConfig;
import app.conn.util.ByteUtils;
import app.conn.util.ConnLog;

import tech.fenmeria.comm.conn.core.uint.UInt16;
import tech.fenmeria.comm.conn.core.uint.UInt64;
import tech.fenmeria.comm.conn.core.uint.UInt8;

class HandshakeRequest {

    private static final UInt16 DEFAULT_VERSION = UInt16.of(1);
    private static final Charset UTF8 = Charset.forName("utf-8");

    private UInt16 version = DEFAULT_VERSION;

    private UInt8 header;
    private UInt16 randomKeyLength;
    /**
     * Returned to Handshake as the token for decrypting the reply.
     */
    String randomKey;
    private byte[] randomKeyBytes;
    private UInt16 bodyLength;
    private byte[] bodyBytes;

    private final ConnConfig encryptor;

    HandshakeRequest(UInt64 uid, ConnConfig encryptor) {
        this.encryptor = encryptor;
        final UInt8 encType = UInt8.of(encryptor.getCrypto().getKey().id);

        this.header = encType;
        this.randomKey = ByteUtils.randomString(8);
        this.randomKeyBytes = randomKey.getBytes(UTF8);
        // Counts UTF-8 bytes, not characters, matching what encode() writes.
        this.randomKeyLength = UInt16.of(randomKeyBytes.length);
        String idKey = computeKey(uid.value);
        this.bodyBytes = idKey.getBytes(UTF8);
        this.bodyLength = UInt16.of(bodyBytes.length);
    }

    byte[] encode() {
        // Sized exactly, so array() returns the whole packed block with no spare bytes.
        ByteBuffer buffer = ByteBuffer.allocate(2 + 2 + bodyBytes.length + randomKeyBytes.length);

        bodyLength.write(buffer);
        buffer.put(bodyBytes);
        randomKeyLength.write(buffer);
        buffer.put(randomKeyBytes);
        byte[] raw = buffer.array();

        // Encrypted as one block; the version and key id stay in plain form ahead of it.
        byte[] encBuffer = encryptor.getCrypto().encrypt(raw);
        // content bytes = version + encType + encBuffer.length;
        ByteBuffer content = ByteBuffer.allocate(2 + 1 + encBuffer.length);
        version.write(content);
        header.write(content);
        content.put(encBuffer);

        return content.array();
    }

    /**
     * The hash output is lowercased with a fixed locale, so the body does not change with the
     * device's language setting.
     */
    private static String computeKey(long uid) {
        return ByteUtils.hash(uid + "::YOUR_HANDSHAKE_SALT")
                .toLowerCase(Locale.ENGLISH);
    }


    /**
     * 添加re-ack字段
     * @return 添加re-ack字段的Extra
     */
    JSONObject buildExtra() {
        JSONObject extra = new JSONObject();
        try {
            extra.put("re-ack", "true");
        } catch (JSONException e) {
            ConnLog.logException("HandshakeRequest", "添加re-ack发生异常", e);
        }
        return extra;
    }

    String getRandomKey() {
        return randomKey;
    }
}
