/*
 * Renders objects for logs as SimpleName{json}; safeToString falls back to plain toString, or
 * "null", if JSON conversion throws.
 */
package im.chat.util;

public class ObjectFormatter {
    public static String safeToString(Object obj) {
        try {
            return toDebugString(obj);
        } catch (Throwable ignored) {
            return obj == null ? "null" : obj.toString();
        }
    }

    public static String toDebugString(Object obj) {
        if (obj == null) {
            return "null";
        }
        Class cls = obj.getClass();
        String json = JsonUtil.toJson(obj);
        return cls.getSimpleName() + "{" + json + "}";
    }
}
