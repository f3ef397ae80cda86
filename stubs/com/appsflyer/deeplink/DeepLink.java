// Stand-in for the AppsFlyer SDK's com.appsflyer.deeplink.DeepLink (af-android-sdk, not on Maven
// Central): a resolved deep link, holding the click event it came from.
package com.appsflyer.deeplink;

import org.json.JSONObject;

public class DeepLink {
    private final JSONObject clickEvent;

    public DeepLink(JSONObject clickEvent) {
        this.clickEvent = clickEvent;
    }

    public JSONObject getClickEvent() {
        return clickEvent;
    }
}
