/*
 * Strategy that reads config values and URLs from ConfigStore and returns null whenever a lookup
 * throws.
 */
package p.a.t.d.bridge.registry.redirect;

import p.a.serviceinfo.ConfigStore;

/**
 * 默认策略，可供其他策略继承
 */
public class DefaultRedirectStrategy extends BaseRedirectStrategy {

    @Override
    public String getConfigValue(String key) {
        // Any Throwable is swallowed, so a failed lookup leaves matching to the host comparison
        // alone.
        try {
            return ConfigStore.getInstance().getValue(key);
        } catch (Throwable throwable) {

        }
        return null;
    }

    @Override
    public String getConfigName(String key) {
        try {
            return ConfigStore.getInstance().getUrl(key);
        } catch (Throwable throwable) {

        }
        return null;
    }
}
