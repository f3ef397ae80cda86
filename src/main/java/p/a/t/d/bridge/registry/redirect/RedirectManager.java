/*
 * Computes and caches, for each OkHttp call, which bridge types that call may be routed through.
 * getRedirectInfo asks the active strategy, moves any single preferred type to the front, and
 * drops disabled and blocked types. It then applies extra checks for link and keeps only the types
 * BridgeRegistry has a handler for. Results, negative ones included, stay cached by the call's
 * hash code until evict removes them. disableRedirectType adds to the disabled set that later
 * computations filter against.
 */
package p.a.t.d.bridge.registry.redirect;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import app.sdk.foreground.ForegroundTracker;
import app.log.Logger;
import p.a.t.d.bridge.registry.BridgeRegistry;
import app.base.network.util.AppContextProvider;
import sdk.core.net.util.ContextUtils;

public final class RedirectManager {
    private static final RedirectManager INSTANCE = new RedirectManager();

    /**
     * Used whenever no other strategy is set.
     */
    private final RedirectStrategy defaultStrategy = new DefaultRedirectStrategy();
    private RedirectStrategy strategy;
    private boolean enabled = true;
    /**
     * Keyed by Call.hashCode rather than by the call itself, so two calls with equal hash codes
     * share one entry.
     */
    private final Map<Integer, RedirectInfo> redirectCache = new ConcurrentHashMap<>();
    private final Set<String> disabledTypes = new CopyOnWriteArraySet<>();
    private final Set<String> blockedTypes = new CopyOnWriteArraySet<>();

    private RedirectManager() {}

    public static RedirectManager getInstance() {
        return INSTANCE;
    }

    public RedirectInfo getRedirectInfo(Call call) {
        if (!enabled) {
            return null;
        }

        int hashCode = call.hashCode();
        // A cached entry is returned as is, even if the disabled set has changed since it was
        // computed.
        if (redirectCache.containsKey(hashCode)) {
            return redirectCache.get(hashCode);
        }

        RedirectInfo redirectInfo;
        RedirectStrategy strategy = getStrategy();
        Request request = call.request();
        // A disallowed request is cached as a negative decision, so the strategy is not asked
        // again for this call.
        if (!strategy.allowRedirect(request)) {
            redirectInfo = new RedirectInfo(false, (String) null);
            redirectCache.put(hashCode, redirectInfo);
            return redirectInfo;
        }

        // 获取目标bridgeTypes
        List<String> bridgeTypes = filterBridgeTypes(strategy.getBridgeType(request), strategy.getBridgeTypes(request), request);
        // Filtering can empty the list, for example a strategy result of [link] for a PUT request,
        // which also produces a not-allowed entry.
        if (bridgeTypes == null || bridgeTypes.isEmpty()) {
            redirectInfo = new RedirectInfo(false, (String) null);
        } else {
            redirectInfo = new RedirectInfo(true, bridgeTypes);
        }
        redirectCache.put(hashCode, redirectInfo);
        return redirectInfo;
    }

    public void evict(Call call) {
        redirectCache.remove(call.hashCode());
    }

    /**
     * Builds a new ordered list without modifying the strategy's list. It returns null only when
     * both the single type and the list are empty.
     */
    private List<String> filterBridgeTypes(String bridgeType, List<String> bridgeTypes, Request request) {
        // 复制一份，避免修改传入的列表
        if (bridgeTypes != null) {
            bridgeTypes = new ArrayList<>(bridgeTypes);
        }
        // For example, bridgeType h3 with the list [link, h3] becomes [h3, link], and with an
        // empty list it becomes [h3].
        if (bridgeTypes == null || bridgeTypes.size() <= 0) {
            if (bridgeType != null) {
                bridgeTypes = new ArrayList<>();
                bridgeTypes.add(bridgeType);
            }
        } else if (bridgeType != null && !bridgeType.equals(bridgeTypes.get(0))) {
            // 将bridgeType放在首位
            bridgeTypes.remove(bridgeType);
            List<String> newBridgeTypes = new ArrayList<>();
            newBridgeTypes.add(bridgeType);
            newBridgeTypes.addAll(bridgeTypes);
            bridgeTypes = newBridgeTypes;
        }

        if (bridgeTypes == null) {
            return null;
        }

        // 过滤被禁用的bridgeType
        for (String disabledType : disabledTypes) {
            if (disabledType == null) {
                continue;
            }
            // remove drops only the first occurrence, so a type the strategy listed twice keeps
            // one copy.
            bridgeTypes.remove(disabledType);
        }
        for (String blockedType : blockedTypes) {
            if (blockedType == null) {
                continue;
            }
            bridgeTypes.remove(blockedType);
        }
        // link类型需要额外校验请求方法、运行状态和内容类型
        if (bridgeTypes.contains("link")) {
            Context context = AppContextProvider.getContext();
            RequestBody body = request.body();
            String method = request.method();
            // A request with no body, or with no content type, passes the content-type check
            // below.
            MediaType contentType = body != null && body.contentType() != null ? body.contentType() : null;
            // 仅支持GET/POST请求
            if (!"GET".equalsIgnoreCase(method) && !"POST".equalsIgnoreCase(method)) {
                bridgeTypes.remove("link");
            } else if (ForegroundTracker.getInstance().isForeground() || (context != null && !ContextUtils.isSupported(context))) {
                bridgeTypes.remove("link");
            } else if (contentType != null && !contentType.toString().contains("application/json") && !contentType.toString().contains("text/")) {
                // 仅支持content-type为application/json和text/*
                bridgeTypes.remove("link");
            }
        }

        // Keeps the order, skips nulls, and drops any type without a registered handler; this
        // lookup can also trigger BridgeRegistry's first provider load.
        List<String> newBridgeTypes = new ArrayList<>();
        for (String item : bridgeTypes) {
            if (item == null) {
                continue;
            }
            if (BridgeRegistry.getInstance().getHandler(item) != null) {
                newBridgeTypes.add(item);
            }
        }
        return newBridgeTypes;
    }


    /**
     * Disabled types stay in the set for the life of this process-wide instance.
     */
    public void disableRedirectType(String bridgeType) {
        Logger.debug("RedirectStrategyManager", "disableRedirectType == " + bridgeType);
        disabledTypes.add(bridgeType);
    }

    private RedirectStrategy getStrategy() {
        return strategy != null ? strategy : defaultStrategy;
    }
}
