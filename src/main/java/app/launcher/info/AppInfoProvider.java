/*
 * Supplies the tracker with app and device fields, reading most of them from the AtomSdk app
 * config on each call so later config changes show up. getExtras merges an optional map supplier
 * with the current locale language and country. The user id comes from a supplier, with null
 * turned into an empty string. A group of fields defers to the TrackerFieldsKt defaults, and the
 * rest are fixed: no HTTP client, debug off and priority 10.
 */
package app.launcher.info;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;

import app.atom.model.AtomSdk;
import p.a.d.a.suppliers.Supplier;
import p.a.serviceinfo.ConfigStore;
import app.tracker.AppInfo;
import app.tracker.TrackerFieldsKt;

class AppInfoProvider implements AppInfo {
    /**
     * Never reassigned in this class, so getFallbackId returns the empty string.
     */
    private String fallbackId = "";

    // Read on each call, as the long link's uid supplier does, so a later setUidSid shows up.
    private Supplier<String> idSupplier = () -> AtomSdk.getAppEnv().getConfig().getUserInfo().getUid();
    /**
     * Left null by this class, so getExtras starts from an empty map unless the field is set.
     */
    private Supplier<ConcurrentHashMap<String, String>> extrasSupplier = null;

    @Override
    public String getPlatformId() {
        return AtomSdk.getAppEnv().getConfig().getPlatformId();
    }

    @Override
    public String getCountryCode() {
        return AtomSdk.getAppEnv().getConfig().getCountryCode();
    }

    @Override
    public String getOsVersion() {
        return AtomSdk.getAppEnv().getConfig().getOsVersion();
    }

    @Override
    public String getChannel() {
        return AtomSdk.getAppEnv().getConfig().getChannel();
    }

    @Override
    public String getDeviceId() {
        return AtomSdk.getAppEnv().getConfig().getDeviceId();
    }

    @Override
    public HashMap<String, String> getExtras() {
        Map<String, String> original = null;
        if (null != extrasSupplier) {
            original = extrasSupplier.get();
        }

        final HashMap<String, String> extras;
        if (null == original) {
            extras = new HashMap<>();
        } else {
            // The supplier's map is copied, so the keys put below never change it; a supplier
            // returning {"a":"1"} yields a, lca_lang and lca_coun.
            extras = new HashMap<>(original);
        }

        // Written after the copy, so these two keys override any same-named entries from the
        // supplier.
        extras.put("lca_lang", AtomSdk.getAppEnv().getConfig().getLanguageCode());
        extras.put("lca_coun", AtomSdk.getAppEnv().getConfig().getLocaleCountryCode());

        return extras;
    }

    @Override
    public String getClientLogUploadUrl() {
        return ConfigStore.getInstance().getUrl("CLIENT_LOG_UPLOAD");
    }

    @Override
    public OkHttpClient getHttpClient() {
        return null;
    }

    @Override
    public boolean isDebug() {
        return false;
    }

    @Override
    public String getUserId() {
        if (null == idSupplier) {
            return "";
        }
        final String userId = idSupplier.get();
        // A null uid from config becomes "", so callers never receive null from here.
        return userId != null ? userId : "";
    }

    @Override
    public String getTrackerLocale() {
        return AtomSdk.getAppEnv().getConfig().getLocaleTag();
    }

    @Override
    public String getCountry() {
        return AtomSdk.getAppEnv().getConfig().getCountry();
    }

    @Override
    public String getLanguage() {
        return AtomSdk.getAppEnv().getConfig().getLanguage();
    }

    @Override
    public String getFallbackId() {
        return fallbackId;
    }

    @Override
    public String getProductId() {
        return AtomSdk.getAppEnv().getConfig().getProductId();
    }

    @Override
    public String getSessionId() {
        return AtomSdk.getAppEnv().getConfig().getSessionId();
    }

    // The fields below delegate to the tracker's default implementations in TrackerFieldsKt

    @Override
    public String getSourceInfo() {
        return TrackerFieldsKt.getSourceInfo(this);
    }

    @Override
    public String getEaid() {
        return TrackerFieldsKt.getEaid(this);
    }

    @Override
    public String getEiccId() {
        return TrackerFieldsKt.getEiccId(this);
    }

    @Override
    public String getMsid() {
        return TrackerFieldsKt.getMsid(this);
    }

    @Override
    public long getMaxCacheSize() {
        return TrackerFieldsKt.getMaxCacheSize(this);
    }

    @Override
    public String getAfid() {
        return TrackerFieldsKt.getAfid(this);
    }

    @Override
    public String getLogid() {
        return TrackerFieldsKt.getLogid(this);
    }

    @Override
    public String getEvid() {
        return TrackerFieldsKt.getEvid(this);
    }

    @Override
    public int getPriority() {
        return 10;
    }
}
