/*
 * Appends query parameters to a URL by parsing it with OkHttp's HttpUrl and rebuilding it. Each
 * value is form-encoded as UTF-8 by URLEncoder and then added as already encoded, so the builder
 * keeps it as is. A null value becomes empty and an empty key is skipped. For example, the value
 * "x y" is added as "x+y".
 */
package app.net.response;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import app.log.Logger;
import okhttp3.HttpUrl;

/**
 * url工具类
 */
public class UrlHelper {

    /**
     * 追加query参数
     * @param url               输入的url
     * @param queryParams       参数列表
     * @return                  追加参数后的url
     */
    public static String appendQueryParams(String url, Map<String, String> queryParams) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return null;
        }

        // An empty map returns the caller's own string, not the HttpUrl-normalised form; an empty
        // or unparseable URL has already returned null.
        if (queryParams.isEmpty()) {
            return url;
        }

        HttpUrl.Builder builder = httpUrl.newBuilder();
        for (String key : queryParams.keySet()) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }

            String value = queryParams.get(key);
            try {
                builder.addEncodedQueryParameter(key, URLEncoder.encode(value == null ? "" : value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Logger.warn("NvwaUrlHelper",
                        String.format("Query参数某字段存在无法编码的问题, "
                                        + "已丢弃该参数: key=%s, value=%s, exception=%s",
                                key, value, e.getCause()), new Object[0]);
            }
        }

        return builder.toString();
    }
}
