/*
 * Immutable holder for the key string that the handshake reply hands out.
 */
package app.sdk.comm.conn.common.crypto;

/**
 * The key the handshake reply hands out; bodies after the handshake are sealed with it.
 */
public class SessionKey {
    public final String key;

    public SessionKey(String key) {
        this.key = key;
    }
}
