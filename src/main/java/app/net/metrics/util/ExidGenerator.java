/*
 * Hashes the four values, joined with |, using MD5, so the same inputs always give the same
 * 32-character lowercase hex id.
 */
package app.net.metrics.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Makes the id that ties a request's metrics to the request: the MD5 hex of its path, app id, user
 * id and request time.
 */
public final class ExidGenerator {

    private ExidGenerator() {
    }

    public static String generate(String path, String appId, String uid, String reqTime) {
        // A null argument joins as the text null, so it still hashes instead of failing.
        String joined = path + "|" + appId + "|" + uid + "|" + reqTime;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(joined.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // b & 0xff turns a byte such as -1 into 255, printed ff, and %02x pads 10 to 0a,
                // so each byte gives exactly two characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
