/*
 * Bridges a Flutter method channel to the tracker singleton so Dart can start event tracking and
 * record events. Dart calls init first. It stores the upload switch in uploadEnabled, sets the
 * switch on the tracker, and starts the tracker with an UploadConfig built from the given URL and
 * the Application that getApplication finds. After that, track and trackWith pass event data
 * straight to the tracker; they differ in how they read and default their arguments.
 */
package p.analytics.plugin;

import android.app.Application;
import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import app.tracker.IkTracker;
import app.tracker.event.Priority;

public class AnalyticsPlugin implements FlutterPlugin, MethodCallHandler {

    private MethodChannel channel;
    private Context context;
    // 事件上传开关
    private boolean uploadEnabled;

    /**
     * 将 Dart 层传入的优先级数值映射到 Priority 枚举
     * <p>
     * 映射关系：
     * - 1: Core
     * - 2: Important
     * - 其他: Normal（默认）
     */
    private Priority parsePriority(int priorityValue) {
        switch (priorityValue) {
            case 1:
                return Priority.Core;
            case 2:
                return Priority.Important;
            // Any value other than 1 or 2, such as 5 or -1, ends here as Normal.
            case 0:
            default:
                return Priority.Normal;
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        context = flutterPluginBinding.getApplicationContext();
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "inke_data_analytics");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + android.os.Build.VERSION.RELEASE);
        } else if (call.method.equals("init")) {
            String uploadUrl = call.argument("uploadUrl");
            if (uploadUrl == null || uploadUrl.isEmpty()) {
                // A missing or empty URL aborts init by throwing instead of replying through
                // result, so neither the tracker nor uploadEnabled is touched.
                throw new IllegalArgumentException("uploadUrl can not be null or empty!!");
            }
            // 获取上传开关，默认为true
            Boolean needUpload = call.argument("needUpload");
            // Absent means enabled: null or true gives true, and only an explicit false turns
            // uploading off.
            uploadEnabled = needUpload == null || needUpload;
            IkTracker.getInstance().setEnabled(uploadEnabled);
            IkTracker.getInstance().init(getApplication(), new UploadConfig(uploadUrl));
            result.success(true);
        } else if (call.method.equals("track")) {
            if (call.arguments instanceof Map) {
                // The decoded argument map is edited in place. The four control keys are read and
                // then removed, so only the remaining entries reach the tracker as event fields.
                Map<String, Object> params = (Map<String, Object>) call.arguments;
                // String.valueOf turns a missing eid or etype into the text "null" rather than a
                // null reference.
                String eventId = String.valueOf(params.get("eid"));
                Boolean pathNeedEn = (Boolean) params.get("path");
                Boolean isRealTime = (Boolean) params.get("isRealTime");
                String etype = String.valueOf(params.get("etype"));
                params.remove("eid");
                params.remove("path");
                params.remove("isRealTime");
                params.remove("etype");
                // A missing isRealTime counts as false, and the event is passed on whatever the
                // upload switch says.
                IkTracker.getInstance().trackEventFlag(params, eventId, etype, isRealTime == null ? false : isRealTime);
                // The reply only mirrors the switch stored by init; it does not report whether the
                // event was recorded.
                if (!uploadEnabled) {
                    result.success(false);
                } else {
                    result.success(true);
                }
            } else {
                result.error("埋点参数必须为Map类型", "", "");
            }
        } else if (call.method.equals("trackWith")) {
            String eid = call.argument("eid");
            String etype = call.argument("etype");
            Map<String, Object> einfo = call.argument("einfo");
            Boolean isRealTime = call.argument("isRealTime");
            Integer priority = call.argument("priority");
            Boolean needPath = call.argument("needPath");

            // A missing eid or etype ends the call with an error before anything is tracked.
            if (eid == null) {
                result.error("", "eid==null, 该参数必须非空", "eid==null, 该参数必须非空");
                return;
            }
            if (etype == null) {
                result.error("", "etype==null, 该参数必须非空", "etype==null, 该参数必须非空");
                return;
            }
            // A missing einfo becomes an empty map, so an event with no fields is still sent.
            if (einfo == null) {
                einfo = new HashMap<>();
            }
            // For example, priority 2 gives Important, 1 gives Core, and null or any other number
            // gives Normal; isRealTime and needPath default to false in the same way.
            Priority realPriority = priority == null ? Priority.Normal : parsePriority(priority);
            Boolean realIsRealTime = isRealTime == null ? false : isRealTime;
            Boolean realNeedPath = needPath == null ? false : needPath;
            IkTracker.getInstance().trackEventPriority(einfo, eid, etype, realIsRealTime, realPriority, realNeedPath);
            result.success(true);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        context = null;
    }

    /**
     * Returns the Application used for tracker init. It uses the plugin's application context when
     * that is an Application, otherwise ActivityThread.currentApplication looked up by reflection,
     * and null if both fail.
     */
    private Application getApplication() {
        if (context instanceof Application) {
            return (Application) context;
        }
        try {
            final Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            final Method method = activityThreadClass.getMethod("currentApplication");
            Application app = (Application) method.invoke(null, (Object[]) null);
            if (app != null) {
                return app;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
