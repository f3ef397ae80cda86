/*
 * Wraps the session key and seals or opens a body with SymmetricCipher under it. The key is fixed
 * at construction, so a new key needs a new object.
 */
package app.tcpping.conn.core.util.crypto;

import app.sdk.comm.conn.common.crypto.SymmetricCipher;

/**
 * The session key the handshake hands out; once set, every body is sealed with it both ways.
 */
public class ChannelInfo {
    public final String sessionKey;

    public ChannelInfo(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public byte[] encrypt(byte[] body) {
        return SymmetricCipher.encrypt(body, sessionKey);
    }

    public byte[] decrypt(byte[] body) {
        return SymmetricCipher.decrypt(body, sessionKey);
    }
}
