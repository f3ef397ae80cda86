/*
 * Result codes as shared UInt16 constants. OK and DEFAULT are the very object SUCCESS is, so the
 * three names can be used in place of one another.
 */
package app.protocol.constants;

import tech.fenmeria.comm.conn.core.uint.UInt16;

/**
 * Frame result codes: 0 is success; 113-116 are the ping twin's server codes.
 */
public final class ResCodes {
    public static final UInt16 SUCCESS = UInt16.of(0);
    public static final UInt16 OK = SUCCESS;
    public static final UInt16 DEFAULT = SUCCESS;
    public static final UInt16 RSA_KEY_EXPIRED = UInt16.of(113);
    public static final UInt16 SERVER_REBOOT = UInt16.of(114);
    public static final UInt16 RC4_EXPIRED = UInt16.of(115);
    public static final UInt16 RELOGIN = UInt16.of(116);

    private ResCodes() {
    }
}
