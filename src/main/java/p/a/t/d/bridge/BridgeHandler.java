/*
 * Contract for a named handler that carries out a call through a bridge. BridgeRegistry indexes
 * each handler by the value getName returns.
 */
package p.a.t.d.bridge;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

import p.a.t.d.bridge.registry.redirect.RedirectInfo;

public interface BridgeHandler {
    Response intercept(Interceptor.Chain chain, RedirectInfo redirectInfo) throws IOException;
    String getName();
}
