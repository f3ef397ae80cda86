/*
 * Predicates over a request URL that EncryptInterceptor combines to decide what to encrypt. There
 * is a check that the app id and app key query parameters equal the values in AtomSdk's
 * configuration, a host match, and two host-prefix-plus-exact-path matches. All comparisons
 * against the Consts values are case-sensitive.
 */
package app.encrypt;

import android.text.TextUtils;

import app.atom.model.AtomSdk;

import okhttp3.HttpUrl;

class RequestMatcher {

    /**
     * Both parameters must be present, non-empty and equal to the configured values, which are
     * read from AtomSdk on every call.
     */
    static boolean checkToken(HttpUrl headers) {
        String appId = headers.queryParameter(Consts.PARAM_APP_ID);
        String pkn = headers.queryParameter(Consts.PARAM_APP_KEY);

        String APPID = AtomSdk.env().config().appId();
        String PKN = AtomSdk.env().config().appKey();

        if (appId == null || appId.isEmpty() || !appId.equals(APPID)) {
            return false;
        }
        if (pkn == null || pkn.isEmpty() || !pkn.equals(PKN)) {
            return false;
        }
        return true;
    }

    static boolean checkHost(HttpUrl headers) {
        String url = headers.host();
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // A host matches if it contains URL_PART anywhere or equals one of the three full host
        // names.
        if (url.contains(Consts.URL_PART) ||
                url.equals(Consts.URL_1) ||
                url.equals(Consts.URL_2) ||
                url.equals(Consts.URL_3)) {
            return true;
        }
        return false;
    }

    /**
     * True only when the host starts with either prefix and the encoded path equals PATH1_VALUE
     * exactly, so a trailing slash makes it a different path.
     */
    static boolean checkPath1(HttpUrl headers) {
        String url = headers.host();
        String signed = headers.encodedPath();
        if (TextUtils.isEmpty(url) ||
                TextUtils.isEmpty(signed) ||
                !(url.startsWith(Consts.PATH_PREFIX_2) || url.startsWith(Consts.PATH_PREFIX_1)) ||
                TextUtils.isEmpty(signed) ||
                !signed.equals(Consts.PATH1_VALUE)) {
            return false;
        }
        return true;
    }

    /**
     * Same pattern, with one host prefix and two accepted paths.
     */
    static boolean checkPath2(HttpUrl headers) {
        String url = headers.host();
        String signed = headers.encodedPath();
        if (TextUtils.isEmpty(url) ||
                TextUtils.isEmpty(signed) ||
                !url.startsWith(Consts.PATH_PREFIX_3) ||
                TextUtils.isEmpty(signed) ||
                !(signed.equals(Consts.PATH2_VALUE_1) || signed.equals(Consts.PATH2_VALUE_2))) {
            return false;
        }
        return true;
    }
}
