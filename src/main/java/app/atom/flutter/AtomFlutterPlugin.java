/*
 * Exposes an environment-parameter SDK to Dart through one method channel for reads and writes and
 * two event channels that push SMID and user-id changes. onAttachedToEngine creates all three
 * channels, stores the application context and registers atomListener with the SDK singleton.
 * onDetachedFromEngine removes the listener and clears the stream handlers and sinks. Each setter
 * opens an editor, changes its value or values, applies them and replies true, or replies false
 * when a required argument is missing. Change events are posted through MainThreadRunner, and the
 * sink is read only when the posted runnable runs.
 */
package app.atom.flutter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Method;

import app.atom.model.AtomSdk;
import network.bridge.MainThreadRunner;

/**
 * ATOM 的Android插件实现
 * - 通过MethodChannel读写ATOM参数<br>
 * - 通过EventChannel推送SMID/UserID的变化<br>
 * - 没有可用的Application实例时，通过反射获取<b>Application</b>实例
 */
public class AtomFlutterPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Method channel that handles the get and set calls; its handler is cleared on detach.
     */
    private MethodChannel channel;
    /**
     * Application context stored on attach and set to null on detach; getApplication falls back to
     * reflection while it is null.
     */
    private Context appContext;

    private EventChannel smidChannel;
    private EventChannel useridChannel;
    /**
     * Both sinks stay null until Dart starts listening. Emits drop values while a sink is null, so
     * changes made before the first listen are not replayed.
     */
    private EventChannel.EventSink smidSink;
    private EventChannel.EventSink useridSink;

    /**
     * SDK listener that is added on attach and removed on detach. It forwards SMID and user-id
     * changes to the event channels and ignores conceal changes.
     */
    private final AtomSdk.AppEnvListener atomListener = new AtomSdk.AppEnvListener() {
        @Override
        public void onSmidChanged(String smid) {
            emitSmid(smid);
        }

        @Override
        public void onUserIdChanged(String userId) {
            // A null user id is dropped here and emitUserid also drops empty strings, so only
            // non-empty ids reach Dart.
            if (userId == null) {
                return;
            }
            emitUserid(userId);
        }

        @Override
        public void onConcealChanged(String conceal) {

        }
    };

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "inke_atom");
        channel.setMethodCallHandler(this);

        registerSmidChannel(flutterPluginBinding);
        registerUseridChannel(flutterPluginBinding);

        appContext = flutterPluginBinding.getApplicationContext();
        AtomSdk.getInstance().addListener(atomListener);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // The listener is removed first, so no new SDK callback posts a delivery while teardown
        // clears the sinks.
        AtomSdk.getInstance().removeListener(atomListener);
        channel.setMethodCallHandler(null);

        // The channel fields are copied to locals and null-checked before their stream handlers
        // are cleared.
        EventChannel userId = useridChannel;
        EventChannel smid = smidChannel;

        if (userId != null) {
            userId.setStreamHandler(null);
        }
        if (smid != null) {
            smid.setStreamHandler(null);
        }
        // With the sinks null, any delivery already queued on MainThreadRunner finds no sink and
        // does nothing.
        useridSink = null;
        smidSink = null;
        smidChannel = null;
        appContext = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Every branch replies exactly once, and unknown method names get notImplemented.
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else if (call.method.equals("init")) {
            // init passes the Application from getApplication. If no context is stored and the
            // reflective lookup fails, null is passed.
            AtomSdk.getInstance().init(getApplication());
            result.success(true);
        } else if (call.method.equals("setLc")) {
            Object arguments = call.arguments;
            if (arguments == null) {
                result.success(false);
            } else {
                String lc = arguments.toString();
                AtomSdk.AtomEditor editor = AtomSdk.getInstance().edit();
                editor.setLc(lc);
                editor.apply();
                result.success(true);
            }
        } else if (call.method.equals("setCc")) {
            Object arguments = call.arguments;
            if (arguments == null) {
                result.success(false);
            } else {
                String lc = arguments.toString();
                AtomSdk.AtomEditor editor = AtomSdk.getInstance().edit();
                editor.setCc(lc);
                editor.apply();
                result.success(true);
            }
        } else if (call.method.equals("setCv")) {
            Object arguments = call.arguments;
            if (arguments == null) {
                result.success(false);
            } else {
                String cv = arguments.toString();
                AtomSdk.AtomEditor editor = AtomSdk.getInstance().edit();
                editor.setCv(cv);
                editor.apply();
                result.success(true);
            }
        } else if (call.method.equals("setUidSid")) {
            // Only the argument object as a whole is null-checked. uid and sid are read by key,
            // and either is null when the map lacks that key.
            if (call.arguments == null) {
                result.success(false);
            } else {
                String uid = call.argument("uid");
                String sid = call.argument("sid");
                AtomSdk.AtomEditor editor = AtomSdk.getInstance().edit();
                editor.setUidSid(uid, sid);
                editor.apply();
                result.success(true);
            }
        } else if (call.method.equals("setDevi")) {
            Object arguments = call.arguments;
            if (arguments == null) {
                result.success(false);
            } else {
                String devi = arguments.toString();
                AtomSdk.AtomEditor editor = AtomSdk.getInstance().edit();
                editor.setDevi(devi);
                editor.apply();
                result.success(true);
            }
        } else if (call.method.equals("setVv")) {
            Object arguments = call.arguments;
            if (arguments == null) {
                result.success(false);
            } else {
                String vv = arguments.toString();
                AtomSdk.AtomEditor editor = AtomSdk.getInstance().edit();
                editor.setVv(vv);
                editor.apply();
                result.success(true);
            }
        } else if (call.method.equals("setLogId")) {
            Object arguments = call.arguments;
            if (arguments == null) {
                result.success(false);
            } else {
                String logId = arguments.toString();
                AtomSdk.AtomEditor editor = AtomSdk.getInstance().edit();
                editor.setLogId(logId);
                editor.apply();
                result.success(true);
            }
        } else if (call.method.equals("setCpu")) {
            Object arguments = call.arguments;
            if (arguments == null) {
                result.success(false);
            } else {
                String cpu = arguments.toString();
                AtomSdk.AtomEditor editor = AtomSdk.getInstance().edit();
                editor.setCpu(cpu);
                editor.apply();
                result.success(true);
            }
        } else if (call.method.equals("setRam")) {
            Object arguments = call.arguments;
            if (arguments == null) {
                result.success(false);
            } else {
                String ram = arguments.toString();
                AtomSdk.AtomEditor editor = AtomSdk.getInstance().edit();
                editor.setRam(ram);
                editor.apply();
                result.success(true);
            }
        } else if (call.method.equals("setNdid")) {
            Object arguments = call.arguments;
            if (arguments == null) {
                result.success(false);
            } else {
                String ndid = arguments.toString();
                AtomSdk.AtomEditor editor = AtomSdk.getInstance().edit();
                editor.setNdid(ndid);
                editor.apply();
                result.success(true);
            }
        } else if (call.method.equals("setSourceInfo")) {
            Object arguments = call.arguments;
            if (arguments == null) {
                result.success(false);
            } else {
                String sourceInfo = arguments.toString();
                AtomSdk.AtomEditor editor = AtomSdk.getInstance().edit();
                editor.setSourceInfo(sourceInfo);
                editor.apply();
                result.success(true);
            }
        } else if (call.method.equals("setProto")) {
            Object arguments = call.arguments;
            if (arguments == null) {
                result.success(false);
            } else {
                String proto = arguments.toString();
                AtomSdk.AtomEditor editor = AtomSdk.getInstance().edit();
                editor.setProto(proto);
                editor.apply();
                result.success(true);
            }
        } else if (call.method.equals("setLocaleLanguage")) {
            Object arguments = call.arguments;
            if (arguments == null) {
                result.success(false);
            } else {
                String localeLanguage = arguments.toString();
                AtomSdk.AtomEditor editor = AtomSdk.getInstance().edit();
                editor.setLocaleLanguage(localeLanguage);
                editor.apply();
                result.success(true);
            }
        } else if (call.method.equals("setLocaleCountry")) {
            Object arguments = call.arguments;
            if (arguments == null) {
                result.success(false);
            } else {
                String localeCountry = arguments.toString();
                AtomSdk.AtomEditor editor = AtomSdk.getInstance().edit();
                editor.setLocaleCountry(localeCountry);
                editor.apply();
                result.success(true);
            }
        } else if (call.method.equals("getAppId")) {
            result.success(AtomSdk.getInstance().getAppEnv().getAppId());
        } else if (call.method.equals("getAtomMap") || call.method.equals("getOriginalAtomMap")) {
            result.success(AtomSdk.getInstance().getAppEnv().getAtomMap());
        } else if (call.method.equals("getAtomString")) {
            result.success(AtomSdk.getInstance().getAppEnv().getAtomString());
        } else if (call.method.equals("setLatitudeAndLongitude")) {
            // Both coordinates must be present. They are set on one editor and written by a single
            // apply.
            String latitude = call.argument("latitude");
            String longitude = call.argument("longitude");
            if (latitude == null || longitude == null) {
                result.success(false);
            } else {
                AtomSdk.AtomEditor editor = AtomSdk.getInstance().edit();
                editor.setLatitude(latitude);
                editor.setLongitude(longitude);
                editor.apply();
                result.success(true);
            }
        } else if (call.method.equals("setExtra")) {
            // Stores one extra entry under the given name. A missing name or value answers false
            // without opening an editor.
            String name = call.argument("name");
            String vv = call.argument("value");
            if (name == null || vv == null) {
                result.success(false);
            } else {
                AtomSdk.AtomEditor editor = AtomSdk.getInstance().edit();
                editor.setExtra(name, vv);
                editor.apply();
                result.success(true);
            }
        } else if ("setAfid".equals(call.method)) {
            // This setter has no null check: the argument goes to setAfid as it is, and the reply
            // is always true.
            String value = (String) call.arguments;
            AtomSdk.AtomEditor editor = AtomSdk.getInstance().edit();
            editor.setAfid(value);
            editor.apply();
            result.success(true);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Creates the SMID event channel. Its onListen stores the sink that emitSmid later writes to.
     */
    private void registerSmidChannel(FlutterPluginBinding binding) {
        EventChannel channel = new EventChannel(binding.getBinaryMessenger(),
                "inke_atom_channel_smid_generate");
        channel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink eventSink) {
                AtomFlutterPlugin.this.smidSink = eventSink;
            }

            @Override
            public void onCancel(Object arguments) {
            }
        });

        smidChannel = channel;
    }

    /**
     * Creates the user-id event channel in the same way; its sink feeds emitUserid.
     */
    private void registerUseridChannel(FlutterPluginBinding binding) {
        EventChannel channel = new EventChannel(binding.getBinaryMessenger(),
                "inke_atom_channel_userid_change");
        channel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink eventSink) {
                AtomFlutterPlugin.this.useridSink = eventSink;
            }

            @Override
            public void onCancel(Object arguments) {
            }
        });

        useridChannel = channel;
    }

    /**
     * Null or empty values are dropped before anything is posted. The sink is read when the
     * runnable runs, not when it is posted, so clearing it in between suppresses the delivery.
     */
    private void emitSmid(String cmd) {
        if (TextUtils.isEmpty(cmd)) {
            return;
        }
        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                if (smidSink != null) {
                    smidSink.success(cmd);
                }
            }
        });
    }

    private void emitUserid(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                if (useridSink != null) {
                    useridSink.success(userId);
                }
            }
        });
    }

    /**
     * Returns the context stored on attach, cast to Application. When none is stored, it calls
     * ActivityThread.currentApplication() through reflection and returns null if that throws or
     * yields null.
     */
    private Application getApplication() {
        Context context = appContext;
        if (context != null) {
            return (Application) context;
        } else {
            try {
                Class<?> activityThread = Class.forName("android.app.ActivityThread");
                Method currentApplication = activityThread.getMethod("currentApplication");
                context = (Context) currentApplication.invoke(null, (Object[]) null);
                if (null != context) {
                    return (Application) context;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

}
