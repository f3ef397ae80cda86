/*
 * Holds the option byte's two values as shared UInt8 constants, with no logic.
 */
package app.protocol.constants;

import tech.fenmeria.comm.conn.core.uint.UInt8;

/** Option byte values. */
public final class ConnFlags {
    public static final UInt8 NONE = UInt8.of(0);
    /** On a push that needs an ACK, and on the ACK itself. */
    public static final UInt8 ACK = UInt8.of(1);

    private ConnFlags() {
    }
}
