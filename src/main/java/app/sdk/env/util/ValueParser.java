/*
 * Converts configuration text to plain Java values through Gson's JsonElement tree. canParse and
 * parse both read with readStrict, so they agree on what counts as JSON. parse then converts the
 * tree recursively.
 */
package app.sdk.env.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns JSON text from the configuration into plain values: an object becomes a HashMap, an
 * array an ArrayList, a number an Integer, Long or Double, true/false a Boolean. These are the
 * types the Flutter channel can carry, so no org.json types are used.
 */
public class ValueParser {
    private static final Gson GSON = new Gson();

    /**
     * True for strict JSON text holding an object, array, number or boolean. Plain text, a JSON
     * string, null and malformed JSON give false, so the caller keeps the text as it is.
     */
    public static boolean canParse(String text) {
        if (text == null) {
            return false;
        }
        try {
            JsonElement element = readStrict(text);
            // A quoted JSON string or the literal null counts as plain text, so only objects,
            // arrays, numbers and booleans pass.
            return !element.isJsonNull()
                    && !(element.isJsonPrimitive() && element.getAsJsonPrimitive().isString());
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * The value of the JSON text, or null when it is not JSON.
     */
    public static Object parse(String text) {
        try {
            // Any read failure, null text included, ends in the catch and gives null; a JSON
            // string gives its text, and JSON null gives null.
            return toValue(readStrict(text));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static JsonElement readStrict(String text) throws IOException {
        JsonReader reader = new JsonReader(new StringReader(text));
        // Strict mode rejects lenient syntax such as unquoted names, single quotes or comments, so
        // ordinary words are not mistaken for JSON.
        reader.setStrictness(com.google.gson.Strictness.STRICT);
        JsonElement element = GSON.getAdapter(JsonElement.class).read(reader);
        // Text such as "1 2" or "{} x" has more after the first value; this check makes such text
        // fail instead of parsing only its start.
        if (reader.peek() != JsonToken.END_DOCUMENT) {
            throw new IOException("trailing text after the JSON value");
        }
        return element;
    }

    private static Object toValue(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                // JSON null members stay in the map as keys mapped to null.
                map.put(entry.getKey(), toValue(entry.getValue()));
            }
            return map;
        }
        if (element.isJsonArray()) {
            ArrayList<Object> list = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) {
                list.add(toValue(item));
            }
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            return toNumber(primitive.getAsString());
        }
        return primitive.getAsString();
    }

    /**
     * Numbers written without a fraction or exponent become Integer when they fit, else Long; the
     * rest become Double.
     */
    private static Number toNumber(String text) {
        if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
            try {
                long whole = Long.parseLong(text);
                // The explicit Number casts stop the conditional from promoting the int back to
                // long, so "12" becomes Integer 12 while "3000000000" stays Long.
                return whole == (int) whole ? (Number) (int) whole : (Number) whole;
            } catch (NumberFormatException tooLarge) {
                // falls through to Double
            }
        }
        // Reached for fractions, exponents and integers beyond long; for example
        // "99999999999999999999" gives Double 1.0E20.
        return Double.parseDouble(text);
    }
}
