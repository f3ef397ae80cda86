/*
 * Removes every query parameter from an OkHttp URL and returns the rest as a string, keeping
 * scheme, host, path and fragment.
 */
package app.http.util;

import okhttp3.HttpUrl;

public class RequestUtils {

    public static String buildUrlString(HttpUrl httpUrl) {
        HttpUrl.Builder httpUrlBuilder = httpUrl.newBuilder();
        for (String pathSegment : httpUrl.queryParameterNames()) {
            if (pathSegment != null) {
                httpUrlBuilder.removeAllQueryParameters(pathSegment);
            }
        }
        return httpUrlBuilder.build().toString();
    }

}
