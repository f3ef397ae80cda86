/*
 * Tracks whether data collection is enabled, holding the answer in d. The constructor works it out
 * once: a value stored in SharedPreferences under the given key wins, then the app's manifest
 * meta-data, then true. a() reads d under the instance lock. a(Boolean) stores or clears the
 * stored value, works the flag out again and calls c.a with an event only when d changes.
 */
package com.google.firebase.r;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.g_2;
import com.google.firebase.o.c;

public class a {
    private final Context a_4;
    /**
     * Holds the current flag; after construction it is read and written only inside synchronized
     * methods.
     */
    private boolean d;
    private final SharedPreferences b;
    private final c c;

    public a(Context context, String prefsKey, c publisher) {
        this.a_4 = a(context);
        // Each prefsKey gets its own preferences file, named with the fixed prefix; mode 0 is
        // private.
        this.b = this.a_4.getSharedPreferences("com.google.firebase.common.prefs:" + prefsKey, 0);
        this.c = publisher;
        // Must run after b is assigned, because b() reads the preferences.
        this.d = b();
    }

    // From API 24 on, preferences live in device-protected storage.
    private static Context a(Context context) {
        if (Build.VERSION.SDK_INT < 24) {
            return context;
        }
        return e.i.h.a.a(context);
    }

    // A stored preference wins over the manifest meta-data.
    private boolean b() {
        if (this.b.contains("firebase_data_collection_default_enabled")) {
            return this.b.getBoolean("firebase_data_collection_default_enabled", true);
        }
        return c();
    }

    // Reads the flag from the application's manifest meta-data; enabled unless set otherwise.
    private boolean c() {
        try {
            PackageManager packageManager = this.a_4.getPackageManager();
            if (packageManager != null) {
                // Flag 128 is PackageManager.GET_META_DATA; without it metaData would be null.
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(this.a_4.getPackageName(), 128);
                if (!(applicationInfo == null || applicationInfo.metaData == null || !applicationInfo.metaData.containsKey("firebase_data_collection_default_enabled"))) {
                    return applicationInfo.metaData.getBoolean("firebase_data_collection_default_enabled");
                }
            }
        } catch (PackageManager.NameNotFoundException unused) {
        }
        // Reached when there is no package manager, the package is not found, or the key is
        // absent.
        return true;
    }

    public synchronized boolean a() {
        return this.d;
    }

    // Publishes a change event only when the value actually changes.
    private synchronized void a(boolean enabled) {
        // A call with the current value, e.g. true while d is already true, publishes nothing.
        if (this.d != enabled) {
            this.d = enabled;
            this.c.a(new com.google.firebase.o.a<>(g_2.class, new g_2(enabled)));
        }
    }

    public synchronized void a(Boolean enabled) {
        if (enabled == null) {
            this.b.edit().remove("firebase_data_collection_default_enabled").apply();
            // Clearing the stored value falls back to the manifest value, or true.
            a(c());
        } else {
            boolean equals = Boolean.TRUE.equals(enabled);
            this.b.edit().putBoolean("firebase_data_collection_default_enabled", equals).apply();
            a(equals);
        }
    }
}
