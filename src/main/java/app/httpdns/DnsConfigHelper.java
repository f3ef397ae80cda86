/*
 * Connects the remote time configuration to the HTTP DNS layer. init registers a fetch callback
 * with TimeConfigManager, and initialises and enables the manager when it is not yet initialised.
 * Each successful response becomes an HttpDnsConfig, which is applied to the resolver switches and
 * leeway settings and, while the switch is on, handed to DnsCache to re-ping hosts. The class also
 * holds the OkHttpClient whose pool DnsStrategyHelper prunes, and the enabled flag that the
 * resolver and the strategy listener check.
 */
package app.httpdns;

import android.app.Application;

import okhttp3.OkHttpClient;

import app.timeconfig.TimeConfigManager;
import app.timeconfig.fetch.FetchListener;
import app.timeconfig.model.TimeConfig;

public class DnsConfigHelper {
    private static final DnsConfigHelper INSTANCE = new DnsConfigHelper();
    private volatile boolean enabled;
    private OkHttpClient client;
    private volatile boolean httpdnsSwitch;
    private final FetchListener callback;

    private DnsConfigHelper() {
        this.enabled = true;
        this.httpdnsSwitch = true;
        this.callback = createCallback();
    }

    private FetchListener createCallback() {
        return new FetchListener() {
            @Override
            public void onSuccess(TimeConfig response) {
                // Only a response with dm_error 0 is used. applyConfig runs before dispatchConfig
                // so that the new switch value decides whether the cache is refreshed.
                if (response.dm_error == 0) {
                    HttpDnsConfig dnsConfig = HttpDnsConfig.fromTimeConfig(response);
                    applyConfig(dnsConfig);
                    dispatchConfig(dnsConfig);
                }
            }
            @Override
            public void onFailure(int errorCode, String errorMessage, Throwable e) {

            }
        };
    }

    public static DnsConfigHelper getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return enabled;
    }

    private void applyConfig(HttpDnsConfig dnsConfig) {
        httpdnsSwitch = dnsConfig.httpdns_switch;
        HttpDnsResolver.setIpv6First(dnsConfig.httpdns_ipv6_first);
        // When parsing a leeway text throws NumberFormatException, the previous value stays in
        // IpSelectionAlgorithm; the other setting is still applied.
        try {
            IpSelectionAlgorithm.setIpv6Leeway(Long.parseLong(dnsConfig.httpdns_ipv6_leeway));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        try {
            IpSelectionAlgorithm.setIpv6LeewayPercent(Double.parseDouble(dnsConfig.httpdns_ipv6_leeway_percent));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public void init(Application app, OkHttpClient client, StringProvider appKeyProvider) {
        this.client = client;
        // The listener is added even when another part initialised the manager first, so the
        // httpdns settings are applied either way.
        TimeConfigManager.getInstance().addListener(callback);
        if (!TimeConfigManager.getInstance().isInitialized()) {
            //init
            TimeConfigManager.getInstance().init(app, appKeyProvider.get());
            //start
            TimeConfigManager.getInstance().setEnabled("DnsConfigHelper", true);
        }
    }

    private void dispatchConfig(HttpDnsConfig dnsConfig) {
        if (dnsConfig == null) {
            return;
        }
        if (httpdnsSwitch) {
            DnsCache.getInstance().update(dnsConfig);
        }
    }

    /**
     * Turns HTTP DNS use and the config fetching registered under the same key on or off together.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        TimeConfigManager.getInstance().setEnabled("DnsConfigHelper", enabled);
    }

    public OkHttpClient getClient() {
        return client;
    }

    boolean isHttpdnsSwitch() {
        return httpdnsSwitch;
    }
}
