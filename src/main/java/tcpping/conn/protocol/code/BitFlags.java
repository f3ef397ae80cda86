/*
 * Holds the message mark byte and tests whether a flags value has bit 7 (0x80) set.
 */
package tcpping.conn.protocol.code;

import tech.fenmeria.comm.conn.core.uint.UInt8;

public class BitFlags {

    /**
     * 0x89, 最高位为 1
     */
    public static final UInt8 MARK;

    static {
        UInt8.of(0b1001);
        MARK = UInt8.of(137);
    }

    /**
     * The byte is sign-extended, but bit 7 stays in place, so (byte) 0x89 gives true.
     */
    public static boolean hasHighBit(byte flags) {
        return (flags & 0x80) == 0x80;
    }

    public static boolean hasHighBit(int flags) {
        return (flags & 0x80) == 0x80;
    }
}
