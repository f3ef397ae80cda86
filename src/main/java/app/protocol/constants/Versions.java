/*
 * A single shared UInt8 constant of 0, and nothing else.
 */
package app.protocol.constants;

import tech.fenmeria.comm.conn.core.uint.UInt8;

/** Option byte written by the subscribe packet. */
public final class Versions {
    public static final UInt8 CURRENT = UInt8.of(0);

    private Versions() {
    }
}
