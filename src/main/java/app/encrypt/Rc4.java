/*
 * Implements the RC4 stream cipher. initState runs key scheduling over a 256-entry permutation,
 * and crypt runs the output generator, XORing each keystream byte into the input. Each call starts
 * from a fresh schedule, so encryption and decryption are the same call with the same key.
 */
package app.encrypt;

public class Rc4 {
    public static byte[] crypt(byte[] input, byte[] key) {
        return crypt(input, 0, key);
    }

    /**
     * Throws IllegalArgumentException when offset leaves no input. The output is input.length -
     * offset bytes long.
     */
    static byte[] crypt(byte[] input, int offset, byte[] key) {
        if (input.length <= offset) {
            throw new IllegalArgumentException("input.length <= offset");
        }
        byte[] s = initState(key);
        byte[] output = new byte[input.length - offset];
        int i = 0, j = 0;
        for (int m = 0, len = output.length; m < len; m++) {
            // The & 0xff masks treat signed Java bytes as 0..255 and keep both indices inside the
            // 256-entry table.
            i = ++i & 0xff;
            j = ((s[i] & 0xff) + j) & 0xff;
            byte tmp = s[i];
            s[i] = s[j];
            s[j] = tmp;
            int k = ((s[i] & 0xff) + (s[j] & 0xff)) & 0xff;
            output[m] = (byte) (input[m] ^ s[k]);
        }
        return output;
    }

    /**
     * An empty key throws IllegalArgumentException. A key shorter than 256 bytes is repeated
     * cyclically through keyIndex.
     */
    private static byte[] initState(byte[] sKey) {
        if (sKey.length <= 0) {
            throw new IllegalArgumentException("key is empty");
        }

        byte[] s = new byte[256];
        for (int i = 0; i < 256; i++) {
            s[i] = (byte) i;
        }
        int keyIndex = 0;
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = ((sKey[keyIndex] & 0xff) + (s[i] & 0xff) + j) & 0xff;
            byte tmp = s[i];
            s[i] = s[j];
            s[j] = tmp;
            keyIndex = (keyIndex + 1) % sKey.length;
        }
        return s;
    }

}
