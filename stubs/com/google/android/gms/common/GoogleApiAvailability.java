// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability
// (play-services-base, not on Maven Central): whether the Play services app is on the device.
// Like the library it answers ConnectionResult codes: 0 (SUCCESS) when the package
// com.google.android.gms is installed and enabled, 1 (SERVICE_MISSING) when it is absent,
// 3 (SERVICE_DISABLED) when it is disabled.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            // Only whether the package is present and enabled is checked; the library also answers
            // 2 for a too-old version and 9 for an invalid signature.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.google.android.gms", 0);
            return info.enabled ? 0 : 3;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
