/*
 * Turns key text into UTF-8 bytes and passes the data and key to Rc4.crypt.
 */
package base.crypto;

import java.nio.charset.StandardCharsets;

import app.encrypt.Rc4;

/**
 * The second layer of the string encryption: an RC4 stream over the bytes (the same transform
 * both ways), keyed by the given key text.
 */
public final class CryptoHelper {
    private CryptoHelper() {
    }

    /**
     * Both key methods give identical bytes, so text encrypted under a key text decrypts with the
     * same key text.
     */
    public static byte[] keyForEncrypt(String key) {
        return key.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] keyForDecrypt(String key) {
        return key.getBytes(StandardCharsets.UTF_8);
    }

    /** Null stays null. */
    public static byte[] transform(byte[] data, byte[] key) {
        return data == null ? null : Rc4.crypt(data, key);
    }
}
