/*
 * Result codes carried in a message's rescode field. CODE_0 and CODE_0_ALT hold the same value, 0.
 * TcpPingUtils.isSuccess compares rescode against CODE_0_ALT through equals.
 */
package tcpping.conn.protocol.code;

import tech.fenmeria.comm.conn.core.uint.UInt16;

public final class ResCodes {

    public static final UInt16 CODE_0 = UInt16.of(0);

    public static final UInt16 CODE_0_ALT = UInt16.of(0);

    public static final UInt16 CODE_113 = UInt16.of(113);

    public static final UInt16 CODE_114 = UInt16.of(114);

    public static final UInt16 CODE_115 = UInt16.of(115);

    public static final UInt16 CODE_116 = UInt16.of(116);

    public static final UInt16 CODE_117 = UInt16.of(117);

}
