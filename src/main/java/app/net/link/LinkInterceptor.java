/*
 * Decides per call whether the request skips encryption, using the RedirectInfo that
 * RedirectManager keeps for that call.
 */
package app.net.link;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

import app.encrypt.EncryptInterceptor;
import p.a.t.d.bridge.registry.redirect.RedirectInfo;
import p.a.t.d.bridge.registry.redirect.RedirectManager;

/**
 * 功能：Link支持
 */
public class LinkInterceptor implements Interceptor {

    private final EncryptInterceptor delegate;

    public LinkInterceptor(EncryptInterceptor delegate) {
        this.delegate = delegate;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        RedirectManager redirectManager = RedirectManager.getInstance();
        RedirectInfo info = redirectManager.getRedirectInfo(chain.call());
        // All three conditions must hold. A call with no RedirectInfo, or whose current bridge
        // type is anything other than "link", goes through encryption.
        if (info != null && info.allow && "link".equals(info.bridgeType)) {
            // Link 请求的请求头已由 RetryInterceptor 改写，直接放行
            return chain.proceed(chain.request());
        }
        // The delegate proceeds down the chain itself, so this interceptor adds no step of its own
        // on that path.
        return delegate.intercept(chain);
    }
}
