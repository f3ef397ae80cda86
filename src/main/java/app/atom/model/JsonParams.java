/*
 * Wraps a JSONObject of string pairs and serializes it as a URL-encoded query string. put ignores
 * null keys or values, swallows JSONException, and returns this so calls can be chained.
 */
package app.atom.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParams {

    JSONObject json = new JSONObject();

    public JsonParams put(String key, String value) {
        if (key != null && value != null) {
            try {
                json.put(key, value);
            } catch (JSONException ignored) {
            }
        }
        return this;
    }

    /**
     * Values are URL-encoded as UTF-8 but keys are not. Pairs follow json.keys() order and are
     * joined by '&'. Key ua with value "a b" gives "ua=a+b".
     */
    public String toEncodedString() {
        final Iterator<String> keys = json.keys();
        StringBuilder stringBuilder = new StringBuilder();

        while (keys.hasNext()) {
            final String key = keys.next();
            final String value = json.optString(key);
            if (value == null) {
                continue;
            }

            if (stringBuilder.length() > 0) {
                stringBuilder.append("&");
            }

            stringBuilder.append(key).append("=");
            try {
                stringBuilder.append(URLEncoder.encode(value, "utf-8"));
            } catch (UnsupportedEncodingException ignored) {
            }
        }
        return stringBuilder.toString();
    }

    @Override
    public String toString() {
        return this.toEncodedString();
    }

    public JSONObject getJson() {
        return json;
    }

}
