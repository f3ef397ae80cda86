/*
 * A Flutter plugin on the "luban_launcher" channel that sends three methods to the Launcher
 * singleton. init turns a list of channel maps into a RequestBatch and starts the launcher.
 * setAuthStatus forwards a boolean, and getPlatformVersion replies with the OS release. Malformed
 * arguments for init and setAuthStatus are answered with success(false) rather than an error.
 */
package luban.launcher;

import android.os.Build;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.List;
import java.util.Map;

import comm.facade.RequestBatch;
import app.launcher.Launcher;
import app.log.Logger;

/**
 * LubanLauncherPlugin
 */
public class LubanLauncherPlugin implements FlutterPlugin, MethodCallHandler {
    private MethodChannel channel;

    private void setupNotificationChannels(MethodCall call, Result result) {
        Object arguments = call.argument("channels");
        // Anything other than a non-empty list is logged and answered with false, and the Launcher
        // is not touched.
        if (!(arguments instanceof List) || ((List<?>) arguments).isEmpty()) {
            Logger.error("LubanLauncherPlugin", "通知消息通道配置参数错误，channels 必须是数组，且不能为空！");
            result.success(false);
            return;
        }
        List<?> items = (List<?>) arguments;
        RequestBatch batch = new RequestBatch();
        for (Object channelObj : items) {
            // Entries that are not maps are skipped silently. A list with no maps still starts the
            // Launcher with an empty batch and replies true.
            if (channelObj instanceof Map) {
                Map<?, ?> channelMap = (Map<?, ?>) channelObj;
                // Each field is cast directly, so a value of another type makes the cast throw.
                String groupId = (String) channelMap.get("groupId");
                String groupName = (String) channelMap.get("groupName");
                String channelId = (String) channelMap.get("channelId");
                String channelName = (String) channelMap.get("channelName");
                Integer importance = (Integer) channelMap.get("importance");
                // A missing importance or a value of 6 becomes -1000 before setPriority, e.g.
                // {"importance":6} gives priority -1000. All other values pass through unchanged.
                if (importance == null || importance == 6) {
                    importance = -1000;
                }
                RequestBatch.Item item = new RequestBatch.Item(groupId, groupName, channelId, channelName);
                item.setPriority(importance);
                batch.add(item);
            }
        }
        Launcher.getInstance().start(batch);
        result.success(true);
    }

    private void handleSetAuthStatus(MethodCall call, Result result) {
        // The whole arguments object must be a Boolean, not a map. Anything else replies false
        // without calling the Launcher.
        Object obj = call.arguments;
        if (obj instanceof Boolean) {
            boolean grant = (boolean) obj;
            Launcher.getInstance().setAuthStatus(grant);
            result.success(true);
        } else {
            result.success(false);
        }
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "luban_launcher");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Only the handler is cleared; the channel field keeps its reference.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        switch (call.method) {// 获取 Android 版本
            case "getPlatformVersion": {
                replyPlatformVersion(result);
                break;
            }// 初始化
            case "init": {
                setupNotificationChannels(call, result);
                break;
            }// 授权
            case "setAuthStatus": {
                handleSetAuthStatus(call, result);
                break;
            }// 兜底
            default: {
                result.notImplemented();
                break;
            }
        }
    }

    private void replyPlatformVersion(@NonNull Result result) {
        result.success("Android " + Build.VERSION.RELEASE);
    }
}
