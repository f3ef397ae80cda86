/*
 * Reports whether the primary ABI is 64-bit ARM. It uses the first SUPPORTED_ABIS entry on API
 * 21+, and falls back to CPU_ABI on older versions or when that list is empty.
 */
package tech.fenmeria.autotrack.util;

import android.os.Build;

public class AbiUtils {

    public static boolean isArm64() {
        String abi;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String[] abis = Build.SUPPORTED_ABIS;
            if (abis.length > 0) {
                abi = abis[0];
            } else {
                abi = Build.CPU_ABI;
            }
        } else {
            abi = Build.CPU_ABI;
        }

        return abi != null && abi.contains("arm64");
    }
}
