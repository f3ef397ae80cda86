/*
 * Keeps the active dial-radar configuration and refreshes it from a server. init picks built-in
 * presets by whether ApiUrlValidator accepts the URL source, then lets a config cached in
 * SharedPreferences override them. startAutoRefresh then triggers fetchConfig every ten minutes
 * and on each app env change. fetchConfig sends a conditional GET carrying the stored ETag, and
 * applyResponse sorts the reply into new, unchanged or failed, persists fresh JSON and ETag, and
 * reports the outcome through the callback. Call order matters: init before startAutoRefresh, and
 * setCallback before init to hear the cached config.
 */
package app.radar.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;

import app.atom.model.AtomSdk;
import app.json.JsonUtils;
import app.log.Logger;
import app.network.NetworkManager;
import p.a.t.callback.ProgressResponseCallback;
import app.net.model.RequestConfig;
import app.radar.callback.RadarConfigCallback;
import app.radar.model.RadarConfigModel;
import app.radar.model.RadarConfigResponse;
import app.radar.config.preset.DomesticRadarConfig;
import app.radar.config.preset.OverseasRadarConfig;
import app.radar.config.preset.QaRadarConfig;
import app.radar.config2.OrderedRequestDispatcher;
import app.radar.config2.RadarConfigNormalizer;
import app.radar.url.BaseUrlProvider;
import app.radar.validate.ApiUrlValidator;
import app.radar.util.RadarUrlHelper;

public class RadarConfigManager {
    /**
     * Eagerly created single instance; the private constructor leaves all setup to init.
     */
    private static final RadarConfigManager INSTANCE = new RadarConfigManager();
    private final RadarConfigNormalizer configFactory = new RadarConfigNormalizer();
    private BaseUrlProvider source;
    private SharedPreferences prefs;
    private ScheduledExecutorService executor;
    /**
     * Always replaced by assigning a new array: two presets, one QA preset, or one normalized
     * cached or server config. Volatile so that getRadarConfigs on another thread sees the latest
     * array.
     */
    private volatile RadarConfigModel[] radarConfigs; // 拨测配置
    /**
     * Set true by every applyResponse outcome, failures included, so it marks a finished attempt
     * rather than fresh server data.
     */
    private boolean hasLoaded = false;  // 本次是否完成更新拨测配置
    private boolean refreshStarted = false;  // 刷新拨测配置的线程是否开启
    private final OrderedRequestDispatcher requester = new OrderedRequestDispatcher(true);
    private RadarConfigCallback callback;
    /* 是否刷新拨测配置 */
    private boolean refreshEnabled = true;

    private RadarConfigManager() {
    }

    public static RadarConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * source, executor and prefs are each taken only while still null, so repeat calls are
     * harmless but cannot swap them. The presets are built first so that a valid cached config can
     * override them.
     */
    public void init(
        Context context,
        ScheduledExecutorService executor,
        BaseUrlProvider source
    ) {
        // 配置来源缓存
        if (this.source == null) {
            this.source = source;
            // A usable source gets the domestic and overseas presets as two entries; otherwise a
            // single QA preset is used.
            if (new ApiUrlValidator(source).isUsable()) {
                radarConfigs = new RadarConfigModel[2];
                radarConfigs[0] = configFactory.normalize(new DomesticRadarConfig());
                radarConfigs[1] = configFactory.normalize(new OverseasRadarConfig());
            } else {
                radarConfigs = new RadarConfigModel[1];
                radarConfigs[0] = configFactory.normalize(new QaRadarConfig());
            }
        }
        // 定时器缓存
        if (this.executor == null) {
            this.executor = executor;
        }
        // 从缓存拿到远程配置
        if (this.prefs == null) {
            prefs = context.getSharedPreferences("RADAR_CONFIG_SP", Context.MODE_PRIVATE);
            String lastConfigJson = prefs.getString("LUBAN_RADAR_CONFIG_SP_WHOLE_CONFIG", null);
            if (!TextUtils.isEmpty(lastConfigJson)) {
                RadarConfigResponse response = JsonUtils.fromJson(lastConfigJson, RadarConfigResponse.class);
                // Only a successful cached response with data replaces the presets; malformed or
                // failed JSON leaves them in place.
                if (response != null && response.isSuccess() && response.data != null) {
                    radarConfigs = new RadarConfigModel[]{configFactory.normalize(response.data)};
                    // Reported as not new and not from server; a callback set after init misses
                    // this notification.
                    notifyCallback(false, false, radarConfigs);
                }
            }
        }
    }

