/*
 * Holds one volatile session key and hands out encrypt and decrypt functions that read it on every
 * call, so functions created before setSessionKey start using the key once it is set.
 */
package app.helper;

import java.util.function.Function;

import app.sdk.comm.conn.common.crypto.SessionKey;
import app.sdk.comm.conn.common.crypto.SymmetricCipher;

/**
 * A channel's session-key cipher. Before the handshake has set a key, bodies pass unchanged.
 */
public class ConnHelper {
    private volatile SessionKey sessionKey;

    public void setSessionKey(SessionKey sessionKey) {
        this.sessionKey = sessionKey;
    }

    public Function<byte[], byte[]> encryptor() {
        return bytes -> {
            // Reading the field once into a local keeps one call on a single key even if it
            // changes meanwhile.
            SessionKey key = sessionKey;
            return key == null ? bytes : SymmetricCipher.encrypt(bytes, key.key);
        };
    }

    public Function<byte[], byte[]> decryptor() {
        return bytes -> {
            SessionKey key = sessionKey;
            return key == null ? bytes : SymmetricCipher.decrypt(bytes, key.key);
        };
    }
}
