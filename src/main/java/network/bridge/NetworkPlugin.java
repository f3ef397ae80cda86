/*
 * Exposes HTTP GET and POST to Flutter over a method channel, backed by NetworkManager. Each
 * request URL first gets the AtomSdk common parameters and the caller's queryParams appended by
 * buildUrl, and is then checked with HttpUrl.parse; an empty or unparsable URL is answered with
 * paramError. The get and post calls reply with the raw response string. The parse-type calls
 * reply with a map of headers, body and code, where the body is bytes when parseType is 2 and text
 * otherwise. Two more calls switch EncryptInterceptor on or off globally and add hosts to its
 * whitelist.
 */
package network.bridge;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Headers;
import okhttp3.HttpUrl;

import app.atom.model.AtomSdk;
import app.encrypt.EncryptInterceptor;
import app.network.NetworkManager;
import p.a.t.callback.ProgressResponseCallback;
import app.net.model.ApiResponse;
import app.net.model.JsonHolder;
import app.net.model.RequestConfig;
import app.log.Logger;

import static network.bridge.ErrorResponses.paramError;
import static network.bridge.ErrorResponses.replyError;

public class NetworkPlugin implements FlutterPlugin, MethodCallHandler {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private MethodChannel methodChannel;
    /**
     * Set on attach only if the binding's context is an Application; otherwise getApplication
     * falls back to reflection.
     */
    private Application application;

    public NetworkPlugin() {

    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "inke_network");
        methodChannel.setMethodCallHandler(this);

