/*
 * OkHttp interceptor that, once enabled globally, rewrites matching requests into an encrypted
 * form and decrypts their responses. A request qualifies when its host or path matches
 * RequestMatcher or its host is whitelisted, and also its app id and key parameters match the SDK
 * configuration. UrlEncoder then replaces the path and query, wrapping the body too when
 * shouldEncryptBody allows, and ResponseDecoder wraps the reply body. The switch, whitelist and
 * helpers are static, so all instances share them.
 */
package app.encrypt;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import app.log.Logger;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class EncryptInterceptor implements Interceptor {

    static final String ENC_LOG_TAG = Consts.ENC_LOG_TAG;
    static final String KEY_SALT = Consts.KEY_SALT;

    /**
     * Off by default. Until setGlobalEnable(true) is called, every request passes through
     * untouched.
     */
    private static final AtomicBoolean GLOBAL_ENABLED = new AtomicBoolean(false);
    private static final UrlEncoder urlEncoder = new UrlEncoder();
    private static final ResponseDecoder responseDecoder = new ResponseDecoder();
    /**
     * Thread-safe set of host names, compared against HttpUrl.host(), that qualify even when
     * RequestMatcher.checkHost does not match.
     */
    private static final CopyOnWriteArraySet<String> encryptedUrls = new CopyOnWriteArraySet<>();

    public EncryptInterceptor() {
    }

    public static void setGlobalEnable(boolean enable) {
        // compareAndSet succeeds only when the value actually changes, so the debug line is logged
        // on transitions only.
        if (GLOBAL_ENABLED.compareAndSet(!enable, enable)) {
            Logger.debug(ENC_LOG_TAG, "setGlobalEnable: " + enable, new Object[0]);
        }
    }

    private boolean shouldEncryptBody(Chain chain) {
        try {
            Request request = chain.request();
            String method = request.method();
            RequestBody body = request.body();
            // PUT requests keep a plain body, though their URL may still be rewritten.
            if ("put".equalsIgnoreCase(method)) {
                return false;
            }
            HttpUrl headers = request.url();
            if (!RequestMatcher.checkToken(headers)) {
                return false;
            }
            boolean path2 = RequestMatcher.checkPath2(headers);
            boolean path1 = RequestMatcher.checkPath1(headers);
            // Bodies of requests matching either special path stay plain. So do missing, empty and
            // unknown-length bodies, where contentLength returns -1.
            if (path1 || path2 || body == null || body.contentLength() <= 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            // Any failure, such as contentLength throwing, leaves the body plain.
            return false;
        }
    }

    private boolean shouldEncryptUrl(Chain chain) {
        try {
            Request request = chain.request();
            HttpUrl headers = request.url();
            String url = headers.host();
            boolean host = RequestMatcher.checkHost(headers);
            boolean path1 = RequestMatcher.checkPath1(headers);
            boolean path2 = RequestMatcher.checkPath2(headers);
            boolean whitelisted = encryptedUrls.contains(url);
            if (!host && !path1 && !path2 && !whitelisted) {
                return false;
            }
            // A host, path or whitelist match is not enough on its own: the app id and key
            // parameters must also match the configuration.
            return RequestMatcher.checkToken(headers);
        } catch (Exception e) {
            // On any exception the request is treated as not qualifying.
            return false;
        }
    }

    private boolean shouldEncrypt(Chain chain) {
        return GLOBAL_ENABLED.get() && shouldEncryptUrl(chain);
    }

    public static void addWhitelist(String url) {
        encryptedUrls.add(url);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Requests that do not qualify are forwarded unchanged, and their responses are not
        // decoded.
        if (!shouldEncrypt(chain)) {
            return chain.proceed(request);
        }
        // Body encryption is decided from the original request, before the URL is rewritten.
        boolean encryptBody = shouldEncryptBody(chain);
        request = encryptRequest(request, encryptBody);
        Logger.debug(ENC_LOG_TAG, String.format("encodeUrl(bodyEncode=%s) %s ===>> %s",
                encryptBody, chain.request().url().toString(), request.url().toString()),
                new Object[0]);
        Response response = chain.proceed(request);
        // The response of every qualifying request goes through the decoder, whether or not its
        // body was encrypted.
        response = decryptResponse(response);
        return response;
    }

    private Request encryptRequest(Request request, boolean encryptBody) {
        return urlEncoder.encode(request, encryptBody);
    }

    private Response decryptResponse(Response response) throws IOException {
        return responseDecoder.decodeResponse(response);
    }
}
