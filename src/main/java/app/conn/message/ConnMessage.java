/*
 * Holds one frame's header fields as unsigned wrappers plus the body and extension header bytes,
 * and converts those bytes to and from UTF-8 text and JSON. Setters choose whether to copy an
 * array or share it, so an uncopied array stays shared between the caller and the message. The
 * extension header counts toward the frame length only when flags carry the extension bit. None of
 * the header setters change flags, so callers set both.
 */
package app.conn.message;

import androidx.annotation.Nullable;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import app.protocol.constants.EncryptFlags;

import tech.fenmeria.comm.conn.core.uint.UInt16;
import tech.fenmeria.comm.conn.core.uint.UInt32;
import tech.fenmeria.comm.conn.core.uint.UInt8;

/**
 * One long-link frame (MessageCodec): a 20-byte header, the body, and an optional JSON extension
 * header announced by bit 0x80 of flags.
 */
public class ConnMessage {
    private static final byte[] EMPTY = new byte[0];

    /** u8 at 0. */
    public UInt8 flags = EncryptFlags.DEFAULT;
    /** u16 at 1: protocol version. */
    public UInt16 version = UInt16.of(0);
    /** u8 at 3. */
    public UInt8 option = UInt8.of(0);
    /** u16 at 4: command. */
    public UInt16 cmd = UInt16.of(0);
    /** u16 at 6: replies echo it. */
    public UInt16 sequence = UInt16.of(0);
    /** u32 at 8. */
    public UInt32 session = UInt32.of(0L);
    /** u32 at 12. */
    public UInt32 serial = UInt32.of(0L);
    /** u16 at 16: result, 0 is success. */
    public UInt16 code = UInt16.of(0);

    /**
     * Never null: only setBody assigns it, and it replaces null with the shared empty array, so
     * length reads need no check.
     */
    private byte[] body = EMPTY;
    /**
     * Null means no extension header; setTag clears it to null for empty text, while setExtHeader
     * can still store an empty array.
     */
    private byte[] extHeader = null;

    public byte[] getBody() {
        return body;
    }

    /** With copy set the array is copied, so later changes to the caller's array stay out. */
    public void setBody(byte[] body, boolean copy) {
        if (body == null) {
            this.body = EMPTY;
        } else {
            this.body = copy ? body.clone() : body;
        }
    }

    public UInt16 getBodyLength() {
        return UInt16.of(body.length);
    }

    public int getTotalLength() {
        // Example: a 10-byte body with a 6-byte extension header and the extension flag set gives
        // 20 + 10 + 4 + 6 = 40; without the flag the header is left out and the total is 30.
        int length = 20 + body.length;
        if (EncryptFlags.hasExtHeader(flags.getValue()) && extHeader != null) {
            length += 4 + extHeader.length;
        }
        return length;
    }

    /** The body as UTF-8 text. */
    public String getText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The body as a JSON object; null when it is not one. */
    @Nullable
    public JSONObject getBodyJson() {
        // An empty body decodes to empty text, which the parser rejects, so it yields null just as
        // a JSON array or plain text would.
        try {
            return new JSONObject(getText());
        } catch (Exception e) {
            return null;
        }
    }

    public void setPayload(JSONObject payload) {
        // The bytes are freshly encoded here, so they are stored without a copy; a null payload
        // leaves an empty body.
        setBody(payload == null ? EMPTY : payload.toString().getBytes(StandardCharsets.UTF_8), false);
    }

    public void setRawPayload(byte[] payload, boolean copy) {
        setBody(payload, copy);
    }

    @Nullable
    public byte[] getExtHeader() {
        return extHeader;
    }

    public void setExtHeader(byte[] extHeader, boolean copy) {
        this.extHeader = extHeader == null ? null : (copy ? extHeader.clone() : extHeader);
    }

    public UInt32 getExtHeaderLength() {
        return UInt32.of(extHeader == null ? 0 : extHeader.length);
    }

    /** The extension header as JSON; null when absent or not JSON. */
    @Nullable
    public JSONObject getHeader() {
        // An empty array is treated as absent here, while getSessionId still returns empty text
        // for it.
        if (extHeader == null || extHeader.length == 0) {
            return null;
        }
        try {
            return new JSONObject(new String(extHeader, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    public void setHeader(JSONObject header) {
        // Stores the JSON text as UTF-8 bytes through setTag, so a null header removes the
        // extension header.
        setTag(header == null ? null : header.toString());
    }

    /**
     * Both setExtra and setJson only forward to setHeader.
     */
    public void setExtra(JSONObject extra) {
        setHeader(extra);
    }

    public void setJson(JSONObject json) {
        setHeader(json);
    }

    /** The extension header from its JSON text; null or empty text removes it. */
    public void setTag(String headerText) {
        if (headerText == null || headerText.isEmpty()) {
            extHeader = null;
        } else {
            extHeader = headerText.getBytes(StandardCharsets.UTF_8);
        }
    }

    /** The extension header text, which an ACK carries back. */
    @Nullable
    public String getSessionId() {
        // Decodes the same bytes that getHeader parses, but does no JSON check.
        return extHeader == null ? null : new String(extHeader, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        // The whole body is decoded as text, so large or binary bodies appear in the string as
        // they are.
        return "ConnMessage{flags=" + flags + ", version=" + version + ", option=" + option
                + ", cmd=" + cmd + ", sequence=" + sequence + ", session=" + session
                + ", serial=" + serial + ", code=" + code + ", body=" + getText()
                + ", header=" + getSessionId() + '}';
    }
}
