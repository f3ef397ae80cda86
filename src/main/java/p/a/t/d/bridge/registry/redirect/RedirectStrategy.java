package p.a.t.d.bridge.registry.redirect;

import java.util.List;

import okhttp3.Request;

/**
 * Decides for each request whether to redirect and which bridge types to try, in order.
 */
public interface RedirectStrategy {
    boolean allowRedirect(Request request);

    /**
     * 获取单个bridge类型
     * @param request 请求
     * @return bridge类型
     */
    String getBridgeType(Request request);

    /**
     * 获取多个bridge类型
     * @param request 请求
     * @return bridge类型列表
     */
    List<String> getBridgeTypes(Request request);
}
