/*
 * Stores a first-install flag in SharedPreferences. Reads use the per-package file when it has the
 * key, then fall back to the shared "autotrack" file, and return true when neither file has it.
 * markInstalled writes false only to the per-package file.
 */
package tech.fenmeria.autotrack.util;

import android.content.Context;
import android.content.SharedPreferences;

public class FirstInstallStore {

    private SharedPreferences defaultPrefs;
    private SharedPreferences packagePrefs;

    public FirstInstallStore(Context context) {
        this.defaultPrefs = context.getSharedPreferences("autotrack", Context.MODE_PRIVATE);
        this.packagePrefs = context.getSharedPreferences(buildPrefsName(context), Context.MODE_PRIVATE);
    }


    public boolean isFirstInstall() {
        if (packagePrefs.contains("first_install")) {
            return packagePrefs.getBoolean("first_install", true);
        }

        return defaultPrefs.getBoolean("first_install", true);
    }

    public void markInstalled() {
        packagePrefs.edit().putBoolean("first_install", false).apply();
    }

    private String buildPrefsName(Context context) {
        String packageName = context.getPackageName();
        if (packageName != null) {
            // Dots become underscores, so "a.b.c" gives the file name "a_b_c_autotrack"; a null
            // package name gives "null_autotrack".
            packageName = packageName.replace(".", "_");
        }
        return packageName + "_autotrack";
    }
}
