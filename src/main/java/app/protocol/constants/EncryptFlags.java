/*
 * Values for the frame's first byte, plus the one test readers apply to it.
 */
package app.protocol.constants;

import tech.fenmeria.comm.conn.core.uint.UInt8;

/**
 * The frame's first byte. Bit 0x80 announces the extension header (the ping twin's 0x89).
 */
public final class EncryptFlags {
    public static final UInt8 DEFAULT = UInt8.of(0x89);
    /** Extension header, body not sealed. */
    public static final UInt8 NONE = UInt8.of(0x80);

    public static boolean hasExtHeader(int flags) {
        // Only the top bit counts, so 0x89 and 0x80 pass and 0x09 does not.
        return (flags & 0x80) == 0x80;
    }

    private EncryptFlags() {
    }
}
