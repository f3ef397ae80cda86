/*
 * Reads the JVM's http proxy properties afresh on each call, so a changed setting shows on the
 * next one.
 */
package app.net.metrics.util;

import android.text.TextUtils;

/**
 * The system's HTTP proxy setting.
 */
public final class SystemProxyResolver {

    private SystemProxyResolver() {
    }

    /**
     * "host:port" from http.proxyHost and http.proxyPort, or "" when no proxy host is set.
     */
    public static String resolve() {
        String host = System.getProperty("http.proxyHost");
        if (TextUtils.isEmpty(host)) {
            return "";
        }
        // A host with no port property gives a trailing colon, as in host:.
        return host + ":" + System.getProperty("http.proxyPort", "");
    }
}
