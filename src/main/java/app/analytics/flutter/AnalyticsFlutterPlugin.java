/*
 * Bridges Dart method calls to the auto-tracking manager and the app-id metadata on Android.
 * onAttachedToEngine keeps the application context and sets this object as the method channel
 * handler. onMethodCall then routes each method name to a singleton call and replies once, with
 * notImplemented for unknown names. "init" and "getPrefix" use the context stored at attach time,
 * so they rely on attach having run first.
 */
package app.analytics.flutter;

import android.content.Context;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import tech.fenmeria.autotrack.AutoTrackManager;
import app.atom.meta.AppIdMeta;

public class AnalyticsFlutterPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    private Context appContext;
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        appContext = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "inke_aop_data_analytics");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // "init" answers true after the manager has received the application context. The
        // lifecycle calls below answer null because they report nothing back.
        if ("init".equals(call.method)) {
            AutoTrackManager.getInstance().init(appContext);
            result.success(true);
        } else if ("getPrefix".equals(call.method)) {
            result.success(AppIdMeta.getInstance(appContext).eidPrefix);
        } else if ("trackAppStart".equals(call.method)) {
            AutoTrackManager.getInstance().notifyAppStart();
            result.success(null);
        } else if ("trackAppEnd".equals(call.method)) {
            AutoTrackManager.getInstance().notifyAppEnd();
            result.success(null);
        } else if ("trackAppHeartbeat".equals(call.method)) {
            AutoTrackManager.getInstance().notifyHeartbeat();
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

}
