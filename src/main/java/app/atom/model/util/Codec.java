/*
 * A stateless helper with one static method. For example, "ab" encodes as "YWI=", and NO_WRAP
 * keeps long ids on one line with no trailing newline.
 */
package app.atom.model.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes an id for its alias parameter (evid, msid, meid, eicc, eaid): the UTF-8 bytes as
 * standard Base64 without line breaks. Null gives "".
 */
public class Codec {

    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
