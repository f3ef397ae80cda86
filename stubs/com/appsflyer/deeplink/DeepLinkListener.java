// Stand-in for the AppsFlyer SDK's com.appsflyer.deeplink.DeepLinkListener (af-android-sdk, not on
// Maven Central): receives the result of a deep link lookup.
package com.appsflyer.deeplink;

public interface DeepLinkListener {
    void onDeepLinking(DeepLinkResult result);
}
