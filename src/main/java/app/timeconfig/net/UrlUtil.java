/*
 * Uses OkHttp's HttpUrl to append query parameters or read the host, returning null when a URL
 * cannot be parsed.
 */
package app.timeconfig.net;

import android.text.TextUtils;

import java.util.Map;

import okhttp3.HttpUrl;

public class UrlUtil {

    public static String appendParams(String baseUrl, Map<String, String> params) {
        HttpUrl url = HttpUrl.parse(baseUrl);
        if (url == null) {
            return null;
        }

        HttpUrl.Builder builder = url.newBuilder();
        for (String name : params.keySet()) {
            // Null or empty names are skipped, and params itself must be non-null;
            // addQueryParameter appends, so an existing parameter with the same name is kept.
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            builder.addQueryParameter(name, params.get(name));
        }
        return builder.build().toString();
    }

    public static String getHost(String baseUrl) {
        HttpUrl url = HttpUrl.parse(baseUrl);
        return (url == null) ? null : url.host();
    }
}
