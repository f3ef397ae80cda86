/*
 * Fetches a TimeConfig over HTTP, keeps the last good result in memory and refreshes it on a
 * timer. fetch answers from memory, or fails with -9001, when a request began under 5 s ago, when
 * the app is in the background, or when a request is already in flight; otherwise it calls
 * requestConfig. scheduleRefresh runs the timer on a background Handler and reposts itself after
 * each outcome. A successful response can reset the interval from the server's
 * httpdns_refresh_timeout.
 */
package app.timeconfig.fetch;

import android.os.Handler;
import android.text.format.DateUtils;

import okhttp3.Headers;

import app.atom.model.AtomSdk;
import app.sdk.concurrent.thread.handler.HandlerThreads;
import app.timeconfig.model.TimeConfig;
import app.timeconfig.net.UrlUtil;
import app.sdk.foreground.ForegroundTracker;
import app.log.Logger;
import app.network.NetworkManager;
import p.a.t.callback.ResponseCallback;
import app.net.model.RequestConfig;

/**
 * TimeConfig信息获取：请求成功的结果缓存在内存中
 */
public class TimeConfigFetcher {

    private final String configUrl;
    private final Handler handler;
    private volatile boolean requesting; // 内存缓存标示，是否有在请求
    private long refreshIntervalOverride; // 内存缓存标示，请求timeconfig更新间隔
    private FetchCallback callback;
    private long lastRequestTime; // 内存缓存标示，最后有效一次请求的时间
    private TimeConfig lastConfig;     // 内存缓存标示，有效的最后一次请求的结果
    private boolean started;

    public TimeConfigFetcher(String configUrl) {
        this.requesting = false;
        this.refreshIntervalOverride = -1;
        this.lastRequestTime = 0L;
        this.started = false;

        this.configUrl = configUrl;
        this.handler = new Handler(HandlerThreads.background.get().getLooper());
    }

    private long getRefreshInterval() {
        if (refreshIntervalOverride <= 0) {
            // The default of 120000 ms applies while no positive override is set; the
            // constructor's -1 keeps it in force until a server value arrives.
            return DateUtils.MINUTE_IN_MILLIS * 2; // 120s
        } else {
            return refreshIntervalOverride;
        }
    }

    public synchronized void stop() {
        this.started = false;
        // Removes pending refresh posts; a request already in flight still delivers its callbacks,
        // and its completion handler posts the next refresh.
        this.handler.removeCallbacksAndMessages(null);
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public void setCallback(FetchCallback cb) {
        callback = cb;
    }

    /**
     * 内存缓存算法实现：
     * 距上次请求不足5s且已有结果时，直接返回已有的结果
     * 应用在后台或已有请求在进行时，有结果就返回结果，否则以-9001失败
     */
    public void fetch(final FetchCallback callback) {
        long nowTime = System.currentTimeMillis();
        TimeConfig presentResult = lastConfig;
        // lastRequestTime marks when the last request began, not when it answered: after a request
        // at 10000 ms, a call at 13000 ms gets the stored config if one exists.
        if (nowTime - lastRequestTime < DateUtils.SECOND_IN_MILLIS * 5 && presentResult != null) {
            // The callback is invoked directly here and below, so fetch needs a non-null callback.
            callback.onSuccess(presentResult);
            return;
        }

        // 应用处于后台状态
        if (ForegroundTracker.getInstance().isBackground()) {
            if (presentResult != null) {
                callback.onSuccess(presentResult);
            } else {
                String errMsg = "background request is limited, so cancel this request";
                callback.onFailure(-9001, errMsg, null);
            }
            return;
        }

        if (requesting) {
            if (presentResult != null) {
                callback.onSuccess(presentResult);
            } else {
                String errMsg = "other request calling, so cancel this request";
                callback.onFailure(-9001, errMsg, null);
            }
            return;
        }

        // The flag and the timestamp are set before the request goes out, so overlapping calls
        // take the in-flight branch above; the wrapper clears the flag on either outcome.
        requesting = true;
        lastRequestTime = nowTime;
        requestConfig(new FetchCallback() { // 真实请求TimeConfig的回调
            @Override
            public void onSuccess(TimeConfig config) {
                requesting = false;
                callback.onSuccess(config);
            }

            @Override
            public void onFailure(int code, String message, Throwable e) {
                requesting = false;
                callback.onFailure(code, message, e);
            }
        });
    }

    public synchronized void start() {
        started = true;
        scheduleRefresh();
    }

    public void setRefreshInterval(long refreshInterval) {
        this.refreshIntervalOverride = refreshInterval;
    }

    public void scheduleRefresh() {
        this.handler.removeCallbacksAndMessages(null);
        synchronized (this) {
            if (!this.started) {
                // When not started, nothing is fetched; the method only reposts itself after the
                // refresh interval.
                this.handler.postDelayed(this::scheduleRefresh, getRefreshInterval());
                return;
            }
        }

        // The next refresh is posted after the interval whatever fetch answers, including an
        // immediate cached or -9001 reply.
        this.fetch(new FetchCallback() { // TimeConfig刷新的最后一步的回调，这是fetch后的回调
            @Override
            public void onSuccess(TimeConfig config) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(() -> scheduleRefresh(), getRefreshInterval());
            }

            @Override
            public void onFailure(int code, String message, Throwable e) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(() -> scheduleRefresh(), getRefreshInterval());
            }
        });
    }

    public void requestConfig(final FetchCallback callback) {
        RequestConfig conf = new RequestConfig();
        conf.reqUrl = UrlUtil.appendParams(configUrl, AtomSdk.getAppEnv().getSettings().getParams());
        conf.reqType = NetworkManager.HttpMethod.GET;

        NetworkManager.getInstance().getForObject(conf, new ResponseCallback<TimeConfig>() {
            @Override
            public void onResponse(String baseUrl, Headers httpResponse, TimeConfig config) {
                lastConfig = config;

                int interval = config.httpdns_refresh_timeout;
                if (interval > 0 && config.dm_error == 0) {
                    // httpdns_refresh_timeout is read as seconds: a value of 30 with dm_error 0
                    // sets the interval to 30000 ms, while zero or negative values keep the
                    // current interval.
                    setRefreshInterval(interval * 1000L);
                }

                // The per-call callback runs first, then the one set through setCallback.
                callback.onSuccess(config);
                FetchCallbacks.notifySuccess(TimeConfigFetcher.this.callback, config);
            }

            @Override
            public void onError(int code, String message, Throwable e) {
                String warn = String.format("TimeConfig更新失败, code = %s, msg = %s, e = %s", code, message, e);
                Logger.warn("AHTimeConfigFetcher", warn, new Object[0]);
                callback.onFailure(code, message, e);
                FetchCallbacks.notifyFailure(TimeConfigFetcher.this.callback, code, message, e);
            }
        });
    }
}
