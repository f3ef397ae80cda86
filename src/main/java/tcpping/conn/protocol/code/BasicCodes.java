package tcpping.conn.protocol.code;

import tech.fenmeria.tcpping.conn.codec.uint.UInt8;

/**
 * DEFAULT_MARK is the starting value of PingProtocol.basic.
 */
public final class BasicCodes {

    public static final UInt8 DEFAULT_MARK = UInt8.valueOf(0x00);

    static {
        UInt8.valueOf(0x01);
    }

}
