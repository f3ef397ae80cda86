package tcpping.conn.protocol.code;

import tech.fenmeria.tcpping.conn.codec.uint.UInt16;

/**
 * VERSION_3 is the default for new PingProtocol instances.
 */
public final class Versions {

    public static final UInt16 VERSION_3 = UInt16.valueOf(3);

    public static final UInt16 VERSION_2 = UInt16.valueOf(2);

}