    /**
     * 设置拨测配置监听器
     * @param callback 监听器
     */
    public void setCallback(RadarConfigCallback callback) {
        this.callback = callback;
    }

    /**
     * 开始从服务器拉取拨测配置定时任务
     */
    public void startAutoRefresh() {
        // radarConfigs is null only until init has run, so refresh cannot start without source and
        // prefs.
        if (radarConfigs == null) {
            return;
        }
        final ScheduledExecutorService executor;
        // Only the first call schedules; later calls neither reschedule nor add a second env
        // listener.
        if (refreshStarted) {
            return;
        }
        refreshStarted = true;
        if (this.executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor();
        } else {
            executor = this.executor;
        }
        if (this.executor == null) {
            this.executor = executor;
        }
        // The first fetch runs at once, then every 10 minutes; with scheduleAtFixedRate a run that
        // overruns delays the next rather than overlapping it.
        executor.scheduleAtFixedRate(() -> fetchConfig(), 0, 10, TimeUnit.MINUTES);

        // Env changes force an extra fetch outside the schedule; because fetchConfig is
        // synchronized, it does not interleave with the timed run.
        AtomSdk.getAppEnv().addListener(new AtomSdk.AppEnvListener() {
           @Override
           public void onEnvChanged(String sid) {
               fetchConfig();
           }

           @Override
           public void onEnvAttached(String sid) {

           }

           @Override
           public void onEnvDetached(String sid) {

           }
       });
    }

    /**
     * 是否完成至少一次拨测参数更新
     */
    public boolean isLoaded() {
        return hasLoaded;
    }

    public RadarConfigModel[] getRadarConfigs() {
        // Returns the live array, not a copy.
        return radarConfigs;
    }

