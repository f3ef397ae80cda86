/*
 * Parses the decrypted handshake reply as JSON and keeps its key string. Malformed JSON or a
 * missing key becomes a RuntimeException, which Handshake reports as a failed handshake.
 */
package app.conn.handshake;

import org.json.JSONException;
import org.json.JSONObject;

class HandshakeResponse {

    final String key;

    private HandshakeResponse(String key) {
        this.key = key;
    }

    static HandshakeResponse parse(String raw) {
        final String key;
        try {
            JSONObject jsonObject = new JSONObject(raw);
            key = jsonObject.getString("key");
            return new HandshakeResponse(key);
        } catch (JSONException e) {
            throw new RuntimeException("impossible", e);
        }
    }

    @Override
    public String toString() {
        return "Response{" + "key='" + key + '\'' + '}';
    }
}
