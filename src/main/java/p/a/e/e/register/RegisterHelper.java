/*
 * Sends push registration requests to a server: a device-only registration with a token, a
 * uid-bound registration with a token, and a uid-bound unregistration. Each public entry point
 * returns immediately and does its work through PushUtils.runInBackground, where a RequestConfig
 * is built and posted through NetworkManager; outcomes are only logged, never returned. All
 * request bodies come from buildRequest, and each URL is the configured base URL with the
 * configured headers appended as query parameters. Configuration is read from PushFacade each time
 * a request is built.
 */
package p.a.e.e.register;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Headers;

import app.push.PushFacade;
import p.a.e.e.log.PushLog;
import p.a.e.e.push.util.PushUtils;
import p.a.e.e.push.util.RomInfoProvider;
import app.json.JsonUtils;
import app.log.Logger;
import app.network.NetworkManager;
import p.a.t.callback.ProgressResponseCallback;
import app.net.model.ApiResponse;
import app.net.model.JsonHolder;
import app.net.model.RequestConfig;

/**
 * 注册
 *
 */
public class RegisterHelper {

    /**
     * Registers a push token without a user; the device request carries no "id" field because it
     * is built with uid 0.
     */
    public static void registerByDeviceId(final Context context, final int pushType, final String token) {
        // The token goes to the platform log unconditionally here, while the PushLog copy appears
        // only when debug logging is on.
        Log.d("RegisterHelper", String.format(Locale.US, "registerByDeviceId pushType = %d, token = %s", pushType, token));
        PushLog.logDebug("RegisterHelper",  String.format(Locale.US, "pushType = %d, token = %s", pushType, token));
        PushUtils.runInBackground(() -> {

            // The request is built inside the background task, so the version lookup and
            // reflection probe in buildRequest stay off the calling thread.
            RequestConfig requestConfig = buildDeviceRequest(context);

            // Registration sends a one-element "meta" list holding this push type and token.
            ArrayList<PushTypeMeta> list = new ArrayList<>(1);
            list.add(new PushTypeMeta(pushType, token));
            requestConfig.reqBody.put("meta", list);
            NetworkManager.getInstance().postForObjectWithCode(requestConfig, new ProgressResponseCallback<ApiResponse>() {
                @Override
                public void onError(int errorCode, String errorMessage, Throwable e) {
                    Logger.e("RegisterHelper", String.format(Locale.getDefault(), "registerByDeviceId onFailure: %d ==> pushType= %d, token=%s ",
                            errorCode,
                            pushType,
                            token
                    ));
                }

                @Override
                public void onResponse(String traceId, int code, Headers response, ApiResponse apiResponse) {
                    // Both outcomes of a delivered response are logged at info level; nothing is
                    // retried or reported back to the caller.
                    if (apiResponse.isSuccess()) {
                        Logger.i("RegisterHelper", String.format(Locale.getDefault(), "registerByDeviceId onSuccess ==> pushType= %d, token=%s, resp=%s, traceId=%s",
                                pushType,
                                token,
                                apiResponse,
                                traceId
                        ));
                    } else {
                        Logger.i("RegisterHelper", String.format(Locale.getDefault(), "registerByDeviceId onFailed ==> pushType= %d, token=%s, resp=%s, traceId=%s",
                                pushType,
                                token,
                                apiResponse,
                                traceId
                        ));
                    }
                }
            });
        });
    }

    /**
     * Non-positive uids are ignored silently. Otherwise this is the same flow as
     * registerByDeviceId, but the URL comes from getRegisterUrl() and the body carries "id".
     */
    public static void register(final Context context, final long uid, final int pushType, final String token) {
        // Because this guard also rejects 0, buildRequest always includes "id" in the uid-bound
        // body.
        if(uid <= 0) {
            return;
        }
        Log.d("RegisterHelper", String.format(Locale.US, "uid = %d, pushType = %d, token = %s", uid, pushType, token));
        PushLog.logDebug("RegisterHelper",  String.format(Locale.US, "uid = %d, pushType = %d, token = %s", uid, pushType, token));
        PushUtils.runInBackground(() -> {

            RequestConfig requestConfig = buildUidRequest(context, uid);

            ArrayList<PushTypeMeta> list = new ArrayList<>(1);
            list.add(new PushTypeMeta(pushType, token));
            requestConfig.reqBody.put("meta", list);
            NetworkManager.getInstance().postForObjectWithCode(requestConfig, new ProgressResponseCallback<ApiResponse>() {
                @Override
                public void onError(int errorCode, String errorMessage, Throwable e) {
                    Logger.e("RegisterHelper", String.format(Locale.getDefault(), "register onFailure: %d ==> pushType= %d, token=%s, uid=%s",
                            errorCode,
                            pushType,
                            token,
                            uid
                    ));
                }

                @Override
                public void onResponse(String traceId, int code, Headers response, ApiResponse apiResponse) {
                    if (apiResponse.isSuccess()) {
                        Logger.i("RegisterHelper", String.format(Locale.getDefault(), "register onSuccess ==> pushType= %d, token=%s, resp=%s, traceId=%s, uid=%s",
                                pushType,
                                token,
                                apiResponse,
                                traceId,
                                uid
                        ));
                    } else {
                        Logger.i("RegisterHelper", String.format(Locale.getDefault(), "register onFailed ==> pushType= %d, token=%s, resp=%s, traceId=%s, uid=%s",
                                pushType,
                                token,
                                apiResponse,
                                traceId,
                                uid
                        ));
                    }
                }
            });
        });
    }