    /**
     * 设置拨测配置是否可以刷新
     * @param enabled true. 周期刷新; false. 不刷新
     */
    public void setRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
    }

    /**
     * 更新拨测配置
     */
    private synchronized void fetchConfig() {
        // Disabled refresh returns before any request, so no callback fires and hasLoaded keeps
        // its value.
        if (!refreshEnabled) {
            Logger.info("RadarConfigManager", "拨测配置刷新已关闭, 本次不触发更新配置事件");
            return;
        }
        RequestConfig requestConfig = new RequestConfig();
        String url = buildConfigUrl();
        if (TextUtils.isEmpty(url)) {
            Logger.info("RadarConfigManager", "无法获取拨测配置拉取地址, 本次不触发更新配置事件");
            return;
        }
        requestConfig.reqUrl = url;
        requestConfig.reqType = NetworkManager.HttpMethod.GET;

        // With a stored ETag the server can reply 304; without one the request is unconditional.
        final String etag = getCachedEtag();
        if (!TextUtils.isEmpty(etag)) {
            requestConfig.headers = new HashMap<>();
            requestConfig.headers.put("If-None-Match", etag);
        }

        Logger.info("RadarConfigManager",
            String.format("开始请求拨测配置, url=%s, ETag=%s", url, etag));
        requester.request(requestConfig,
            new ProgressResponseCallback<String>() {
                @Override
                public void onResponse(String traceId, int headerCode,
                                       Headers headers, String responseBody) {
                    String respEtag = headers.get("ETag");

                    // A 304 means the cached body is still current, so it is reported as unchanged
                    // from the server; any other code reaching onResponse is treated as a new
                    // body.
                    if (headerCode == 304) {
                        RadarConfigManager.this.applyResponse(false, true, null, traceId, respEtag);
                    } else {
                        RadarConfigManager.this.applyResponse(true, true, responseBody, traceId, respEtag);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage, Throwable throwable) {
                    Logger.report("RadarConfigManager", String.format(Locale.ENGLISH,
                        "refresh config failed: code=%d, msg=%s, e=%s",
                        errorCode, errorMessage, throwable));
                    // A failure notifies only before the first completed attempt, reporting the
                    // existing configs as local and unchanged so that listeners hear something.
                    // Later failures keep the current configs silently.
                    if (!RadarConfigManager.this.hasLoaded) {
                        RadarConfigManager.this.applyResponse(false, false, null, "", etag);
                    }
                }
            });
    }

    @SuppressLint("ApplySharedPref")
    private synchronized void applyResponse(
        boolean isNew,
        boolean isFromServer,
        String json,
        String traceId,
        String ETag
    ) {
        // Unchanged: the configs are kept and listeners get isNew false with the real source flag.
        if (!isNew) {
            hasLoaded = true;
            Logger.info("RadarConfigManager", String.format(
                "refresh radar config: no changed, data from %s, traceId=%s, ETag=%s",
                isFromServer ? "server" : "local", traceId, ETag));
            notifyCallback(false, isFromServer, radarConfigs);
            return;
        }
        // Each failure path below sets hasLoaded, keeps the current configs and reports them as
        // not new and local.
        if (TextUtils.isEmpty(json)) {
            hasLoaded = true;
            Logger.error("RadarConfigManager", "refresh radar config failed:  json is empty");
            notifyCallback(false, false, radarConfigs);
            return;
        }
        RadarConfigResponse response = JsonUtils.fromJson(json, RadarConfigResponse.class);
        if (response == null) {
            hasLoaded = true;
            Logger.error("RadarConfigManager",
                "refresh radar config failed:  json parse failed, traceId = " + traceId);
            notifyCallback(false, false, this.radarConfigs);
            return;
        }
        if (!response.isSuccess()) {
            hasLoaded = true;
            Logger.error("RadarConfigManager", String.format(
                "refresh radar config failed: "
                    + " errorCode=%s, errorMsg=%s, traceId=%s, ETag=%s",
                response.dm_error, response.error_msg, traceId, ETag));
            notifyCallback(false, false, this.radarConfigs);
            return;
        }
        if (response.data == null) {
            hasLoaded = true;
            Logger.error("RadarConfigManager", String.format(
                "refresh radar config failed: "
                    + " cause null data, errorCode=%s, errorMsg=%s, traceId=%s, ETag=%s",
                response.dm_error, response.error_msg, traceId, ETag));
            notifyCallback(false, false, this.radarConfigs);
            return;
        }
        // Starts from the current configs; only a server body replaces them, so a new body not
        // from the server would be reported with the old array.
        RadarConfigModel[] configs = this.radarConfigs;
        if (isFromServer) {
            RadarConfigModel response1 = response.data;
            RadarConfigModel configModel = configFactory.normalize(response1);
            configs = new RadarConfigModel[]{configModel};
            this.radarConfigs = configs;
            // 缓存数据
            if (prefs != null) {
                // Stores the raw JSON for init to restore on the next start, and the ETag for the
                // next If-None-Match.
                prefs.edit().putString("LUBAN_RADAR_CONFIG_SP_WHOLE_CONFIG", json).commit();
                prefs.edit().putString("LUBAN_RADAR_CONFIG_SP_ETAG", ETag).commit();
            }
            Logger.info("RadarConfigManager",
                String.format(Locale.ENGLISH,
                    "refresh radar the newest config success: [%s] trace=%s, ETag=%s, enable=%s, tcp ping enable=%s, "
                        + "icmp ping enable=%s, http ping enable=%s, traceroute enable=%s",
                    configModel.dialRadarName, traceId, ETag, configModel.enable,
                    configModel.tcpPingConfigModel != null && configModel.tcpPingConfigModel.getOpen(),
                    configModel.icmpPingConfigModel != null && configModel.icmpPingConfigModel.getOpen(),
                    configModel.httpPingConfigModel != null && configModel.httpPingConfigModel.getOpen(),
                    configModel.traceRouteConfigModel != null && configModel.traceRouteConfigModel.getOpen()
                ));
        }
        hasLoaded = true;
        notifyCallback(true, isFromServer, configs);
    }

    private String getCachedEtag() {
        // Before init, prefs is null and no ETag is sent.
        if (prefs != null) {
            return prefs.getString("LUBAN_RADAR_CONFIG_SP_ETAG", null);
        }
        return null;
    }

    private void notifyCallback(boolean isNew, boolean isFromServer, RadarConfigModel[] configs) {
        if (this.callback != null) {
            this.callback.onConfigsLoaded(isNew, isFromServer, configs);
        }
    }

    private String buildConfigUrl() {
        // An empty source URL yields "", which fetchConfig treats as no address and skips.
        String url = source.getUrl();
        if (TextUtils.isEmpty(url)) {
            return "";
        }

        // Adds the app env's common query parameters; a null result from the helper also becomes
        // "".
        url = RadarUrlHelper.appendQuery(url,
            AtomSdk.getAppEnv().getCommonConfig().getQueryParams());

        if (url == null) {
            url = "";
        }

        return url;
    }
}
