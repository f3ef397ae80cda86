/*
 * Adds query parameters to a URL. It checks the URL with OkHttp's HttpUrl and percent-encodes each
 * value as UTF-8 before appending it.
 */
package com.ralmevia.sq_im_plugin.http;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import okhttp3.HttpUrl;

import app.log.Logger;

public class UrlHelper {

    /**
     * Returns null when url is empty or HttpUrl.parse gives null, and returns url unchanged when params is
     * empty. params must be non-null.
     */
    public static String appendQueryParams(String url, Map<String, String> params) {
        if (TextUtils.isEmpty(url)) return null;
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) return null;
        if (params.isEmpty()) return url;

        HttpUrl.Builder httpUrlBuilder = httpUrl.newBuilder();
        // Keys that are null or empty are skipped, and a null value is sent as an empty string.
        for (String key : params.keySet()) {
            if (TextUtils.isEmpty(key)) continue;

            String value = params.get(key);
            try {
                // The value is encoded here and then added as already encoded, so HttpUrl does not
                // encode it a second time. For example, the value "a b" becomes a+b. The key is
                // not passed through URLEncoder.
                String encodeValue = URLEncoder.encode(value == null ? "" : value, "UTF-8");
                httpUrlBuilder.addEncodedQueryParameter(key, encodeValue);
            } catch (UnsupportedEncodingException e) {
                String msg = String.format("Query参数某字段存在无法编码的问题, 已丢弃该参数: key=%s, value=%s, exception=%s",
                        key, value, e.getCause());
                Logger.error("UrlHelper", msg);
            }
        }
        // Returns HttpUrl's canonical form of the URL, which can differ in text from the url that
        // was passed in.
        return httpUrlBuilder.toString();
    }
}
