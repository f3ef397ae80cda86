/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS7 padding, taking the key and IV
 * as hex strings. The public methods all go through the private crypt helper, which decodes the
 * hex, builds and initialises the Cipher, and returns null on any failure instead of throwing.
 */
package app.crypto;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * Maps one hex digit of either case to 0..15, e.g. 'c' gives 12; any other char throws, and
     * inside crypt that exception becomes a null result.
     */
    private static int parseHexDigit(char hexChar) {
        if ((hexChar >= '0') && (hexChar <= '9')) {
            return hexChar - '0';
        }
        if ((hexChar >= 'A') && (hexChar <= 'F')) {
            return hexChar - 'A' + 10;
        }
        if ((hexChar >= 'a') && (hexChar <= 'f')) {
            return hexChar - 'a' + 10;
        }
        throw new RuntimeException("invalid hex char '" + hexChar + "'");
    }

    public static String decryptToString(byte[] data, String hexKey, String hexIv) {
        data = decrypt(data, hexKey, hexIv);
        if (data != null) {
            // Decodes with the platform default charset, matching text.getBytes() in
            // encryptString.
            return new String(data);
        }
        return null;
    }

    public static byte[] encrypt(byte[] data, String hexKey, String hexIv) {
        return crypt(0, data, hexKey, hexIv);
    }

    public static byte[] encryptString(String text, String hexKey, String hexIv) {
        Object result = null;
        if (text != null) {
            result = encrypt(text.getBytes(), hexKey, hexIv);
        }
        return (byte[]) result;
    }

    public static byte[] decrypt(byte[] data, String hexKey, String hexIv) {
        return crypt(1, data, hexKey, hexIv);
    }

    // type 0 encrypts, type 1 decrypts; returns null on any failure
    private static byte[] crypt(int type, byte[] data, String hexKey, String hexIv) {
        byte[] keyBytes;
        byte[] ivBytes;
        try {
            keyBytes = hexToBytes(hexKey);
            ivBytes = hexToBytes(hexIv);
            Key key = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            if (0 == type) {
                // Modes 1 and 2 are the values of Cipher.ENCRYPT_MODE and Cipher.DECRYPT_MODE; any
                // other type leaves the cipher uninitialised, so doFinal throws and crypt returns
                // null.
                cipher.init(1, key, ivSpec);
            } else if (1 == type) {
                cipher.init(2, key, ivSpec);
            }
            return cipher.doFinal(data);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        int length = hex.length();
        // Two chars make one byte, e.g. "1f" gives (1 << 4) | 15 = 31; with an odd length such as
        // "abc", charAt(3) throws on the last pair.
        byte[] bytes = new byte[length / 2];
        for (int j = 0; j < length; j += 2) {
            bytes[(j / 2)] = ((byte) (parseHexDigit(hex.charAt(j)) << 4 | parseHexDigit(hex.charAt(j + 1))));
        }
        return bytes;
    }
}
