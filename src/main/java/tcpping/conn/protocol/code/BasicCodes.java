/*
 * Holds the default basic-code byte, zero, that new messages start with.
 */
package tcpping.conn.protocol.code;

import tech.fenmeria.comm.conn.core.uint.UInt8;

public final class BasicCodes {

    public static final UInt8 DEFAULT_MARK = UInt8.of(0x00);

    static {
        UInt8.of(0x01);
    }

}
