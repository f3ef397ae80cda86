/*
 * Cleans configured URL text by trimming leading and trailing whitespace only.
 */
package app.sdk.env.util;

/**
 * Normalizes configured URLs.
 */
public class UrlUtils {

    /**
     * Strips surrounding whitespace. Null stays null and an empty value stays empty.
     */
    public static String format(String url) {
        return url == null ? null : url.trim();
    }
}
