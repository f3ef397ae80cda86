/*
 * Rewrites a request so that its real path and query travel encrypted. buildQueryParam packs the
 * original path, uid, query, an expiry time and the body flag into a string, RC4-encrypts it with
 * a key hashed from eight random letters plus KEY_SALT, encodes it, and splices the letters in
 * under a random parameter name. buildPath replaces the path with decoy segments ending in the
 * uid. encode applies both and wraps the body when asked.
 */
package app.encrypt;

import android.text.TextUtils;

import java.util.List;
import java.util.Random;

import app.log.Logger;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

class UrlEncoder {

    Request encode(Request request, boolean encryptBody) {
        HttpUrl headers = request.url();
        RequestBody body = request.body();

        // The uid ends up both in the visible path and inside the encrypted query.
        String uid = getUid(headers);

        String newUrl = buildPath(headers, uid);

        String newQueryParam = buildQueryParam(headers, uid, encryptBody);
        // If either part could not be built, the original request is sent as it was.
        if (TextUtils.isEmpty(newQueryParam) || TextUtils.isEmpty(newUrl)) {
            return request;
        }

        if (encryptBody) {
            // A null body stays null, so wrapping never gives a bodiless request a body.
            body = wrapBody(body);
        }
        Request.Builder builder = request.newBuilder();
        HttpUrl.Builder headersBuilder = headers.newBuilder();
        // The old path and query are replaced entirely; scheme, host and port are kept from the
        // original URL.
        headersBuilder.encodedPath(newUrl);
        headersBuilder.encodedQuery(newQueryParam);
        builder.url(headersBuilder.build());
        builder.method(request.method(), body);
        return builder.build();
    }

    RequestBody wrapBody(RequestBody body) {
        if (body == null) {
            return null;
        }
        return new EncodedRequestBody(body);
    }

    private String getUid(HttpUrl headers) {
        // A missing, empty or literal "null" uid becomes "0".
        String uid = headers.queryParameter("uid");
        if (TextUtils.isEmpty(uid) || "null".equalsIgnoreCase(uid)) {
            uid = "0";
        }
        return uid;
    }

    String buildQueryParam(HttpUrl headers, String uid, boolean encryptBody) {
        final String template = "";
        // Of the sixteen letters, 0-7 become the key head that is placed in the output in the
        // clear. Letters 8-11 and 12-15 are embedded in the plaintext next to the other fields.
        String randomKey = CryptoUtils.randomLetters(16);
        String keyHead = randomKey.substring(0, 8);
        Logger.debug(Consts.ENC_LOG_TAG, "request url head = " + keyHead, new Object[0]);

        byte[] keyBytes = CryptoUtils.md5(keyHead + Consts.KEY_SALT);
        if (keyBytes == null) {
            Logger.error(Consts.ENC_LOG_TAG, "request url key md5 failed");
            return "";
        }

        // The expiry is the current Unix time in seconds plus 300, five minutes ahead. The last
        // field is "1" when the body is also encrypted.
        String str = String.format(template,
                headers.encodedPath(),
                uid,
                randomKey.substring(8, 12),
                System.currentTimeMillis() / 1000 + 300,
                randomKey.substring(12, 16),
                headers.encodedQuery(),
                encryptBody ? "1" : "0");

        byte[] rc4 = CryptoUtils.rc4(str, keyBytes);
        if (rc4 == null) {
            Logger.error(Consts.ENC_LOG_TAG, "request url data rc4 failed");
            return "";
        }

        String value = Crypto.newEncoder().encodeToString(rc4);
        if (TextUtils.isEmpty(value)) {
            Logger.error(Consts.ENC_LOG_TAG, "request url data base64 failed");
            return "";
        }
        // The parameter name is 1 to 5 random letters.
        String param = CryptoUtils.randomLetters(1, 5);
        // The key head goes after the first four encoded characters, followed by the literal 10.
        // Example: encoded ABCDEFGH with head qwertyui gives ABCDqwertyui10EFGH.
        value = value.substring(0, 4) + keyHead + "10" + value.substring(4);

        return param + "=" + value;
    }

    /**
     * Builds a decoy path of two segments plus the uid. With three or more original segments it
     * picks two at random. With one or two segments it keeps one random original segment and adds
     * 1 to 6 random letters. Otherwise it uses 3 to 7 and then 1 to 8 random letters.
     */
    String buildPath(HttpUrl headers, String uid) {
        StringBuilder builder = new StringBuilder("/");
        List<String> list = headers.encodedPathSegments();
        int size = list.size();
        if (size > 2) {
            Random random = new Random();
            int i = random.nextInt(size);
            int j = random.nextInt(size);
            // When both picks collide, the second moves to a neighbour. For segments a/b/c with i
            // = j = 2, j becomes 1, giving /c/b/uid.
            if (i == j) {
                if (j + 1 < size) {
                    ++j;
                } else {
                    --j;
                }
            }
            builder.append(list.get(i));
            builder.append('/');
            builder.append(list.get(j));
        } else if (size > 0) {
            Random random = new Random();
            int i = random.nextInt(size);
            builder.append(list.get(i));
            builder.append('/');
            builder.append(CryptoUtils.randomLetters(1, 6));
        } else {
            String rs = CryptoUtils.randomLetters(3, 7);
            builder.append(rs);
            builder.append('/');
            rs = CryptoUtils.randomLetters(1, 8);
            builder.append(rs);
        }
        builder.append("/").append(uid);
        return builder.toString();
    }
}
