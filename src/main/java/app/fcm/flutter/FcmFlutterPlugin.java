/*
 * Hands activity intents to PushTapHandler.handleTap: the intent that launched the activity on
 * first attach, and later intents that arrive through onNewIntent. The activity is held through a
 * WeakReference that is replaced on reattach and cleared on both kinds of detach. The method
 * channel answers only getPlatformVersion.
 */
package app.fcm.flutter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.lang.ref.WeakReference;

import tech.fenmeria.comm.push.platform.fcm.PushTapHandler;

/**
 * Passes both the launch intent and later intents to PushTapHandler. The activity is held weakly
 * so the plugin does not keep it alive.
 */
public class FcmFlutterPlugin
        implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.NewIntentListener {

    private MethodChannel channel;
    /**
     * Null whenever no activity is attached. The reference is weak, so it can also yield null
     * after the activity is collected.
     */
    private WeakReference<Activity> activityRef;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        channel =
                new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "luban_comm_ext_fcm");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // Registers for later intents, then dispatches the launch intent once, tagged with the
        // activity's simple class name plus "#onCreate()".
        binding.addOnNewIntentListener(this);
        Activity activity = binding.getActivity();
        activityRef = new WeakReference<>(activity);
        Intent intent = activity.getIntent();
        dispatchIntent(intent, activity, activity.getClass().getSimpleName() + "#onCreate()");
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        // After a configuration change only the listener and the reference are renewed. The launch
        // intent is not dispatched again, so it is not handled twice.
        binding.addOnNewIntentListener(this);
        Activity activity = binding.getActivity();
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        activityRef = null;
    }

    @Override
    public void onDetachedFromActivity() {
        activityRef = null;
    }

    @Override
    public boolean onNewIntent(Intent intent) {
        Activity activity = currentActivity();
        if (activity != null) {
            dispatchIntent(intent, activity, activity.getClass().getSimpleName() + "#onNewIntent()");
        }
        return false;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else {
            result.notImplemented();
        }
    }

    private void dispatchIntent(
            @Nullable Intent intent, @NonNull Context context, @NonNull String from) {
        // A null intent returns early, before the handler is called.
        if (intent == null) {
            return;
        }
        PushTapHandler.handleTap(intent, context, from);
    }

    @Nullable
    private Activity currentActivity() {
        return activityRef == null ? null : activityRef.get();
    }
}
