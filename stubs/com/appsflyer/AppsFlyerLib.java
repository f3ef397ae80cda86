// Stand-in for the AppsFlyer SDK's com.appsflyer.AppsFlyerLib (af-android-sdk, not on Maven
// Central). There is no AppsFlyer service here: the device keeps its own AppsFlyer UID (made once
// per install, in the SDK's format "<millis>-<random>") and the customer user id, holds the
// listeners it is given, and passes on only the conversion data and deep link results that a
// caller delivers (deliverConversionData / deliverConversionFailure / deliverDeepLink), none while
// stopped or before start.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import java.security.SecureRandom;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private volatile String devKey;
    private volatile AppsFlyerConversionListener conversionListener;
    private volatile DeepLinkListener deepLinkListener;
    private volatile boolean started;
    private volatile boolean stopped;
    private volatile String customerUserId;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.conversionListener = listener;
        return this;
    }

    public void start(Context context) {
        started = devKey != null;
    }

    public void stop(boolean isStopped, Context context) {
        stopped = isStopped;
    }

    public synchronized String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(new SecureRandom().nextLong());
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    /**
     * Only stored: nothing here sends it, where the SDK attaches it to the events it reports.
     */
    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public void subscribeForDeepLink(DeepLinkListener listener) {
        deepLinkListener = listener;
    }

    /** The attribution result arriving for this install; dropped unless the SDK is running. */
    public void deliverConversionData(Map<String, Object> data) {
        AppsFlyerConversionListener listener = conversionListener;
        if (started && !stopped && listener != null) {
            listener.onConversionDataSuccess(data);
        }
    }

    public void deliverConversionFailure(String message) {
        AppsFlyerConversionListener listener = conversionListener;
        if (started && !stopped && listener != null) {
            listener.onConversionDataFail(message);
        }
    }

    /** A deep link lookup finished; handed to the subscribed listener. */
    public void deliverDeepLink(DeepLinkResult result) {
        DeepLinkListener listener = deepLinkListener;
        if (started && !stopped && listener != null) {
            listener.onDeepLinking(result);
        }
    }
}
