/*
 * Converts a JSON value to a Boolean leniently: JSON booleans pass through, numbers are true when
 * their int value is above zero, and strings are true only when they equal "true" ignoring case;
 * objects, arrays and anything else give false.
 */
package app.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

public class BooleanDeserializer implements JsonDeserializer<Boolean> {

    @Override
    public Boolean deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        if (!json.isJsonPrimitive()) {
            return false;
        }

        final JsonPrimitive priv = json.getAsJsonPrimitive();

        if (priv.isBoolean()) {
            return priv.getAsBoolean();
        } else if (priv.isNumber()) {
            // getAsInt truncates, so 0.5 becomes 0 and gives false, and negative numbers are false
            // too.
            return priv.getAsInt() > 0;
        } else if (priv.isString()) {
            return "true".equalsIgnoreCase(priv.getAsString());
        }

        return false;
    }
}
