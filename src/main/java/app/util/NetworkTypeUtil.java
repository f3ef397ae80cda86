/*
 * Classifies the current connection as no_network, wifi, a mobile generation (2G, 3G, 4G, 5G or
 * plain mobile), bluetooth, ethernet or unknown. getNetworkType tries these in a fixed order and
 * the first match wins. Each connectivity check returns false when ACCESS_NETWORK_STATE is not
 * granted, so without that permission the answer is always no_network. For cellular links the
 * radio type comes from TelephonyManager with fallbacks. LTE is then split into 4G or 5G using a
 * display override type cached by a lazily registered listener, plus a reflective NR status probe.
 * The cached override type and the registration flag are static, so they are shared by all calls
 * and threads.
 */
package app.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

public class NetworkTypeUtil {

    /**
     * Last override network type delivered to DisplayInfoListener. It stays 0
     * (TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE) until a callback arrives, and it is
     * volatile so that reads on other threads see the listener's writes.
     */
    private static volatile int overrideNetworkType = 0;

    /**
     * Lets only one caller register the listener. It goes back to false when registration fails,
     * so a later call can retry.
     */
    private static final AtomicBoolean listenerRegistered = new AtomicBoolean(false);

    /**
     * Each check queries the active network again, so the labels come from separate snapshots. For
     * example, an active cellular network reporting type 13 (LTE), with no 5G override and no NR
     * status, falls through to the mobile branch and returns 4G.
     */
    public static String getNetworkType(Context context) {
        if (!isNetworkConnected(context)) { // 是否有网络
            return "no_network";
        } else if (isWifiConnected(context)){ // 是否为WIFI
            return "wifi";
        } else if (isMobileConnected(context)){ // 网络是否为移动网络
            int netWorkType = getMobileNetworkType(context);
            return mapNetworkTypeToGeneration(netWorkType, context);
        } else if (isBluetoothConnected(context)) { // 是否为蓝牙网络
            return "bluetooth";
        } else if (isEthernetConnected(context)) { // 是否为以太网
            return "ethernet";
        }
        return "unknown";
    }

