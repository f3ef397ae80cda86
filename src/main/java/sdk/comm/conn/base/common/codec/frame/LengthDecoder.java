package sdk.comm.conn.base.common.codec.frame;

import java.nio.ByteBuffer;

/**
 * Cuts frames from a byte stream.
 */
public interface LengthDecoder {
    /**
     * The length of the frame that starts at the buffer's position; 0 while its header is not
     * complete.
     */
    int decodeLength(ByteBuffer buffer);
}
