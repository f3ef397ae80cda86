// Stand-in for the AppsFlyer SDK's com.appsflyer.AppsFlyerConversionListener (af-android-sdk, not
// on Maven Central): the callbacks through which the SDK hands over attribution results.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String errorMessage);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
