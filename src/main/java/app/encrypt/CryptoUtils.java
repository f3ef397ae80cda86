/*
 * Small helpers for the encrypt package: random lowercase strings for key heads and decoy path
 * segments, a byte-to-number conversion for chunk length prefixes, a digest helper (md5) that
 * turns a head plus salt into a key, and thin wrappers around Rc4. The digest and string-encoding
 * helpers log failures under the package tag and return null rather than throwing.
 */
package app.encrypt;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Random;

import app.log.Logger;

class CryptoUtils {

    private static final char[] LETTERS = new char[]{
            'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm',
            'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'};

    /**
     * Picks a length uniformly in [min, max] inclusive. For example, min 1 and max 5 adds
     * nextInt(5), a value from 0 to 4, giving a length of 1 to 5. Invalid bounds (min not
     * positive, or min above max) yield an empty string.
     */
    static String randomLetters(int min, int max) {
        if (min > 0 && min <= max) {
            Random random = new Random();
            if (min != max) {
                min += random.nextInt(max - min + 1);
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < min; i++) {
                int j = random.nextInt(LETTERS.length);
                sb.append(LETTERS[j]);
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * Fixed-length variant. A non-positive length gives an empty string.
     */
    static String randomLetters(int length) {
        if (length <= 0) {
            return "";
        } else {
            Random random = new Random();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < length; i++) {
                int j = random.nextInt(LETTERS.length);
                sb.append(LETTERS[j]);
            }
            return sb.toString();
        }
    }

    /**
     * Reads a 64-bit value when at least eight bytes are given, otherwise a 32-bit int from the
     * first four bytes, widened to long. Big-endian 00 00 01 00 gives 256, and a first byte of
     * 0x80 or more gives a negative number, which readChunk treats as end of data. Fewer than four
     * bytes make ByteBuffer throw BufferUnderflowException.
     */
    static long bytesToLong(byte[] bytes, boolean isBigEndian) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(isBigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        return (long) (bytes.length >= 8 ? buffer.getLong() : buffer.getInt());
    }

    /**
     * Hashes the UTF-8 bytes of the string. Returns null if encoding fails, or whatever the byte
     * overload returns.
     */
    static byte[] md5(String str) {
        try {
            return md5(str.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            Logger.error(Consts.ENC_LOG_TAG, "md5 failed: " + e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the digest of the whole buffer, or null if creating the MessageDigest or hashing
     * throws. UrlEncoder.buildQueryParam checks for that null.
     */
    static byte[] md5(byte[] buffer) {
        byte[] bytes = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("");
            digest.update(buffer);
            bytes = digest.digest();
        } catch (Exception e) {
            Logger.error(Consts.ENC_LOG_TAG, "md5 failed: " + e);
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Encrypts the UTF-8 bytes of text. RC4 is symmetric, so the same call also decrypts. Returns
     * null on encoding failure.
     */
    static byte[] rc4(String text, byte[] key) {
        try {
            return Rc4.crypt(text.getBytes("utf-8"), key);
        } catch (UnsupportedEncodingException e) {
            Logger.error(Consts.ENC_LOG_TAG, "rc4 failed: " + e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rc4 throws IllegalArgumentException when offset is not below data.length, so an empty array
     * fails here.
     */
    static byte[] rc4(byte[] data, int offset, byte[] key) {
        return Rc4.crypt(data, offset, key);
    }
}
