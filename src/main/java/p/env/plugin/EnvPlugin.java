/*
 * Exposes environment queries and switching to Dart over a method channel, and reports switches
 * back over the same channel. Setup is lazy. Every incoming call with a method name, including
 * unknown ones, first passes through ensureInitialized, which runs initEnv once with the
 * application context. Queries read straight from EnvironmentFacade. The single envListener turns
 * switching and switched callbacks into invokeMethod calls toward Dart. On detach the listener is
 * removed and the channel dropped.
 */
package p.env.plugin;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.env.EnvironmentFacade;
import app.env.core.Environment2;
import app.sdk.env.listener.EnvListener;
import app.log.Logger;

public class EnvPlugin implements FlutterPlugin, MethodCallHandler {

    private MethodChannel channel;
    private Context context;
    /**
     * A single instance for the plugin's lifetime, so the remove and add in initEnv and the remove
     * on detach all refer to the same listener.
     */
    private final EnvListener envListener = createEnvListener();
    /**
     * Set after the first initEnv and not cleared on detach.
     */
    private boolean initialized = false;

    private void replyEnvConfig(Result result) {
        Map<String, Object> config = EnvironmentFacade.getConfigs();
        // A null config map is replaced by an empty one, so Dart receives an empty map instead of
        // null.
        if (config == null) {
            config = new HashMap<>();
        }
        result.success(config);
    }

    private void replyDefaultEnv(Result result) {
        result.success(EnvironmentFacade.getDefaultEnv().getLabel());
    }

    private void replySupportedEnvs(Result result) {
        Set<String> set = EnvironmentFacade.getAvailableEnvs();
        // Copied into a list because the standard channel codec encodes lists but not sets; the
        // order follows the set's iteration order.
        List<String> list = new ArrayList<>(set);
        result.success(list);
    }

    /**
     * Returns false only after it has already sent an error reply, so callers must return at once
     * without replying again. For example, a call that arrives while context is null gets the
     * error and leaves initialized false, so the next call tries again.
     */
    private boolean ensureInitialized(Result result) {
        if (initialized) {
            return true;
        }
        if (context == null) {
            result.error("", "初始化失败，无法获取context", "初始化失败，无法获取context");
            return false;
        }
        initEnv(context);
        initialized = true;
        return true;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "inke_env");
        channel.setMethodCallHandler(this);
        context = flutterPluginBinding.getApplicationContext();
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        String method = call.method;
        // A null method name is refused without triggering initialisation.
        if (method == null) {
            result.notImplemented();
            return;
        }

        switch (method) {
            case "getPlatformVersion":
                if (!ensureInitialized(result)) {
                    return;
                }
                result.success("Android " + android.os.Build.VERSION.RELEASE);
                break;
            case "switchEnv":
                if (!ensureInitialized(result)) {
                    return;
                }
                switchEnv(call, result);
                break;
            case "getCurrentEnv":
                if (!ensureInitialized(result)) {
                    return;
                }
                replyCurrentEnv(result);
                break;
            case "getDefaultEnv":
                if (!ensureInitialized(result)) {
                    return;
                }
                replyDefaultEnv(result);
                break;
            case "supportEnvList":
                if (!ensureInitialized(result)) {
                    return;
                }
                replySupportedEnvs(result);
                break;
            case "getCurrentEnvConfig":
                if (!ensureInitialized(result)) {
                    return;
                }
                replyEnvConfig(result);
                break;
            default:
                // Even unknown methods initialise the environment before they are refused.
                if (!ensureInitialized(result)) {
                    return;
                }
                result.notImplemented();
                break;
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        // Removing the listener stops its callbacks from reaching the channel that was just set to
        // null.
        channel = null;
        EnvironmentFacade.removeListener(envListener);
    }

    private void initEnv(Context mContext) {
        EnvironmentFacade.init(mContext);
        // Removing before adding keeps a single registration of the listener if initEnv runs more
        // than once.
        EnvironmentFacade.removeListener(envListener);
        EnvironmentFacade.addListener(envListener);
        Logger.info("InkeEnvPlugin", "InkeEnvPlugin init");
    }

    /**
     * 获取当前环境
     *
     * @param result {@link java.lang.String}
     */
    private void replyCurrentEnv(Result result) {
        result.success(EnvironmentFacade.getCurrentEnv().getLabel());
    }

    /**
     * 设置环境
     *
     * @param call   {@link io.flutter.plugin.common.MethodCall} env
     * @param result {@link java.lang.Boolean} true-设置成功
     */
    private void switchEnv(MethodCall call, Result result) {
        String env = call.argument("env");
        // A missing env replies with an error and leaves the environment unchanged.
        if (env == null) {
            result.error("", "env字段不能为null", "");
            return;
        }
        EnvironmentFacade.switchEnv(Environment2.fromValue(env));
        // The reply is true once switchEnv returns, without checking the resulting environment.
        result.success(true);
    }

    private EnvListener createEnvListener() {
        return new EnvListener() {

            @Override
            public void onEnvSwitching(Environment2 currentEnv, Environment2 upcomingEnv) {
                // Sends both labels under the keys currentEnv and upcomingEnv. The channel field
                // is read when the callback fires, not when the listener is built.
                HashMap<String, String> result = new HashMap<>();
                result.put("currentEnv", currentEnv.getLabel());
                result.put("upcomingEnv", upcomingEnv.getLabel());
                channel.invokeMethod("invokeOnIntendingCallbacks", result);
            }

            @Override
            public void onEnvSwitched(Environment2 currentEnv) {
                HashMap<String, String> result = new HashMap<>();
                result.put("currentEnv", currentEnv.getLabel());
                channel.invokeMethod("invokeOnFinishedCallbacks", result);
            }
        };
    }
}
