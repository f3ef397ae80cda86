/*
 * Decides from the TimeConfig access strategy which bridge types a request may use. getBridgeTypes
 * first asks for the config to be loaded if it is not. It then walks the configured mode list in
 * order and keeps each mode whose h3 or link section is enabled and matches the request. A section
 * matches either through a config value looked up with the full URL or through the exact host.
 * allowRedirect is only a non-empty check on that list, and subclasses supply the two config
 * lookups.
 */
package p.a.t.d.bridge.registry.redirect;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

import app.base.network.util.AppContextProvider;
import app.timeconfig.TimeConfigManager;
import app.timeconfig.model.TimeConfig;
import app.timeconfig.model.TimeConfig.AccessStrategy;
import app.timeconfig.model.TimeConfig.AccessStrategy.AccessInfo;

public abstract class BaseRedirectStrategy implements RedirectStrategy {

    /**
     * Default of no single preferred type, so RedirectManager uses the getBridgeTypes order
     * unchanged.
     */
    @Override
    public String getBridgeType(Request request) {
        return null;
    }

    @Override
    public boolean allowRedirect(Request request) {
        // Runs the full config walk, and RedirectManager calls getBridgeTypes again afterwards, so
        // the list is computed twice for each uncached call.
        List<String> bridgeTypes = getBridgeTypes(request);
        if (bridgeTypes != null && bridgeTypes.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * @param request 请求
     * @return bridge类型列表
     */
    @Override
    public List<String> getBridgeTypes(Request request) {
        // 确保配置已加载（如果配置已加载则不会重复加载）
        refreshConfig();

        // A missing level of config or an empty mode list returns null rather than an empty list;
        // every caller shown treats the two cases the same.
        TimeConfig config = TimeConfigManager.getInstance().getConfig();
        if (config == null) {
            return null;
        }

        AccessStrategy accessStrategy = config.service_access_strategy;
        if (accessStrategy == null) {
            return null;
        }

        if (accessStrategy.mode == null || accessStrategy.mode.size() <= 0) {
            return null;
        }

        AccessInfo accessInfo = accessStrategy.info;
        if (accessInfo == null) {
            return null;
        }

        AccessInfo.H3Config h3 = accessInfo.h3;
        AccessInfo.LinkConfig link = accessInfo.link;
        List<String> result = new ArrayList<>();
        // The result follows the configured mode order, for example modes [link, h3] with both
        // sections matching give [link, h3]. Modes are compared ignoring case but are added with
        // their configured spelling, and a mode named neither h3 nor link is never added.
        for (String mode : accessStrategy.mode) {
            if (matchH3(request, h3, mode)) {
                result.add(mode);
            } else if (matchLink(request, link, mode)) {
                result.add(mode);
            }
        }
        return result;
    }

    /**
     * Matches only when the mode is link, ignoring case, and the link section is enabled. A key
     * match on the URL's config value wins; otherwise the host must equal one of the listed hosts
     * exactly.
     */
    private boolean matchLink(Request request, AccessInfo.LinkConfig link, String mode) {
        if ("link".equalsIgnoreCase(mode)
                && link != null
                && link.enable) {
            // The config value is looked up with the full URL string. Hosts are compared with the
            // value of url().host().
            String configValue = getConfigValue(request.url().toString());
            if (!TextUtils.isEmpty(configValue) && matchesAny(configValue, link.keys)) {
                return true;
            }
            return matchesAny(request.url().host(), link.hosts);
        } else {
            return false;
        }
    }

    /**
     * Applies the same rule as matchLink, but to the h3 section.
     */
    private boolean matchH3(Request request, AccessInfo.H3Config h3, String mode) {
        if ("h3".equalsIgnoreCase(mode) && h3 != null && h3.enable) {
            String configValue = getConfigValue(request.url().toString());
            if (!TextUtils.isEmpty(configValue) && matchesAny(configValue, h3.keys)) {
                return true;
            }
            return matchesAny(request.url().host(), h3.hosts);
        } else {
            return false;
        }
    }

    /**
     * Uses exact, case-sensitive equality against each entry; a null or empty value, or a null
     * list, never matches.
     */
    private boolean matchesAny(String configValue, List<String> keys) {
        if (TextUtils.isEmpty(configValue)) {
            return false;
        }
        if (keys == null) {
            return false;
        }
        for (String key : keys) {
            if (configValue.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the configured value for a full URL string; a null or empty result means only the
     * host comparison can match.
     */
    public abstract String getConfigValue(String key);

    /**
     * Returns a config URL for a name; here it is used only to find the address TimeConfig is
     * refreshed from.
     */
    public abstract String getConfigName(String key);

    /**
     * Requests a refresh only while TimeConfig reports it is not loaded. With no app context or no
     * refresh URL it returns without doing anything, and getBridgeTypes works with whatever config
     * is present.
     */
    private void refreshConfig() {
        if(!TimeConfigManager.getInstance().isConfigLoaded()) {
            Context context = AppContextProvider.getContext();
            if(context == null) {
                return;
            }
            String configUrl = getConfigName("CONNECT_CONFIG_REFRESH");
            if (TextUtils.isEmpty(configUrl)) {
                return;
            }
            TimeConfigManager.getInstance().refresh(context, configUrl);
        }
    }
}