        final Context applicationContext = flutterPluginBinding.getApplicationContext();
        this.application = applicationContext instanceof Application ? ((Application) applicationContext) : null;

    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        methodChannel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull final Result result) {
        // Dispatches by method name. get2 and its alias share one handler, and post2 and its alias
        // share another.
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + android.os.Build.VERSION.RELEASE);
        } else if (call.method.equals("init")) {
            // Replies success(null) right after handing over the Application, which can be null if
            // both the stored value and the reflection lookup are missing.
            NetworkManager.getInstance().init(getApplication());
            result.success(null);
        } else if (call.method.equals("get")) {
            get(call, result);
        } else if (call.method.equals("post")) {
            post(call, result);
        } else if (call.method.equals("get2") || call.method.equals("inkeGet")) {
            getWithParseType(call, result);
        } else if (call.method.equals("post2") || call.method.equals("inkePost")) {
            postWithParseType(call, result);
        } else if (call.method.equals("enableRequestObfuscation")) {
            enableObfuscation(call, result);
        } else if (call.method.equals("addBizObfuscationHosts")) {
            addObfuscationHosts(call, result);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Only a Boolean argument changes the global EncryptInterceptor flag; any other argument is
     * ignored, and the reply is still true.
     */
    private void enableObfuscation(MethodCall call, Result result) {
        if (call.arguments instanceof Boolean) {
            //noinspection ConstantConditions
            EncryptInterceptor.setGlobalEnable((Boolean) call.arguments);
        }
        result.success(true);
    }

    /**
     * Expects a list of host strings. Entries that are not strings, and empty strings, are
     * skipped, and the reply is true even when nothing was added or the argument was not a list.
     */
    private void addObfuscationHosts(MethodCall call, Result result) {
        if (call.arguments instanceof List) {
            //noinspection ConstantConditions
            final List<?> list = (List<?>) call.arguments;
            for (Object o : list) {
                if (o instanceof String) {
                    String host = (String) o;
                    if (!TextUtils.isEmpty(host)) {
                        EncryptInterceptor.addWhitelist(host);
                    }
                }
            }
        }
        result.success(true);
    }

    /**
     * Plain GET: needParse is false, and success replies with the response string alone, without
     * headers or status code.
     */
    private void get(MethodCall call, final Result result) {
        String url = call.argument("url");
        // Common parameters with null values removed. Both this map and queryParams are passed to
        // buildUrl, so a key present in both is appended once for each map.
        Map<String, Object> defMap = filterStringValues(AtomSdk.getInstance().getAtomModel().getParamsMap());
        Map<String, Object> argParam = call.argument("queryParams");
        Map<String, String> argHeaders = call.argument("headers");
        // url is reassigned here, and becomes an empty string when the url argument was absent.
        url = buildUrl(url, defMap, argParam);
        Logger.log("request get: " + url);

        // An absent url comes back from buildUrl as an empty string, and HttpUrl.parse returns
        // null for URLs it cannot read, such as those without an http or https scheme. Both cases
        // reply with paramError and send no request.
        if (TextUtils.isEmpty(url) || HttpUrl.parse(url) == null) {
            replyError(result, paramError, "url异常");
            return;
        }
        RequestConfig config = new RequestConfig();
        config.reqUrl = url;
        config.reqType = NetworkManager.HttpMethod.GET;
        config.headers = argHeaders;
        config.needParse = false;
        JsonHolder<ApiResponse> jsonHolder = new JsonHolder<>(ApiResponse.class);
        // An effectively final copy for the callback's log lines, because url itself was
        // reassigned.
        final String finalUrl = url;
        NetworkManager.getInstance().get(config, jsonHolder, new NetworkManager.ResultCallback<String>() {
            @Override
            public void onError(int code) {
                Logger.log(String.format("get %s ==> response failed, error code: %s", finalUrl, code));
                // Error replies carry the numeric code as a string and no details.
                MainThreadRunner.run(() -> result.error(String.valueOf(code), "request failed", null));
            }

            @Override
            public void onSuccess(String response) {
                Logger.log(String.format("get %s success ==> %s", finalUrl, response));
                MainThreadRunner.run(() -> result.success(response));
            }
        });
    }


    /**
     * Unlike get, this merges the common parameters and queryParams into one map first, so the
     * caller's value wins for a shared key: common uid=1 with queryParams uid=2 yields only uid=2.
     */
    private void getWithParseType(MethodCall call, final Result result) {
        String url = call.argument("url");
        Map<String, Object> argParam = call.argument("queryParams");
        Map<String, String> argHeaders = call.argument("headers");
        // parseType defaults to 0 when absent. Only 2 selects the byte[] path; every other value
        // selects text.
        Integer type = call.argument("parseType");
        if (null == type) {
            type = 0;
        }
        Map<String, Object> defMap = filterStringValues(AtomSdk.getInstance().getAtomModel().getParamsMap());

        Map<String, Object> finalParams = new HashMap<>(defMap);
        if (argParam != null) {
            finalParams.putAll(argParam);
        }

        String finalUrl = buildUrl(url, finalParams);
        Logger.log("request get: " + finalUrl);

        if (TextUtils.isEmpty(finalUrl) || HttpUrl.parse(finalUrl) == null) {
            replyError(result, paramError, "url异常");
            return;
        }
        RequestConfig config = new RequestConfig();
        config.reqUrl = finalUrl;
        config.headers = argHeaders;
        if (type == 2) {
            getForBytes(result, finalUrl, config);
        } else {
            getForText(result, finalUrl, config);
        }
    }

    /**
     * Uses the same URL merging and validation as getWithParseType, then sends the body with
     * BuildType.TEXT before choosing the byte[] or text reply by parseType.
     */
    private void postWithParseType(MethodCall call, final Result result) {
        String url = call.argument("url");
        Map<String, Object> argParam = call.argument("queryParams");
        Map<String, String> argHeaders = call.argument("headers");
        Map<String, Object> argBody = call.argument("body");
        Integer type = call.argument("parseType");
        if (null == type) {
            type = 0;
        }
        Map<String, Object> defMap = filterStringValues(AtomSdk.getInstance().getAtomModel().getParamsMap());

        Map<String, Object> finalParams = new HashMap<>(defMap);
        if (argParam != null) {
            finalParams.putAll(argParam);
        }
        String finalUrl = buildUrl(url, finalParams);
        Logger.log("request post: " + finalUrl);

        if (TextUtils.isEmpty(finalUrl) || HttpUrl.parse(finalUrl) == null) {
            replyError(result, paramError, "url异常");
            return;
        }
        RequestConfig config = new RequestConfig();
        config.reqUrl = finalUrl;
        config.headers = argHeaders;
        config.buildType = NetworkManager.BuildType.TEXT;
        // Copied into a new HashMap, or an empty map when no body was given, so the request always
        // has a non-null body.
        config.reqBody = argBody != null ? new HashMap<>(argBody) : new HashMap<>();

        if (type == 2) {
            postForBytes(result, finalUrl, config);
        } else {
            postForText(result, finalUrl, config);
        }
    }

    /**
     * The POST counterpart of get: same URL building and validation, the raw string reply, and an
     * empty body map when none was given.
     */
    private void post(MethodCall call, final Result result) {
        String url = call.argument("url");
        Map<String, Object> defMap = filterStringValues(AtomSdk.getInstance().getAtomModel().getParamsMap());
        Map<String, Object> argParam = call.argument("queryParams");
        Map<String, String> argHeaders = call.argument("headers");
        Map<String, Object> argBody = call.argument("body");
        url = buildUrl(url, defMap, argParam);
        Logger.log("request post: " + url);

        if (TextUtils.isEmpty(url) || HttpUrl.parse(url) == null) {
            replyError(result, paramError, "url异常");
            return;
        }
        RequestConfig config = new RequestConfig();
        config.reqUrl = url;
        config.reqType = NetworkManager.HttpMethod.POST;
        config.headers = argHeaders;
        config.buildType = NetworkManager.BuildType.TEXT;
        config.needParse = false;
        config.reqBody = argBody != null ? new HashMap<>(argBody) : new HashMap<>();

        JsonHolder<ApiResponse> jsonHolder = new JsonHolder<>(ApiResponse.class);
        final String finalUrl = url;
        NetworkManager.getInstance().post(config, jsonHolder, new NetworkManager.ResultCallback<String>() {
            @Override
            public void onError(int code) {
                Logger.log(String.format("post %s ==> response failed, error code: %s", finalUrl, code));
                MainThreadRunner.run(() -> result.error(String.valueOf(code), "request failed", null));
            }

            @Override
            public void onSuccess(String response) {
                Logger.log(String.format("post %s success ==> %s", finalUrl, response));
                MainThreadRunner.run(() -> result.success(response));
            }
        });
    }


    /**
     * Success replies with a map of headers, body and code, the body as a String. Errors put msg
     * in the error message and the throwable's string in details, which is "null" when there is no
     * throwable.
     */
    private void getForText(Result result, String url, RequestConfig config) {
        NetworkManager.getInstance().getForObjectWithCode(config, new ProgressResponseCallback<String>() {
            @Override
            public void onError(int code, String msg, Throwable throwable) {
                Logger.log(String.format("get %s ==> response failed, code: %s, msg = %s, throwable = %s", url, code, msg, throwable));
                MainThreadRunner.run(() -> result.error(String.valueOf(code), "request failed: " + msg, "" + throwable));
            }

            @Override
            public void onResponse(String reqId, int code, okhttp3.Headers headers, String response) {
                Map<String, String> headersMap = toHeaderMap(headers);
                Logger.log(String.format("get %s success ==> traceId=%s\tcode=%s\theaders = %s\tresponse=%s", url, reqId, code, headersMap, response));

                Map<String, Object> map = new HashMap<>();
                map.put("headers", headersMap);
                map.put("body", response);
                map.put("code", code);
                MainThreadRunner.run(() -> result.success(map));

            }
        });
    }

    /**
     * Same reply shape as getForText, but the body is a byte[], which the Flutter standard codec
     * delivers as a Uint8List; the body is left out of the log.
     */
    private void getForBytes(Result result, String url, RequestConfig config) {
        NetworkManager.getInstance().getForObjectWithCode(config, new ProgressResponseCallback<byte[]>() {
            @Override
            public void onError(int code, String msg, Throwable throwable) {
                Logger.log(String.format("get %s ==> response failed, code: %s, msg = %s, throwable = %s", url, code, msg, throwable));
                MainThreadRunner.run(() -> result.error(String.valueOf(code), "request failed: " + msg, "" + throwable));
            }

            @Override
            public void onResponse(String reqId, int code, okhttp3.Headers headers, byte[] response) {
                Map<String, String> headersMap = toHeaderMap(headers);
                Logger.log(String.format("get %s success ==> traceId=%s\tcode=%s\theaders = %s\tresponse type = byte[]", url, reqId, code, headersMap));

                Map<String, Object> map = new HashMap<>();
                map.put("headers", headersMap);
                map.put("body", response);
                map.put("code", code);
                MainThreadRunner.run(() -> result.success(map));
            }
        });
    }

    /**
     * The POST form of getForText, with the same reply map and the same error details.
     */
    private void postForText(final Result result, final String url, RequestConfig config) {
        NetworkManager.getInstance().postForObjectWithCode(config, new ProgressResponseCallback<String>() {
            @Override
            public void onError(int code, String msg, Throwable throwable) {
                Logger.log(String.format("post %s ==> response failed, code: %s, msg = %s, throwable = %s", url, code, msg, throwable));

                MainThreadRunner.run(() -> result.error(String.valueOf(code), "request failed: " + msg, "" + throwable));
            }

            @Override
            public void onResponse(String reqId, int code, okhttp3.Headers headers, String response) {
                Map<String, String> headersMap = toHeaderMap(headers);
                Logger.log(String.format("post %s success ==> traceId=%s\tcode=%s\theaders = %s\tresponse=%s", url, reqId, code, headersMap, response));
                Map<String, Object> map = new HashMap<>();
                map.put("headers", headersMap);
                map.put("body", response);
                map.put("code", code);
                MainThreadRunner.run(() -> result.success(map));

            }
        });
    }

    /**
     * The POST form of getForBytes: the body is returned as byte[], and only its type is logged.
     */
    private void postForBytes(final Result result, final String url, RequestConfig config) {
        NetworkManager.getInstance().postForObjectWithCode(config, new ProgressResponseCallback<byte[]>() {
            @Override
            public void onError(int code, String msg, Throwable throwable) {
                Logger.log(String.format("post %s ==> response failed, code: %s, msg = %s, throwable = %s", url, code, msg, throwable));

                MainThreadRunner.run(() -> result.error(String.valueOf(code), "request failed: " + msg, "" + throwable));
            }

            @Override
            public void onResponse(String reqId, int code, okhttp3.Headers headers, byte[] response) {
                Map<String, String> headersMap = toHeaderMap(headers);
                Logger.log(String.format("post %s success ==> traceId=%s\tcode=%s\theaders = %s\tresponse type=byte[]", url, reqId, code, headersMap));

                Map<String, Object> map = new HashMap<>();
                map.put("headers", headersMap);
                map.put("body", response);
                map.put("code", code);
                MainThreadRunner.run(() -> result.success(map));
            }
        });

    }

    /**
     * Flattens the OkHttp headers to one value per name. Headers.get returns the last value, so a
     * header sent twice keeps only its second value.
     */
    private Map<String, String> toHeaderMap(Headers headers) {
        Map<String, String> headersMap = new HashMap<>();
        for (String name : headers.names()) {
            if (name == null) {
                continue;
            }
            headersMap.put(name, headers.get(name));
        }
        return headersMap;
    }

    /**
     * 向url中拼接参数
     */
    @SafeVarargs
    public final String buildUrl(String url, Map<String, Object>... map) {
        // An empty or null url returns an empty string, which the callers treat as invalid.
        if (TextUtils.isEmpty(url))
            return "";
        StringBuffer stringBuffer = new StringBuffer();
        Uri uri = Uri.parse(url);
        Set<String> paramsNameSet = uri.getQueryParameterNames();
        // A URL that already has query parameters is kept as is. Otherwise a trailing '?' is
        // ensured, so that the first pair needs no '&'.
        if (paramsNameSet.size() != 0) {
            stringBuffer.append(url);
        } else {
            if (url.charAt(url.length() - 1) != '?') {
                stringBuffer.append(url + "?");
            } else {
                stringBuffer.append(url);
            }
        }

        // Maps are read in argument order, and null or empty maps are skipped; with nothing
        // appended, a URL without a query still ends in '?'.
        if (map != null) {
            int length = map.length;
            for (int i = 0; i < length; i++) {
                if (map[i] != null && map[i].size() > 0) {
                    Set<Map.Entry<String, Object>> entries = map[i].entrySet();
                    for (Map.Entry<String, Object> entry : entries) {
                        // Entries with null values are left out entirely rather than written as
                        // empty.
                        if (entry.getValue() == null) {
                            continue;
                        }
                        try {
                            String name = entry.getKey();
                            Object value = entry.getValue();
                            // An '&' is added unless the buffer still ends with '?', that is,
                            // unless this is the first pair after a bare '?'.
                            if (stringBuffer.lastIndexOf("?") != stringBuffer.length() - 1) {
                                stringBuffer.append("&");
                            }
                            stringBuffer.append(name).append("=").append(URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            // 该字符集不支持异常
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Returns the Application stored at attach if there is one, or else asks
     * ActivityThread.currentApplication by reflection; it returns null when that gives nothing or
     * throws.
     */
    private Application getApplication() {

        if (this.application != null) {
            return this.application;
        }
        try {
            Class<?> c = Class.forName("android.app.ActivityThread");
            Method m = c.getMethod("currentApplication");
            Object o = m.invoke(null, new Object[]{});
            if (o != null) {
                return ((Application) o);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies only the entries with non-null values into a new Map<String, Object>, so the result
     * can be merged with the channel's queryParams. A null or empty input gives an empty map.
     */
    private Map<String, Object> filterStringValues(Map<String, String> map) {
        Map<String, Object> cleanMap = new HashMap<>();
        if (map != null && !map.isEmpty()) {
            final Set<Map.Entry<String, String>> entries = map.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                if (entry.getValue() != null && entry.getValue() instanceof String) {
                    cleanMap.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return cleanMap;
    }

}
