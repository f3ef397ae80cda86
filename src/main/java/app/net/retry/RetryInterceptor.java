/*
 * Re-sends a request for as long as downstream interceptors throw a retryable RetryException. Each
 * attempt rebuilds link headers from the original request using the call's current RedirectInfo.
 * When a retry asks for a link reset, that RedirectInfo moves to its next bridge type, disabling
 * link once none remain. The call's redirect entry is evicted on a response and on every exception
 * except a retryable one, and the loop ends only in those cases.
 */
package app.net.retry;

import android.text.TextUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import app.atom.model.AtomModel;
import app.atom.model.AtomSdk;
import app.log.Logger;
import p.a.t.d.bridge.registry.redirect.RedirectInfo;
import p.a.t.d.bridge.registry.redirect.RedirectManager;

/**
 * 功能：
 * 判断是否需要重试，如果不需要，则直接传给下面的拦截器继续处理，否则进行重试处理
 */
@SuppressWarnings("all")
public class RetryInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Call call = chain.call();
        Request request = chain.request();

        // Fetched once and mutated in place by resetLinkState, so later attempts and
        // LinkInterceptor see the advanced state.
        RedirectInfo info = RedirectManager.getInstance().getRedirectInfo(call);
        while (true) {
            // Built from the untouched original each time, so headers from earlier attempts do not
            // accumulate.
            Request newRequest = withLinkHeaders(request, info);
            try {
                Response response = chain.proceed(newRequest);
                RedirectManager.getInstance().evict(call);
                return response;
            } catch (RetryException retryException) {
                if (retryException.retryable) {
                    Logger.log("CallPreprocessAndRetry", "retry network request, because " + retryException);
                    // Without a RedirectInfo, or without resetLink, the next attempt is sent with
                    // the same link state.
                    if (info != null && retryException.resetLink) {
                        resetLinkState(info);
                    }
                } else {
                    // 回收资源
                    RedirectManager.getInstance().evict(call);
                    throw retryException;
                }
            } catch (Throwable throwable) {
                // 回收资源
                RedirectManager.getInstance().evict(call);
                // This branch handles only non-RetryException failures, because the clause above
                // catches RetryException first.
                throw throwable;
            }
        }
    }

    /**
     * Drops the bridge type just tried and makes the next one current. For example, ["link", "x"]
     * becomes ["x"] with bridgeType "x" and allow unchanged, so the next attempt skips the link
     * path. ["link"] becomes empty, clearing both fields and setting allow to false. A null or
     * empty list disables link directly.
     */
    private void resetLinkState(RedirectInfo info) {
        List<String> linkTypes = info.bridgeTypes;
        if (linkTypes == null || linkTypes.size() <= 0) {
            info.allow = false;
            info.bridgeType = null;
            info.bridgeTypes = null;
            return;
        }
        linkTypes.remove(0);
        if (linkTypes.size() > 0) {
            info.bridgeType = linkTypes.get(0);
        } else {
            info.bridgeTypes = null;
            info.bridgeType = null;
            info.allow = false;
        }
    }

    /**
     * Link 请求时，请求头中含有某个别名，就以该别名的键为名写入 AtomModel 中对应的值
     */
    private Request withLinkHeaders(Request originRequest, RedirectInfo info) {
        // This is the same test LinkInterceptor uses, so headers are rewritten exactly when
        // encryption is skipped.
        if (info != null && info.allow && "link".equals(info.bridgeType)) {
            Set<String> names = originRequest.headers().names();
            AtomModel atomModel = AtomSdk.getAppEnv().getAtomModel();
            Map<String, String> catKeys = atomModel.getAliases();
            Map<String, String> chKeys = atomModel.toMap();
            Headers.Builder headersBuilder = originRequest.headers().newBuilder();
            // Each alias entry maps a header name to write (the key) to the alias to look for (the
            // value). For example, {"uid": "X-U"} with an X-U header present and toMap giving
            // uid=42 sets header uid to 42. set replaces any existing values, and the alias header
            // itself stays.
            for (Map.Entry<String, String> entry : catKeys.entrySet()) {
                String subPath = entry.getKey();
                String key = entry.getValue();
                if (names.contains(key)) {
                    // An empty key would make a nameless header, so such entries are skipped.
                    if (!TextUtils.isEmpty(subPath)) {
                        String value = chKeys.get(subPath);
                        if (value == null) {
                            value = "";
                        }
                        headersBuilder.set(subPath, value);
                    }
                }
            }
            Headers headers = headersBuilder.build();
            Request.Builder builder = originRequest.newBuilder();
            builder.headers(headers);
            return builder.build();
        }
        return originRequest;
    }
}
