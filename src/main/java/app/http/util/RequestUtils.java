package app.http.util;

import okhttp3.u;

public class RequestUtils {

    public static String buildUrlString(u httpUrl) {
        u.a httpUrlBuilder = httpUrl.i();
        for (String pathSegment : httpUrl.l()) {
            if (pathSegment != null) {
                httpUrlBuilder.f(pathSegment);
            }
        }
        return httpUrlBuilder.a().toString();
    }

}
