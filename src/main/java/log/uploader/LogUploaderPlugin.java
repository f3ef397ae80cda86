/*
 * Bridges a Flutter app to LogUploadManager: calls on the method channel configure the manager,
 * add log paths, set a filter and start uploads, while upload start, progress, result and error
 * flow back as events on the event channel. The init call must come first, since it creates the
 * main-thread Handler that postEvent and postError need; before it, every event is dropped. Events
 * are also dropped while no Flutter listener is attached, because eventSink is only set between
 * onListen and onCancel.
 */
package log.uploader;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Method;
import java.util.HashMap;

import app.logupload.LogUploadConfig;
import app.logupload.LogUploadManager;
import app.logupload.UploadCallback;

/**
 * One instance serves as both the method-call handler and the event stream handler, so the sink
 * and Handler it keeps are shared by the commands and the upload callbacks.
 */
public class LogUploaderPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    private MethodChannel methodChannel;
    /**
     * Taken from the binding on attach and cleared on detach; init falls back to getApplication
     * when it is null.
     */
    private Context appContext;
    /**
     * Set by onListen and nulled by onCancel. It is read inside runnables posted to the main
     * thread, so a cancel that lands before a runnable runs makes that event disappear without
     * error.
     */
    private EventChannel.EventSink eventSink;
    /**
     * Created only by init, and replaced on each init; until then postEvent and postError post
     * nothing.
     */
    private Handler   mainHandler;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        appContext = flutterPluginBinding.getApplicationContext();
        // The Flutter side must use these exact channel names: the method channel carries
        // commands, and the event channel carries upload updates.
        methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "inke_log_uploader");
        methodChannel.setMethodCallHandler(this);
        EventChannel eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "inke_log_uploader_url");
        eventChannel.setStreamHandler(this);
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
        appContext = null;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Dispatches by method name; any name not handled here gets notImplemented.
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + android.os.Build.VERSION.RELEASE);
        } else if (call.method.equals("init")) {
            // Built before the argument checks, so even an init rejected for a missing URL still
            // enables event delivery.
            mainHandler = new Handler(Looper.getMainLooper());
            if (call.arguments != null) {
                // bizName is not validated; an absent value arrives as an empty string through
                // getStringArgument.
                String bizName = getStringArgument(call, "bizName");
                String tokenUrl = getStringArgument(call, "tokenUrl");
                // Each URL is required. The first missing or empty one is reported by name and
                // ends init before the manager is touched.
                if(TextUtils.isEmpty(tokenUrl)){
                    replyParamError(result,"tokenUrl");
                    return;
                }
                String queryStatusUrl = getStringArgument(call, "queryStatusUrl");
                if(TextUtils.isEmpty(queryStatusUrl)){
                    replyParamError(result,"queryStatusUrl");
                    return;
                }
                String updateResultUrl = getStringArgument(call, "updateResultUrl");
                if(TextUtils.isEmpty(updateResultUrl)){
                    replyParamError(result,"updateResultUrl");
                    return;
                }
                // getApplication is reached only when appContext is null, and then its instanceof
                // test fails, so the Application comes from the reflection path.
                Context context = appContext != null ? appContext : getApplication();
                // tokenUrl goes into the slot that UploadConfig exposes as getUploadUrl.
                LogUploadConfig config = new UploadConfig(context, bizName, tokenUrl, queryStatusUrl, updateResultUrl);
                LogUploadManager.getInstance().initialize(config);
                result.success(true);
            } else {
                // Null arguments use the same "-1" code as replyParamError, with the fixed text as
                // both message and details.
                result.error(String.valueOf(-1), "arguments can not be null!",
                        "arguments can not be null!");
            }
        } else if (call.method.equals("addPath")) {
            if(call.arguments != null){
                // addPath takes the raw argument, not a map: any non-null value becomes a path
                // through toString, and null gets success(false) rather than an error.
                String dir = call.arguments.toString();
                LogUploadManager.getInstance().addLogPath(dir);
                result.success(true);
            }else{
                result.success(false);
            }
        } else if (call.method.equals("registerShake")) {
            // Registers a callback that the manager invokes later, with each callback re-posting
            // through postEvent or postError; the success(true) that follows only confirms the
            // registration.
            LogUploadManager.getInstance().registerShake(new UploadCallback() {
                @Override
                public void onProgress(long total, long current) {
                    // The percent is computed in long arithmetic before the cast: total 200 and
                    // current 50 give 5000 / 200 = 25.
                    postEvent("progress", (int)(current * 100 / total), "");
                }

                @Override
                public void onStart() {
                    postEvent("start", 0, "");
                }

                @Override
                public void onSuccess(String url) {
                    // A shake-triggered success reports progress 100 together with the URL.
                    postEvent("result", 100, url);
                }

                @Override
                public void onError(int i, String s) {
                    postError(i, s);
                }
            });
            result.success(true);
        } else if (call.method.equals("unRegisterShake")) {
            LogUploadManager.getInstance().unregisterShake();
            result.success(true);
        } else if (call.method.equals("confirmFetchResult")) {
            // Reads effectUrl from the argument map; if it is absent or empty, the call fails with
            // that name as the details.
            String url = getStringArgument(call, "effectUrl");
            if (TextUtils.isEmpty(url)) {
                replyParamError(result, "effectUrl");
                return;
            }
            LogUploadManager.getInstance().confirmFetchResult(url);
            result.success(true);
        } else if (call.method.equals("upload")) {
            // Maps events the same way as registerShake, but the upload starts now, and success
            // carries progress 0 instead of 100.
            LogUploadManager.getInstance().uploadLogs(new UploadCallback() {
                @Override
                public void onProgress(long total, long current) {
                    postEvent("progress", (int)(current * 100 / total), "");
                }

                @Override
                public void onStart() {
                    postEvent("start", 0, "");
                }

                @Override
                public void onSuccess(String url) {
                    postEvent("result", 0, url);
                }

                @Override
                public void onError(int i, String s) {
                    postError(i, s);
                }
            });
            // Replies as soon as the upload is handed off; completion and failure reach Flutter
            // only as events.
            result.success(true);
        } else if ("setFilter".equals(call.method)) {
            // The argument is a raw string: a non-String value throws ClassCastException here, and
            // null is passed on unchanged.
            String filterString = (String) call.arguments;
            LogUploadManager.getInstance().setFilterRegex(filterString);
            result.success(true);

        } else {
            result.notImplemented();
        }
    }

    /**
     * Each event is a map with event, progress and url keys, and url is empty except on result
     * events. The map is built and sent on the main thread, and the sink is checked when the
     * runnable runs, not when it is posted.
     */
    private void postEvent(final String event, final int progress, final String url) {
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("event", event);
                    map.put("progress", progress);
                    map.put("url", url);
                    if (eventSink != null) {
                        eventSink.success(map);
                    }

                }
            });
        }
    }

    /**
     * Failures go out as stream errors, with the numeric code as a string and the message used as
     * both message and details.
     */
    private void postError(final int errorCode, final String errorMessage) {
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (eventSink != null) {
                        eventSink.error(String.valueOf(errorCode), errorMessage, errorMessage);
                    }
                }
            });
        }
    }

    /**
     * Returns an empty string when the key is absent or mapped to null, so callers only need
     * TextUtils.isEmpty; a non-String value makes the cast throw ClassCastException.
     */
    private String getStringArgument(MethodCall call, String key) {
        if (call.argument(key) != null) {
            return (String) call.argument(key);
        }
        return "";
    }

    /**
     * Uses error code "-1" with a fixed message and puts the parameter name in details, so the
     * Flutter side can tell which argument failed.
     */
    private void replyParamError(MethodChannel.Result result, String paramName) {
        result.error(String.valueOf(-1), "parameter can not be null!",
                paramName);
    }

    /**
     * Prefers appContext when it is an Application. Otherwise it asks
     * ActivityThread.currentApplication by reflection, and returns null if that gives nothing or
     * throws.
     */
    private Application getApplication() {
        if (appContext instanceof Application) {
            return (Application) appContext;
        } else {
            try {
                Class<?> c = Class.forName("android.app.ActivityThread");
                Method m = c.getMethod("currentApplication");
                Object o = m.invoke(null, new Object[]{});
                if (o != null) {
                    return ((Application)o);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
