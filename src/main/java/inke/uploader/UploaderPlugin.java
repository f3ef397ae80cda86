/*
 * A Flutter plugin that bridges the "inke_uploader" method channel to UploadManager. init hands
 * UploadManager a TokenUrlConfig, and configFragmentParam passes a URL and fragment size to
 * UploadFacade. upload and mutilFragmentUpload start transfers that push progress as JSON strings
 * on "inke_uploader_event", keyed by listenerId. The final outcome of each transfer answers the
 * original method call. The event sink is set by onListen and cleared by onCancel, and progress is
 * dropped while no Dart listener is subscribed.
 */
package inke.uploader;

import android.os.Build;
import android.text.TextUtils;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;

import com.app.common.thread.pool.ThreadPools;
import app.json.JsonUtils;
import app.upload.UploadFacade;
import app.upload.UploadListener;
import app.upload.UploadManager;

public class UploaderPlugin implements FlutterPlugin, MethodCallHandler {
    private MethodChannel methodChannel;

    private EventChannel eventChannel;

    /**
     * Non-null only while a Dart listener is subscribed. sendProgress checks it before each event.
     */
    private EventChannel.EventSink eventSink;

    /**
     * Reads type, filePath, opt and listenerId from the call. The Result is answered later from
     * the listener's onSuccess or onError, and onStart does nothing.
     */
    private void startUpload(final MethodCall call, final Result result) {
        Map<String, String> params = call.argument("queryParams");
        Map<String, String> headers = call.argument("headers");

        final String type = call.argument("type");
        final String filePath = call.argument("filePath");
        final String opt = call.argument("opt");
        final String listenerId = call.argument("listenerId");
        UploadManager.getInstance().upload(type, filePath, opt, new UploadListener() {
            public void onProgress(long totalSize, long bytesWritten) {
                sendProgress(listenerId, totalSize, bytesWritten);
            }

            public void onSuccess(String msg, String s, Headers response) {
                result.success(msg);
            }

            public void onStart() {
            }

            public void onError(int errorCode, String msg) {
                // The int code becomes the string error code, and the message is sent as both the
                // message and the details.
                result.error(String.valueOf(errorCode), msg, msg);
            }
        });
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        flutterPluginBinding.getApplicationContext();
        methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "inke_uploader");
        eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "inke_uploader_event");
        methodChannel.setMethodCallHandler(this);
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            public void onCancel(Object o) {
                eventSink = null;
            }

            public void onListen(Object o, EventChannel.EventSink eventSink) {
                UploaderPlugin.this.eventSink = eventSink;
            }
        });
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Handlers are cleared before the references are dropped, so the messenger stops
        // dispatching to this instance.
        methodChannel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
        methodChannel = null;
        eventChannel = null;
    }

    @Override
    public void onMethodCall(final MethodCall call, final Result result) {
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else if (call.method.equals("init")) {
            // init needs non-null arguments that contain tokenUrl. A missing argument map or a
            // missing key is answered with error code "-1".
            if (call.arguments != null) {
                String tokenUrl = call.argument("tokenUrl");
                if (tokenUrl == null) {
                    result.error(String.valueOf(-1), "tokenUrl can not be null!", "tokenUrl can not be null!");
                    return;
                }
                TokenUrlConfig urlConfig = new TokenUrlConfig(tokenUrl);
                UploadManager.getInstance().init(urlConfig);
                result.success(true);
            } else {
                result.error(String.valueOf(-1), "arguments can not be null!", "arguments can not be null!");
            }
        } else if (call.method.equals("upload")) {
            // The upload is submitted to a shared executor, so startUpload runs off the calling
            // thread. The Result is answered later from the listener callbacks.
            ThreadPools.EXECUTOR.get().submit(new Runnable() {
                @Override
                public void run() {
                    startUpload(call, result);
                }
            });
        } else if ("configFragmentParam".equals(call.method)) {
            String fragmentUrl = call.argument("tokenUrl");
            // TextUtils.isEmpty treats null and "" the same, so both are rejected.
            if (TextUtils.isEmpty(fragmentUrl)) {
                result.error(String.valueOf(-1), "tokenUrl can not be null or empty", "tokenUrl can not be null or empty");
                return;
            }
            Number number = call.argument("fragmentSize");
            // The standard codec delivers integers that do not fit in 32 bits as Long. Larger
            // values are rejected so intValue cannot wrap; for example, 2147483648 would otherwise
            // become -2147483648.
            if (number instanceof Long && number.longValue() > Integer.MAX_VALUE) {
                result.error(String.valueOf(-1), "fragmentSize can not > 2147483647", "fragmentSize can not > 2147483647");
                return;
            }
            UploadFacade.configure(fragmentUrl, number.intValue());
            result.success(true);
        } else if ("mutilFragmentUpload".equals(call.method)) {
            // The method name is matched exactly as spelled here.
            startMultiUpload(call, result);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Sends {"eventName":"progressCallback","listenerId":…,"progress":fraction}. A null listenerId
     * becomes "", and a totalSize of 0 reports 1.0 instead of dividing by zero; 512 of 2048 bytes
     * gives 0.25. A null JSON string is sent as "".
     */
    private void sendProgress(String listenerId, long totalSize, long bytesWritten) {
        if (eventSink != null) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("eventName", "progressCallback");
            params.put("listenerId", listenerId == null ? "" : listenerId);
            params.put("progress", totalSize == 0 ? 1.0 : (((double) bytesWritten) / totalSize));
            String jsonString = JsonUtils.toJson(params);
            eventSink.success(jsonString == null ? "" : jsonString);
        }
    }

    /**
     * Works like startUpload but without opt and uses the upload2 listener. Success returns the
     * JSON string, and an error passes the int code as the details.
     */
    private void startMultiUpload(final MethodCall call, final Result result) {
        final String type = call.argument("type");
        final String filePath = call.argument("filePath");
        final String listenerId = call.argument("listenerId");
        UploadManager.getInstance().uploadMultiFragment(type, filePath, new app.upload2.UploadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(long totalSize, long bytesWritten) {
                sendProgress(listenerId, totalSize, bytesWritten);
            }

            @Override
            public void onSuccess(String json) {
                result.success(json);
            }

            @Override
            public void onError(int code, String message) {
                result.error(String.valueOf(code), message, code);
            }
        });
    }


}
