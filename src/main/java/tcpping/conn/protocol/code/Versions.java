/*
 * Protocol version numbers. New messages default to VERSION_3.
 */
package tcpping.conn.protocol.code;

import tech.fenmeria.comm.conn.core.uint.UInt16;

public final class Versions {

    public static final UInt16 VERSION_3 = UInt16.of(3);

    public static final UInt16 VERSION_2 = UInt16.of(2);

}
