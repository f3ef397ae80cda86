/*
 * Holds one RSA public key entry and parses it from a small JSON object.
 */
package app.sdk.comm.conn.common.crypto;

import org.json.JSONObject;

/**
 * The server's RSA public key: its id (the handshake's key byte) and the Base64 X.509 key.
 */
public class RsaKey {
    public final int id;
    public final String key;

    public RsaKey(int id, String key) {
        this.id = id;
        this.key = key;
    }

    /** From {"id":N,"key":"..."}. */
    public static RsaKey parse(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            return new RsaKey(obj.getInt("id"), obj.getString("key"));
        } catch (Exception e) {
            // Bad JSON, a missing field and a wrong type all surface as one
            // IllegalArgumentException that carries the input text.
            throw new IllegalArgumentException("bad rsa key: " + json, e);
        }
    }
}
