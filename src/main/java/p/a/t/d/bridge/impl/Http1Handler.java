/*
 * Bridge handler that passes the request on through the chain unchanged and does not use the
 * redirect info.
 */
package p.a.t.d.bridge.impl;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import p.a.t.d.bridge.BridgeHandler;
import p.a.t.d.bridge.registry.redirect.RedirectInfo;

public class Http1Handler implements BridgeHandler {

    @Override
    public Response intercept(Interceptor.Chain chain, RedirectInfo redirectInfo) throws IOException {
        Request request = chain.request();
        return chain.proceed(request);
    }

    @Override
    public String getName() {
        // BridgeRegistry keys handlers by this value, so a redirect info whose primary bridge type
        // is h1 resolves to this class.
        return "h1";
    }
}
