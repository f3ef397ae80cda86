/*
 * Wraps Android's Base64 so that all tracker code encodes bytes in the same single-line way.
 */
package app.tracker.event;

import android.util.Base64;

/**
 * Turns bytes into text that can be hashed, stored in an event or sent in a URL: standard Base64
 * without line breaks.
 */
public class TrackEncoder {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
