/*
 * Adds URL-encoded query parameters to a base URL with OkHttp, returning null when the base URL is
 * empty or does not parse.
 */
package app.radar.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import okhttp3.HttpUrl;
import app.log.Logger;

public class RadarUrlHelper {
  public static String appendQuery(
      String baseUrl, Map<String, String> params) {
    if (TextUtils.isEmpty(baseUrl)) {
      return null;
    }
    HttpUrl httpUrl = HttpUrl.parse(baseUrl);
    if (httpUrl == null) {
      return null;
    }
    // With no parameters, the input string is returned as given rather than as OkHttp's
    // reformatted URL.
    if (params.isEmpty()) {
      return baseUrl;
    }
    HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
    for (String key : params.keySet()) {
      if (TextUtils.isEmpty(key)) {
        continue;
      }
      String value = params.get(key);
      try {
        // URLEncoder encodes the value form-style, so a space becomes +, and a null value is sent
        // as empty.
        urlBuilder.addEncodedQueryParameter(key, URLEncoder.encode(value == null ? "" : value, "UTF-8"));
      } catch (UnsupportedEncodingException unsupportedEncodingException) {
        Logger.error(
            "RadarUrlHelper",
            String.format(
                "Query参数某字段存在无法编码的问题, 已丢弃该参数: key=%s, value=%s, exception=%s",
                key, value, unsupportedEncodingException.getCause()));
      }
    }
    return urlBuilder.toString();
  }
}
