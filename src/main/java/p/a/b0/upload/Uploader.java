/*
 * Compresses tracking events or stored lines with gzip and posts them to the configured upload
 * URL, reporting the outcome to callbacks. Both entry points check that the tracker is initialized
 * and sending is enabled, then build the body; sendBytes checks again, puts the collected
 * parameters plus md_priority on the query string, and posts through NetworkManager. Each outcome
 * goes first to the registered listeners, then to the callbacks passed for that call. No method in
 * this class calls notifyError.
 */
package p.a.b0.upload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import app.network.NetworkManager;
import app.net.model.ApiResponse;
import app.net.model.JsonHolder;
import app.net.model.RequestConfig;
import app.tracker.AppInfo;
import app.tracker.IkTracker;
import app.tracker.TrackerAtomManager;
import app.tracker.event.Priority;
import app.tracker.event.TrackEvent;
import app.util.GzipCompressor;
import app.util.UrlUtils;

public class Uploader {
    /**
     * Starts enabled; the AtomicBoolean lets any thread turn sending off, and the send path reads
     * it before compressing and again before posting.
     */
    private final AtomicBoolean enabled = new AtomicBoolean(true);

    /**
     * CopyOnWriteArraySet lets listeners be added while a notification loop runs, and a callback
     * added twice is kept once.
     */
    private final CopyOnWriteArraySet<UploadCallback> listeners = new CopyOnWriteArraySet<>();

    private static byte[] compressEvents(TrackEvent[] events) {
        String jsonText = serializeEvents(events);
        // getBytes() uses the platform default charset, which on Android is UTF-8.
        return GzipCompressor.compress(jsonText.getBytes());
    }

    /**
     * Every line, including the last, is followed by a newline: ["a","b"] becomes "a\nb\n" before
     * gzip.
     */
    private static byte[] compressLines(List<String> lines) {
        StringBuilder builder = new StringBuilder();
        for(String line: lines) {
            builder.append(line);
            builder.append("\n");
        }
        return GzipCompressor.compress(builder.toString().getBytes());
    }

    /**
     * 序列化埋点
     * 事件数组，需要转换成字符串序列，用于发送
     * @param events 事件数组
     */
    private static String serializeEvents(TrackEvent[] events) {
        // A single non-null event is sent as bare JSON with no trailing newline. Otherwise each
        // non-null event is followed by "\n", so [e1, null, e2] gives two lines and an all-null
        // array gives an empty string.
        if(events.length == 1 && events[0] != null){
            return events[0].toJson();
        }

        StringBuilder builder = new StringBuilder();
        for(TrackEvent event: events) {
            if(event == null){
                continue;
            }
            builder.append(event.toJson());
            builder.append("\n");
        }
        return builder.toString();
    }

    public void setEnabled(boolean enabled) {
        this.enabled.set(enabled);
    }

    public boolean isEnabled() {
        return this.enabled.get();
    }

    public void addListener(UploadCallback callback) {
        listeners.add(callback);
    }

    /**
     * Listeners are notified before the per-call callbacks; a null varargs array and null entries
     * are skipped.
     */
    public void notifyError(String errorMsg, UploadCallback... callbacks) {
        for(UploadCallback callback: listeners){
            if(callback != null) {
                callback.onError(errorMsg);
            }
        }

        if(callbacks != null) {
            for (UploadCallback callback : callbacks) {
                if (callback != null) {
                    callback.onError(errorMsg);
                }
            }
        }
    }

    public void notifyFailure(String errorMsg, UploadCallback... callbacks) {
        for(UploadCallback callback: listeners){
            if(callback != null) {
                callback.onFailure(errorMsg);
            }
        }

        if(callbacks != null) {
            for (UploadCallback callback : callbacks) {
                if (callback != null) {
                    callback.onFailure(errorMsg);
                }
            }
        }
    }

    public void notifySuccess(UploadCallback... callbacks) {
        for(UploadCallback callback: listeners){
            if(callback != null) {
                callback.onSuccess();
            }
        }

        if(callbacks != null) {
            for (UploadCallback callback : callbacks) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        }
    }

    public void uploadEvents(TrackEvent[] events, Priority priority, UploadCallback callback) {
        IkTracker tracker = IkTracker.getInstance();

        if (!tracker.isInitialized()) {
            notifyFailure("iktrack has not been initialized!！无法发送埋点", callback);
            return;
        }

        if (!isEnabled()) {
            notifyFailure("埋点发送开关未打开，无法发送埋点", callback);
            return;
        }

        // Compression runs on the calling thread before sendBytes.
        byte[] data = compressEvents(events);
        sendBytes(data, priority, callback);
    }

    protected void uploadLines(List<String> lines, Priority priority, UploadCallback callback) {
        IkTracker tracker = IkTracker.getInstance();

        if (!tracker.isInitialized()) {
            notifyFailure("iktrack has not been initialized!！无法发送埋点", callback);
            return;
        }

        if (!isEnabled()) {
            notifyFailure("开关未打开，无法发送埋点", callback);
            return;
        }

        byte[] data = compressLines(lines);
        sendBytes(data, priority, callback);
    }

    /**
     * The switch is read again here, so a setEnabled(false) made after the entry check still stops
     * the post.
     */
    private void sendBytes(byte[] bytes, Priority priority, final UploadCallback callback) {
        IkTracker tracker = IkTracker.getInstance();
        AppInfo appInfo = tracker.getConfig();
        if (appInfo == null) {
            notifyFailure("iktrack has not been initialized!！无法发送埋点", callback);
            return;
        }

        if (!isEnabled()) {
            notifyFailure("开关未打开，无法发送埋点", callback);
            return;
        }

        Map<String, String> requestParams = TrackerAtomManager.getInstance().collectParams();
        // md_priority is added to the collected parameters before they are appended to the upload
        // URL.
        requestParams.put("md_priority", priority.getValue());

        String baseUrl = appInfo.getUploadUrl();
        String url = UrlUtils.addQueryParams(baseUrl, requestParams);

        // A null result from UrlUtils.addQueryParams is reported as a failure that includes the
        // base URL.
        if (url == null) {
            notifyFailure("未获取到正确的url, url=null, baseUploadUrl=" + baseUrl, callback);
            return;
        }

        RequestConfig config = new RequestConfig();
        config.reqUrl = url;
        config.reqType = NetworkManager.HttpMethod.POST;
        config.buildType = NetworkManager.BuildType.BYTE;
        config.extInfo = new HashMap<>();
        // The compressed body travels in extInfo under "bytes", matching BuildType.BYTE.
        config.extInfo.put("bytes", bytes);

        JsonHolder<ApiResponse> holder = new JsonHolder<>(ApiResponse.class);
        NetworkManager.getInstance().post(config, holder, new NetworkManager.ResultCallback<ApiResponse>() {
            @Override
            public void onError(int code) {
                // Both transport errors and unsuccessful responses go to notifyFailure, not
                // notifyError, with the code in the message.
                notifyFailure(String.format("send failed: code=%s", code), callback);
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // A null response counts as a failure and is reported with an empty code and
                // message.
                if (response == null || !response.isSuccess()) {
                    notifyFailure(String.format("send failed: code=%s, msg=%s",
                            response != null ? response.dm_error: "",
                            response != null ? response.error_msg: ""), callback);
                    return;
                }

                notifySuccess(callback);
            }
        });
    }
}
