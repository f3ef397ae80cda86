/*
 * Tells the frame reader how long the next whole frame is. It uses absolute reads so the buffer's
 * position stays put, and it returns 0 while too few bytes have arrived to know.
 */
package app.protocol;

import java.nio.ByteBuffer;

import app.protocol.constants.EncryptFlags;
import sdk.comm.conn.base.common.codec.frame.LengthDecoder;

/**
 * Frame length of a ConnMessage: 20 header bytes and the body (length at offset 18), then, when
 * flags announce it, a u32 length and the extension header.
 */
public class ConnMessageOptions implements LengthDecoder {
    private static final int HEADER = 20;

    @Override
    public int decodeLength(ByteBuffer buffer) {
        int start = buffer.position();
        int available = buffer.limit() - start;
        if (available < HEADER) {
            return 0;
        }
        // Read as unsigned, 0 to 65535. Example: a body length of 100 gives 120 without the flag;
        // with the flag and an extension length of 8, it gives 120 + 4 + 8 = 132.
        int bodyLength = buffer.getShort(start + 18) & 0xffff;
        int length = HEADER + bodyLength;
        if (!EncryptFlags.hasExtHeader(buffer.get(start) & 0xff)) {
            return length;
        }
        if (available < length + 4) {
            return 0;
        }
        long extLength = buffer.getInt(start + length) & 0xffffffffL;
        return (int) (length + 4 + extLength);
    }
}
