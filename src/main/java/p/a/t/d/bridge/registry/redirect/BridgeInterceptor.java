/*
 * OkHttp interceptor that sends a call through the handler for its first allowed bridge type, or
 * proceeds normally when the call has no allowed redirect.
 */
package p.a.t.d.bridge.registry.redirect;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import p.a.t.d.bridge.BridgeHandler;
import p.a.t.d.bridge.registry.BridgeRegistry;
import app.net.retry.RetryException;

public class BridgeInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        Call call = chain.call();
        RedirectInfo redirectInfo = RedirectManager.getInstance().getRedirectInfo(call);
        if (redirectInfo == null || !redirectInfo.allow) {
            return chain.proceed(request);
        }

        // Only the primary type is tried; the other entries of bridgeTypes are not used here.
        String bridgeType = redirectInfo.bridgeType;
        BridgeHandler handler = BridgeRegistry.getInstance().getHandler(bridgeType);
        if (handler != null) {
            return handler.intercept(chain, redirectInfo);
        } else {
            // 没有找到对应的处理器，禁用该bridgeType并抛出异常
            if (bridgeType != null) {
                // Disabling affects only calls whose info is computed later; this call's cached
                // info still names the type.
                RedirectManager.getInstance().disableRedirectType(bridgeType);
            }
            throw new RetryException(true, true, "can't find call bridge redirect plugin, so disable this redirect type: " + bridgeType);
        }
    }
}
