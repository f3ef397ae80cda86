/*
 * Holds one shared UInt8 constant, 0, with no logic.
 */
package app.protocol.constants;

import tech.fenmeria.comm.conn.core.uint.UInt8;

/** Default option byte of an uplink. */
public final class MsgSettings {
    public static final UInt8 DEFAULT = UInt8.of(0);

    private MsgSettings() {
    }
}