    /**
     * On API 30+ the first successful compareAndSet registers the listener, so concurrent callers
     * register only once. The method then returns whatever override value is cached. The callback
     * arrives later, so the registering call normally returns the earlier value, which starts at
     * 0.
     */
    private static int refreshOverrideNetworkType(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (listenerRegistered.compareAndSet(false, true)) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm == null) {
                    // Clearing the flag lets a later call try registering again.
                    listenerRegistered.compareAndSet(true, false);
                    return 0;
                }
                try {
                    // Any throwable from listen also clears the flag, so registration is attempted
                    // again on the next call.
                    tm.listen(new DisplayInfoListener(), PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED);
                } catch (Throwable e) {
                    listenerRegistered.compareAndSet(true, false);
                    e.printStackTrace();
                }
            }
        }

        return overrideNetworkType;
    }

    /**
     * 是否为5G网络
     */
    private static boolean isFiveG(Context context) {
        // On API 30+ the override types LTE advanced pro, NR NSA and NR NSA mmWave count as 5G,
        // and so does a connected NR status. Below API 30 only the reflective probe is used, and
        // because that probe needs API 28, LTE below 28 always maps to 4G.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int networkType = refreshOverrideNetworkType(context);

            return networkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_ADVANCED_PRO ||
                    networkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA ||
                    networkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE ||
                    isNrConnected(context);
        } else {
            return isNrConnected(context);
        }
    }


    /**
     * 网络是否为蓝牙网络
     * @return 蓝牙网络连接
     */
    static boolean isBluetoothConnected(Context context) {
        if (PackageManager.PERMISSION_GRANTED != androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            TrackerLog.logTraceIfEnabled("no access network state permission");
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (null == connectivityManager) {
            return false;
        }

        // Up to API 27 the legacy NetworkInfo type decides. From 28 on, the transport of the
        // active network's capabilities decides. The ethernet, mobile and wifi checks below use
        // the same split.
        if (Build.VERSION.SDK_INT <= 27) {
            NetworkInfo networkInfo = connectivityManager
                    .getActiveNetworkInfo();
            if (null == networkInfo) {
                return false;
            }

            int type = networkInfo.getType();
            return networkInfo.isConnected() &&
                    networkInfo.isAvailable() &&
                    (type == ConnectivityManager.TYPE_BLUETOOTH);
        } else {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                return false;
            }

            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);

            // getNetworkCapabilities returns null for a network the system no longer knows, for
            // example one that disconnected between the two calls.
            return networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);
        }
    }

    /**
     * 网络是否可用
     */
    static boolean isNetworkConnected(Context context) {
        if (PackageManager.PERMISSION_GRANTED != androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            TrackerLog.logTraceIfEnabled("no access network state permission");
            return false;
        }
        // 获取ConnectivityManager
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (null == connectivityManager) {
            return false;
        }

        // This check splits at API 23, not at 27 like the transport checks. From 23 on,
        // "connected" means the active network advertises NET_CAPABILITY_INTERNET.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();

            NetworkCapabilities networkCapabilities = null;
            if (network != null) {
                networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            }

            return networkCapabilities != null
                    && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } else {
            NetworkInfo networkInfo = connectivityManager
                    .getActiveNetworkInfo();
            return networkInfo != null &&
                    networkInfo.isConnected() &&
                    networkInfo.isAvailable();
        }
    }

    /**
     * 网络是否连接到以太网
     * @return 以太网络连接
     */
    static boolean isEthernetConnected(Context context) {
        if (PackageManager.PERMISSION_GRANTED != androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            TrackerLog.logTraceIfEnabled("no access network state permission");
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (null == connectivityManager) {
            return false;
        }

        if (Build.VERSION.SDK_INT <= 27) {
            NetworkInfo networkInfo = connectivityManager
                    .getActiveNetworkInfo();
            if (null == networkInfo) {
                return false;
            }

            int type = networkInfo.getType();
            return networkInfo.isConnected() &&
                    networkInfo.isAvailable() &&
                    (type == ConnectivityManager.TYPE_ETHERNET);
        } else {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                return false;
            }

            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);

            return networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        }
    }

    /**
     * 网络是否为移动网络
     * @return 移动网络
     */
    static boolean isMobileConnected(Context context) {
        if (PackageManager.PERMISSION_GRANTED != androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            TrackerLog.logTraceIfEnabled("no access network state permission");
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (null == connectivityManager) {
            return false;
        }

        if (Build.VERSION.SDK_INT <= 27) {
            NetworkInfo networkInfo = connectivityManager
                    .getActiveNetworkInfo();
            if (null == networkInfo) {
                return false;
            }

            int type = networkInfo.getType();
            return networkInfo.isConnected() &&
                    networkInfo.isAvailable() &&
                    (type == ConnectivityManager.TYPE_MOBILE);
        } else {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            return networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        }
    }

    /**
     * Uses reflection to find a method named getNrStatus or getNrState declared on the runtime
     * ServiceState class, calls it, and reports true only for the value 3 noted below. Any missing
     * permission, service, state or method gives false. Every throwable is swallowed and also
     * gives false.
     */
    private static boolean isNrConnected(Context context) {
        if (Build.VERSION_CODES.P <= Build.VERSION.SDK_INT) {
            Method method = null;
            int nrType = 0;
            try {
                // Both ACCESS_COARSE_LOCATION and READ_PHONE_STATE must be granted before the
                // service state is read; if either is missing the result is false.
                if (PackageManager.PERMISSION_GRANTED != androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ||
                        PackageManager.PERMISSION_GRANTED != androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                    return false;
                }
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (null == telephonyManager) {
                    return false;
                }
                ServiceState serviceState = telephonyManager.getServiceState();
                if (null == serviceState) {
                    return false;
                }
                // getDeclaredMethods searches only the class's own methods, not inherited ones.
                // The first name that matches either spelling is used.
                Method[] methods = serviceState.getClass().getDeclaredMethods();
                for (Method md : methods) {
                    if (md.getName().equals("getNrStatus") ||
                            md.getName().equals("getNrState")) {
                        method = md;
                        break;
                    }
                }
                if (null == method) {
                    return false;
                }

                method.setAccessible(true);
                Object status = method.invoke(serviceState);
                // The cast needs an Integer result. Any other type throws ClassCastException,
                // which the catch turns into false.
                nrType = (null != status) ? (int) status : 0;
                // 3 表示NR已连接
                if (nrType == 3) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * 网络是否为WIFI
     */
    static boolean isWifiConnected(Context context) {
        if (PackageManager.PERMISSION_GRANTED != androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            TrackerLog.logTraceIfEnabled("no access network state permission");
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (null == connectivityManager) {
            return false;
        }

        if (Build.VERSION.SDK_INT <= 27) {
            NetworkInfo networkInfo = connectivityManager
                    .getActiveNetworkInfo();
            if (null == networkInfo) {
                return false;
            }

            // In the legacy branch WiMAX also counts as wifi. The API 28+ branch tests only
            // TRANSPORT_WIFI.
            int type = networkInfo.getType();
            return  networkInfo.isConnected() &&
                    networkInfo.isAvailable() &&
                    (type == ConnectivityManager.TYPE_WIFI ||
                            type == ConnectivityManager.TYPE_WIMAX
                    );
        } else {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                return false;
            }

            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);

            return networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        }
    }

    // 获取移动网络的类型
    static int getMobileNetworkType(Context context) {
        // Stops at the first non-zero type. It tries getNetworkType first, then getDataNetworkType
        // on API 24+, then the active NetworkInfo subtype. It returns 0 right away when
        // READ_PHONE_STATE is missing or there is no TelephonyManager.
        if (PackageManager.PERMISSION_GRANTED != androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            TrackerLog.logTraceIfEnabled("no read phone state permission");
            return 0;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (null == telephonyManager) {
            return 0;
        }

        int netType  = telephonyManager.getNetworkType();
        // 0 is TelephonyManager.NETWORK_TYPE_UNKNOWN, and getDataNetworkType needs API 24.
        if (netType == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                netType = telephonyManager.getDataNetworkType();
            }
        }

        if (netType == 0) {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    // The legacy subtype uses the same NETWORK_TYPE codes, so
                    // mapNetworkTypeToGeneration can read it unchanged.
                    netType = networkInfo.getSubtype();
                }
            }
        }
        return netType;
    }

    static String mapNetworkTypeToGeneration(int netType, Context context) {
        // Any code without a case, including 0 from a failed lookup, keeps the label mobile. For
        // example, 0xd with a cached override of NR NSA gives 5G, and 0xd with no override and no
        // NR status gives 4G.
        String netTypeDef = "mobile";
        switch (netType) {
            case 0x1:	    // NETWORK_TYPE_GPRS	    GPRS网络
            case 0x2:	    // NETWORK_TYPE_EDGE	    EDGE网络
            case 0x4:	    // NETWORK_TYPE_CDMA	    CDMA网络
            case 0x7:	    // NETWORK_TYPE_1xRTT	    1xRTT网络
            case 0xb:	    // NETWORK_TYPE_IDEN	    IDEN网络
                netTypeDef = "2G";
                break;
            case 0x3:	    // NETWORK_TYPE_UMTS	    UMTS网络
            case 0x5:	    // NETWORK_TYPE_EVDO_0	EVDO，rev.0版本网络
            case 0x6:	    // NETWORK_TYPE_EVDO_A	EVDO, rev.A版本网络
            case 0x8:	    // NETWORK_TYPE_HSDPA	HSDPA网络
            case 0x9:	    // NETWORK_TYPE_HSUPA	HSUPA网络
            case 0xa:	    // NETWORK_TYPE_HSPA	    HSDPA与HSUPA同时存在 即3.5G网络
            case 0xc:	    // NETWORK_TYPE_EVDO_B	Rev.B版本的EVDO网络
            case 0xe:	    // NETWORK_TYPE_EHRPD	EHRPD网络
            case 0xf:	    // NETWORK_TYPE_HSPAP	HSPA+
                netTypeDef = "3G";
                break;
            case 0xd:	    // NETWORK_TYPE_LTE	    LTE网络
                // LTE is the only case that calls isFiveG. On API 30+ that call may register the
                // display listener as a side effect.
                netTypeDef = isFiveG(context) ? "5G" : "4G";
                break;
            case 0x14:	    // TelephonyManager.NETWORK_TYPE_NR       5G
                // 0x14 is 20, which is NETWORK_TYPE_NR, so it is reported as 5G without any
                // further checks.
                netTypeDef = "5G";
                break;
        }
        return netTypeDef;
    }

    /**
     * Writes each new override network type into the shared static field that
     * refreshOverrideNetworkType returns.
     */
    private static class DisplayInfoListener extends PhoneStateListener {
        @Override
        public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                int newState = telephonyDisplayInfo.getOverrideNetworkType();
                // The comparison only skips a write of an unchanged value to the volatile field.
                if (newState != overrideNetworkType) {
                    overrideNetworkType = newState;
                }
            }
        }
    }
}
