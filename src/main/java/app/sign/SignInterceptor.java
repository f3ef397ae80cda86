/*
 * OkHttp interceptor that signs GET and POST requests. It adds a sign_from=android parameter,
 * signs package name, body digest, method, timestamp and query with HMAC-SHA1 keyed by the app
 * secret, and sends the result in an Authorization header together with the timestamp. When a
 * signing input is missing or a step fails, the request is sent unsigned rather than failing.
 */
package app.sign;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

import app.log.Logger;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class SignInterceptor implements Interceptor {

    private final SignConfig config;

    public SignInterceptor(Context context) {
        this(new SignConfig(context));
    }

    private SignInterceptor(SignConfig config) {
        this.config = config;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        try {
            // If signing runs out of memory, the catch below logs it and the original request is
            // sent unsigned.
            return chain.proceed(signRequest(request));
        } catch (OutOfMemoryError oom) {
            Logger.warn("IKSecureSignInterceptor", String.format("签名过程出现OutOfMemoryError, 取消本次签名, request=%s, error=%s", request, oom), new Object[0]);
        }
        return chain.proceed(request);
    }

    private Request signRequest(Request request) {
        // The method comparison is case-insensitive, and other methods pass through unsigned.
        String method = request.method().toUpperCase();
        if (!("GET".equals(method) || "POST".equals(method))) {
            return request;
        }
        
        final String pkn = config.getPackageName();
        final String appKey = config.getAppKey();
        final String appSecret = config.getAppSecret();
        if (TextUtils.isEmpty(pkn) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            return request;
        }
        // A sign_from parameter already present with another value is kept, and the check below
        // then leaves the request unsigned.
        HttpUrl headers = RequestUtils.addParam(request.url(), "sign_from", "android");
        
        if (!RequestUtils.hasParam(headers, "sign_from", "android")) {
            return request;
        }
        final String clientTimestamp = String.valueOf(System.currentTimeMillis());
        // The query is taken after sign_from has been added, so that parameter is part of the
        // signed string. It also means the query Signer requires is never empty.
        final String query = RequestUtils.getQuery2(headers.toString());


        byte[] bodyBytes;
        try {
            // An IOException or OutOfMemoryError while reading the body leaves the request
            // unsigned.
            bodyBytes = RequestUtils.readBody(request);
        } catch (IOException | OutOfMemoryError e) {
            Logger.warn("IKSecureSignInterceptor", String.format("获取bodyBytes时出现IOException, 取消本次签名, request=%s, e=%s", request, e), new Object[0]);
            return request;
        }
        
        // Signer returns an empty string on missing input or HMAC failure, which also sends the
        // request unsigned.
        String signature = Signer.sign(pkn, bodyBytes, method, clientTimestamp, query, appSecret);
        
        if (TextUtils.isEmpty(signature)) {
            return request;
        }

        Request.Builder builder = request.newBuilder();
        // The URL with sign_from replaces the original, so the server receives the same query that
        // was signed.
        builder.url(headers);
        builder.header("Authorization", "ExampleV1 " + appKey + ":" + signature);
        // This header carries the same millisecond value that went into the signature.
        builder.header("Client-TimeStamp", clientTimestamp);
        return builder.build();
    }
}
