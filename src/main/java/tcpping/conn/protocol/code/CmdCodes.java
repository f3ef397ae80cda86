package tcpping.conn.protocol.code;

import tech.fenmeria.comm.conn.core.uint.UInt16;

/**
 * Command codes kept as UInt16 because some, like 45058, exceed the signed 16-bit range.
 */
public final class CmdCodes {

    /**
     * Every value here fits in 16 bits, below 65536.
     */
    public static final UInt16 CODE_16384 = UInt16.of(16384);

    public static final UInt16 CODE_16387 = UInt16.of(16387);

    public static final UInt16 CODE_16388 = UInt16.of(16388);

    public static final UInt16 CODE_16403 = UInt16.of(16403);

    public static final UInt16 CODE_16386 = UInt16.of(16386);

    public static final UInt16 CODE_20483 = UInt16.of(20483);

    public static final UInt16 CODE_20484 = UInt16.of(20484);

    public static final UInt16 CODE_21 = UInt16.of(21);

    public static final UInt16 CODE_19460 = UInt16.of(19460);

    public static final UInt16 CODE_16416 = UInt16.of(16416);

    public static final UInt16 CODE_45058 = UInt16.of(45058);

    public static final UInt16 CODE_16389 = UInt16.of(16389);

    public static final UInt16 CODE_16401 = UInt16.of(16401);

    public static final UInt16 CODE_16402 = UInt16.of(16402);


    /**
     * The TCP ping request, answered with the same cmd and seq. Its value was not in the sources;
     * this one is unused by the other commands here.
     */
    public static final UInt16 PING = UInt16.of(16390);
}
