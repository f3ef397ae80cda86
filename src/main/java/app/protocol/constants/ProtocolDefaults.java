/*
 * Holds the frame's protocol version as one shared UInt16 constant.
 */
package app.protocol.constants;

import tech.fenmeria.comm.conn.core.uint.UInt16;

/** Protocol version of the frame (the ping twin's version 3). */
public final class ProtocolDefaults {
    public static final UInt16 DEFAULT = UInt16.of(3);

    private ProtocolDefaults() {
    }
}
