// Stand-in for Google Play services' com.google.android.gms.ads.identifier.AdvertisingIdClient
// (play-services-ads-identifier, not on Maven Central). The id lives in the Play services app,
// which this host does not have, so the lookup fails as the library does then.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {
    public static final class Info {
        private final String id;

        /**
         * The flag is dropped, and this Info lacks the library's isLimitAdTrackingEnabled().
         */
        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("Google Play services not available");
    }
}
