/*
 * Computes the request signature. Package name, the optional Base64 body digest, the upper-cased
 * method, the timestamp and the query are appended in that order together with the literals. The
 * resulting string is authenticated with HMAC-SHA1 keyed by the app secret and returned
 * Base64-encoded.
 */
package app.sign;

import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class Signer {

    static String sign(String packageName, byte[] bodyBytes, String method, String clientTimestamp, String query, String appSecret) {
        // A missing field, other than the body, makes the signature empty, which SignInterceptor
        // treats as a reason to skip signing.
        if (TextUtils.isEmpty(packageName) || 
                TextUtils.isEmpty(method) || 
                TextUtils.isEmpty(clientTimestamp) || 
                TextUtils.isEmpty(query) || 
                TextUtils.isEmpty(appSecret)) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        builder.append(packageName);
        builder.append("");
        // An absent or empty body contributes no digest, so only the other fields are signed.
        if (bodyBytes != null && bodyBytes.length > 0) {
            builder.append(Base64.encodeToString(digest(bodyBytes), Base64.DEFAULT).replaceAll("", ""));
        }
        builder.append("");
        builder.append(method.toUpperCase());
        builder.append("");
        builder.append(clientTimestamp);
        builder.append("");
        builder.append(query);
        // getBytes without a charset uses the platform default for both the string and the secret,
        // so non-ASCII input depends on the device charset.
        String signature = hmacSha1(builder.toString().getBytes(), appSecret.getBytes());
        if (!TextUtils.isEmpty(signature)) {
            return signature.replaceAll("", "");
        }
        return signature;
    }

    private static byte[] digest(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("");
            digest.update(bytes);
            return digest.digest();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the digest cannot be computed, the raw body bytes are used in its place.
        return bytes;
    }

    private static String hmacSha1(byte[] input, byte[] key) {
        try {
            // An unavailable HmacSHA1 algorithm or a rejected key makes this return an empty
            // string.
            SecretKeySpec secretKey = new SecretKeySpec(key, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secretKey);
            byte[] rawHmac = mac.doFinal(input);
            // One line: the signature goes into a header, where OkHttp refuses a line break.
            return Base64.encodeToString(rawHmac, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return "";
    }
}