    /**
     * Posts the same uid-bound body to the register URL but without a "meta" list; non-positive
     * uids return before any work.
     */
    public static void unRegister(final Context context, final long uid) {
       if(uid <= 0) {
           return;
       }

        Log.d("RegisterHelper", "unRegister: uid = " + uid);

        PushUtils.runInBackground(() -> {
            RequestConfig requestConfig = buildUidRequest(context, uid);
            // Uses the plain post call with ApiResponse parsing; the parsed object or the HTTP
            // code is only logged.
            NetworkManager.getInstance().post(requestConfig, new JsonHolder<>(ApiResponse.class), new NetworkManager.ResultCallback() {
                @Override
                public void onError(int httpCode) {
                    Log.e("RegisterHelper", "unRegister onFailure: " + httpCode);
                }

                @Override
                public void onSuccess(Object object) {
                    Log.d("RegisterHelper", "unRegister onSuccess: " + object);
                }
            });
        });
    }

    /**
     * Derives an integer from versionName by zero-padding every one-digit part after the first, so
     * "3.2.15" gives "3"+"02"+"15" = 30215 and "3.12.1" gives 31201. Returns 0 when there is no
     * PackageManager, and 1 when the name is missing or the joined digits do not parse as an int.
     */
    private static int getVersionCode(Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return 0;
        }
        try {
            String versionName = pm.getPackageInfo(context.getPackageName(), 0).versionName;
            StringBuilder versionCodeBuilder = new StringBuilder();
            String[] parts = versionName.split("\\.");
            for (int i = 0; i < parts.length; i++) {
                String sp = parts[i];
                if (i == 0) {
                    versionCodeBuilder.append(sp);
                } else if (sp.length() == 1) {
                    versionCodeBuilder.append("0");
                    versionCodeBuilder.append(sp);
                } else {
                    versionCodeBuilder.append(sp);
                }
            }
            // Overflow or non-digit parts throw NumberFormatException, which is caught below.
            return Integer.parseInt(versionCodeBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }

    private static RequestConfig buildUidRequest(Context context, long uid) {
        // getRegisterUrl() is used as the base URL for uid-bound requests.
        String reqUrl = appendQueryParams(getPushConfig().getRegisterUrl(),
                getPushConfig().getHeaders());
        // Passing the real uid makes buildRequest add the "id" field.
        return buildRequest(context, reqUrl, uid);
    }

    private static RequestConfig buildDeviceRequest(Context context) {
        // getDeviceRegisterUrl() is used as the base URL for device-only requests.
        String reqUrl = appendQueryParams(getPushConfig().getDeviceRegisterUrl(),
                getPushConfig().getHeaders());
        // Passing 0 keeps "id" out of the body for device-only registration.
        return buildRequest(context, reqUrl, 0);
    }

    /**
     * Every request, whether register or unregister, carries this same device description. Callers
     * add "meta" afterwards through requestConfig.reqBody, so this map must stay mutable.
     */
    private static RequestConfig buildRequest(Context context, String reqUrl, long uid) {
        RequestConfig requestConfig = new RequestConfig();
        requestConfig.reqUrl = reqUrl;
        requestConfig.reqType = NetworkManager.HttpMethod.POST;
        requestConfig.buildType = NetworkManager.BuildType.JSON;
        HashMap<String, Object> reqBody = new HashMap<>();
        //平台
        reqBody.put("platform", 2);
        //app id
        reqBody.put("app_id", getPushConfig().getRegion());
        //版本
        reqBody.put("version", getVersionCode(context));
        //设备品牌
        reqBody.put("model", Build.BRAND);
        //用户id
        if (uid != 0) {
            reqBody.put("id", String.valueOf(uid));
        }
        //设备ID
        reqBody.put("device_id", getPushConfig().getSmid());
        // The device info from RomInfoProvider gets the vendor push support flag set before it is
        // serialized to JSON under "rom".
        RomInfoProvider.DeviceInfo deviceInfo = RomInfoProvider.getDeviceInfo();

        deviceInfo.setSupportOpush(isOppoPushSupported());

        //厂商类型
        reqBody.put("rom", JsonUtils.toJson(deviceInfo));
        //通知是否开启
        reqBody.put("notify_enable", PushUtils.areNotificationsEnabled(context) ? 1 : 0);

        // Logs the whole body at info level on every request, independent of the debug switch.
        PushLog.logInfo("RegisterHelper",  "buildRequest reqBody:" + reqBody);
        requestConfig.reqBody = reqBody;
        return requestConfig;
    }

    /**
     * Returns 1 only when a vendor push manager class is present and its static isSupportPush call
     * returns true, else 0. Because the class is reached by reflection, there is no compile-time
     * dependency, and apps without that SDK simply get 0.
     */
    public static int isOppoPushSupported() {
        int code = 0;
        try{
            Class<?> heytapClz = Class.forName("com.heytap.msp.push.HeytapPushManager");
            Method method = heytapClz.getMethod("isSupportPush");
            Object invoke = method.invoke(null);
            // A null result counts as unsupported; a non-Boolean result throws ClassCastException,
            // which the general catch handles.
            if (invoke != null && (Boolean) invoke) {
                code = 1;
            }
        } catch (ClassNotFoundException | NoSuchMethodException|IllegalAccessException|InvocationTargetException e) {
            // Reflection failures, including a missing SDK class, are logged at info level; other
            // exceptions go to the error log below.
            Logger.i("RegisterHelper", "isSupportOPush: 反射失败，未集成OPPO推送， " + e.getMessage());
        } catch (Exception e) {
            Logger.e("RegisterHelper", "isSupportOPush: " + e.getMessage());
            PushLog.logInfo("RegisterHelper","BuildProps isSupportOPush error:" + e.getMessage());
        }
        return code;
    }

    /**
     * 给URL地址 追加参数
     *
     * @param baseUrl    基础地址
     * @param parameters 参数
     * @return url
     */
    private static String appendQueryParams(String baseUrl, Map<String, String> parameters) {
        // A null or empty base URL throws IllegalAccessError instead of building a request, and it
        // propagates out of the background task.
        if (TextUtils.isEmpty(baseUrl)) {
            throw new IllegalAccessError("URL为空");
        }
        StringBuilder stringBuilder = new StringBuilder();
        // Chooses the joiner: a URL that already has query parameters gets "&", otherwise "?" is
        // added unless the URL already ends with it. For example, "/reg" becomes "/reg?" and
        // "/reg?k=v" becomes "/reg?k=v&".
        if (Uri.parse(baseUrl).getQueryParameterNames().size() != 0) {
            stringBuilder.append(baseUrl).append("&");
        } else {
            stringBuilder.append(baseUrl);
            if (baseUrl.charAt(baseUrl.length() - 1) != '?') {
                stringBuilder.append("?");
            }
        }

        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                String key = entry.getKey();
                // Entries with null values are skipped entirely, key included.
                if (entry.getValue() == null) {
                    continue;
                }
                String value = entry.getValue();
                // Adds "&" only between parameters, so a=1 and b=2 on the "/reg?" prefix yield
                // "/reg?a=1&b=2".
                char last = stringBuilder.charAt(stringBuilder.length() - 1);
                if (last != '?' && last != '&') {
                    stringBuilder.append("&");
                }
                try {
                    // Only values are UTF-8 URL-encoded; keys are appended as given.
                    stringBuilder.append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Holds one push type and token pair for the "meta" list of a registration body.
     */
    private static class PushTypeMeta {
        int push_type;
        String token;

        PushTypeMeta(int pushType, String token) {
            this.push_type = pushType;
            this.token = token;
        }
    }

    /**
     * Reads the shared PushFacade configuration on each call, so config changes apply to the next
     * request built.
     */
    private static PushFacade.PushConfig getPushConfig() {
        return PushFacade.getInstance().getConfig();
    }

}
