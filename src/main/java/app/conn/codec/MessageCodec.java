/*
 * Converts a ConnMessage to and from its wire bytes. encode writes the fixed header fields, the
 * body length, the body and, when flagged, a length-prefixed extension header. decodeBuffer reads
 * the same fields in the same order into a new message, so any change to one order must be
 * mirrored in the other.
 */
package app.conn.codec;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

import app.protocol.constants.EncryptFlags;
import app.conn.message.ConnMessage;

import tech.fenmeria.comm.conn.core.uint.UInt16;
import tech.fenmeria.comm.conn.core.uint.UInt32;
import tech.fenmeria.comm.conn.core.uint.UInt8;

public class MessageCodec {

    @NonNull
    public static byte[] encode(@NonNull ConnMessage cm) throws RuntimeException {
        // The buffer is sized from getTotalLength. If that is smaller than the bytes written, a
        // put throws BufferOverflowException, and array() returns the whole backing array,
        // including any unwritten tail.
        ByteBuffer buffer = ByteBuffer.allocate(cm.getTotalLength());
        cm.flags.write(buffer);
        cm.version.write(buffer);
        cm.option.write(buffer);
        cm.cmd.write(buffer);
        cm.sequence.write(buffer);
        cm.session.write(buffer);
        cm.serial.write(buffer);
        cm.code.write(buffer);
        cm.getBodyLength().write(buffer);
        buffer.put(cm.getBody());

        // the extension header is only written when the flags announce it
        byte[] extHeader = cm.getExtHeader();
        if (EncryptFlags.hasExtHeader(cm.flags.getValue()) && extHeader != null) {
            cm.getExtHeaderLength().write(buffer);
            buffer.put(extHeader);
        }
        return buffer.array();
    }

    @NonNull
    public static ConnMessage decodeBytes(@NonNull byte[] bytes) throws RuntimeException {
        return decodeBuffer(ByteBuffer.wrap(bytes));
    }

    @NonNull
    public static ConnMessage decodeBuffer(@NonNull ByteBuffer buffer) throws RuntimeException {
        ConnMessage cm = new ConnMessage();
        cm.flags = UInt8.read(buffer);
        cm.version = UInt16.read(buffer);
        cm.option = UInt8.read(buffer);
        cm.cmd = UInt16.read(buffer);
        cm.sequence = UInt16.read(buffer);
        cm.session = UInt32.read(buffer);
        cm.serial = UInt32.read(buffer);
        cm.code = UInt16.read(buffer);
        UInt16 bodySize = UInt16.read(buffer);
        byte[] body = new byte[bodySize.getValue()];
        buffer.get(body);
        cm.setBody(body, true);

        // Unlike encode, this reads the extension header whenever the flag is set, with no null
        // check. Too few remaining bytes make get throw BufferUnderflowException.
        if (EncryptFlags.hasExtHeader(cm.flags.getValue())) {
            UInt32 extHeaderSize = UInt32.read(buffer);
            byte[] extHeader = new byte[extHeaderSize.value];
            buffer.get(extHeader);
            cm.setExtHeader(extHeader, true);
        }
        return cm;
    }
}
