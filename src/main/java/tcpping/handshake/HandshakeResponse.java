/*
 * Parses the decrypted handshake reply as a JSON object and keeps its key field. Malformed text or
 * a missing key surfaces as a RuntimeException wrapping the JSONException.
 */
package tcpping.handshake;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 握手响应数据
 */
class HandshakeResponse {

    /**
     * The handler turns this into the channel's ChannelInfo.
     */
    final String key;

    private HandshakeResponse(String key) {
        this.key = key;
    }

    static HandshakeResponse parse(String text) {
        try {
            JSONObject json = new JSONObject(text);
            String key = json.getString("key");
            return new HandshakeResponse(key);
        } catch (JSONException e) {
            throw new RuntimeException("impossible", e);
        }
    }

    @Override
    public String toString() {
        return "Response{" +
                "key='" + key + '\'' +
                '}';
    }

}
