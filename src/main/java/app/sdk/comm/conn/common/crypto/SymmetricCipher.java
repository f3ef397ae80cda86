/*
 * Applies Rc4.crypt with the key's UTF-8 bytes; RC4 XORs a keystream into the data, so encrypt and
 * decrypt run the same code.
 */
package app.sdk.comm.conn.common.crypto;

import java.nio.charset.StandardCharsets;

import app.encrypt.Rc4;

/**
 * RC4 with a text key; the same call seals and opens.
 */
public final class SymmetricCipher {
    private SymmetricCipher() {
    }

    public static byte[] encrypt(byte[] data, String key) {
        return Rc4.crypt(data, key.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] decrypt(byte[] data, String key) {
        return Rc4.crypt(data, key.getBytes(StandardCharsets.UTF_8));
    }
}
