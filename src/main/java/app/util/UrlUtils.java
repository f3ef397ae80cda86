/*
 * Appends query parameters to URL strings. The deprecated appendQueryParams builds the text by
 * hand: it picks '&' or '?' as separator, skips null keys or values, and URL-encodes only values.
 * addQueryParams parses the URL with OkHttp's HttpUrl, returns null for an empty or unparsable
 * URL, and adds each non-empty key with its encoded value.
 */
package app.util;

import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;

public class UrlUtils {

	@Deprecated
	@SafeVarargs
	public static String appendQueryParams(String url, Map<String, String>... queryParams) {
		if (TextUtils.isEmpty(url)) {
			throw new IllegalAccessError("URL为空");
		}
		Uri uri = Uri.parse(url);
		StringBuilder sb = new StringBuilder();
		final int lastIndex = url.length() - 1;
		Set<String> names = uri.getQueryParameterNames();
		if (names.size() != 0) {
			sb.append(url).append("&");
		} else if (url.charAt(lastIndex) != '?') {
			sb.append(url).append("?");
		} else {
			sb.append(url);
		}

		if (queryParams != null) {
			for (Map<String, String> map : queryParams) {
				if (map == null || map.size() <= 0) {
					continue;
				}

				for (Map.Entry<String, String> entry : map.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					if (value != null && key != null) {
						try {
							// Puts '&' before each pair except directly after a trailing '?'.
							if (sb.lastIndexOf("?") != sb.length() - 1) {
								sb.append("&");
							}
							// Only the value is encoded; the key goes in as given.
							sb.append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							TrackerLog.logWarn(String.format("Query参数某字段存在无法编码的问题, 已丢弃该参数: key=%s, value=%s, exception=%s", key, value, e.getCause()));
						}
					}
				}
			}
		}

		return sb.toString();
	}

	public static String addQueryParams(String url, Map<String, String> queryParams) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		HttpUrl httpUrl = HttpUrl.parse(url);
		if (httpUrl == null) {
			return null;
		}
		// queryParams must not be null; an empty map returns the input string itself, not
		// HttpUrl's normalized form.
		if (queryParams.isEmpty()) {
			return url;
		}
		HttpUrl.Builder builder = httpUrl.newBuilder();
		for (String key: queryParams.keySet()) {
			if (TextUtils.isEmpty(key)) {
				continue;
			}
			String value = queryParams.get(key);
			try {
				// A null value becomes empty. The value is encoded here and added as already
				// encoded, so HttpUrl does not encode it again; for example "a b" becomes "a+b".
				builder.addEncodedQueryParameter(key, URLEncoder.encode(value != null ? value : "", "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				TrackerLog.logWarn(String.format("Query参数某字段存在无法编码的问题, 已丢弃该参数: key=%s, value=%s, exception=%s", key, value, e.getCause()));
			}
		}
		return builder.toString();
	}
}
