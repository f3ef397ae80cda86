/*
 * Lets Dart write to the native Logger and configure it over a method channel. The five one-letter
 * methods log the argument's text at the matching level and reply true; with no argument they
 * reply false and log nothing. init builds a LogConfig from named arguments and passes it to
 * Logger.init with the Application found by reflection. getLogPath reports the configured log
 * directory, or a default under the app's files directory.
 */
package p.log.plugin;

import android.app.Application;
import android.text.TextUtils;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.lang.reflect.Method;

import app.log.Logger;
import app.log.config.LogConfig;

public class LogPlugin implements FlutterPlugin, MethodCallHandler {

    private MethodChannel channel;

    /**
     * Finds the running Application through ActivityThread.currentApplication by reflection; any
     * failure is printed and yields null. Used by init and by the getLogPath fallback.
     */
    private Application getApplication() {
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

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "inke_log");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        switch (call.method) {
            case "e":
                if (call.arguments != null) {
                    // Any argument is logged through toString, so a map or list arrives as its
                    // string form.
                    Logger.error(call.arguments.toString());
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            case "w":
                if (call.arguments != null) {
                    Logger.warn(call.arguments.toString());
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            case "i":
                if (call.arguments != null) {
                    Logger.info(call.arguments.toString());
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            case "d":
                if (call.arguments != null) {
                    Logger.debug(call.arguments.toString());
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            case "v":
                if (call.arguments != null) {
                    Logger.verbose(call.arguments.toString());
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            case "getPlatformVersion":
                result.success("Android " + android.os.Build.VERSION.RELEASE);
                break;
            case "getLogPath":
                // A null config is treated as Logger not yet initialised, and the call fails with
                // code "-1".
                if (Logger.getConfig() != null) {
                    if (!TextUtils.isEmpty(Logger.getConfig().logPath)) {
                        result.success(Logger.getConfig().logPath);
                    } else {
                        // For example, with an empty logPath and a files directory of /files, the
                        // reply is "/files/log".
                        result.success(getApplication().getFilesDir() + "/log");
                    }
                } else {
                    result.error(String.valueOf(-1), "You should init IKLog first!", "You should init IKLog first!");
                }
                break;
            case "init":
                // Each key is copied only when present, so absent keys keep LogConfig's own
                // defaults.
                if (call.arguments != null) {
                    LogConfig config = new LogConfig();
                    if (call.argument("bizName") != null) {
                        config.bizName = call.argument("bizName");
                    }
                    if (call.argument("cachePath") != null) {
                        config.cachePath = call.argument("cachePath");
                    }
                    if (call.argument("logPath") != null) {
                        config.logPath = call.argument("logPath");
                    }
                    if (call.argument("logLevel") != null) {
                        // call.argument is cast to the field's type, so a Dart value of another
                        // type makes this assignment throw a ClassCastException.
                        config.logLevel = call.argument("logLevel");
                    }
                    if (call.argument("namePrefix") != null) {
                        config.namePrefix = call.argument("namePrefix");
                    }
                    if (call.argument("showLog") != null) {
                        config.showLog = call.argument("showLog");
                    }
                    if (call.argument("maxLogSize") != null) {
                        config.maxLogSize = call.argument("maxLogSize");
                    }

                    // The reply is true once Logger.init returns, using the Application from
                    // getApplication.
                    Logger.init(getApplication(), config, null);
                    result.success(true);
                } else {
                    result.error(String.valueOf(-1), "arguments can not be null!", "arguments can not be null!");
                }
                break;
            default:
                result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Only the handler is removed; the logger's configuration is not reset here.
        channel.setMethodCallHandler(null);
    }
}
