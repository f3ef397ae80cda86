/*
 * Builds the ordered map of common device and user parameters that accompanies tracked events.
 * init runs once to store the context, seed the uid and cache the device model and OS version.
 * Each collectParams call reads the current IkTracker config and the cached identifiers, adds the
 * network type, a per-uid sequence number and the config's extras. The first call made while
 * tracking is enabled also registers a connectivity receiver that keeps the cached network type
 * current.
 */
package app.tracker;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.atom.model.AtomSdk;
import app.util.NetworkTypeUtil;
import app.util.TrackerLog;

public class TrackerAtomManager {
    @SuppressLint("StaticFieldLeak")
    private static final TrackerAtomManager instance = new TrackerAtomManager();

    private Context context;
    // 以下取值只读取一次，之后复用字段中的值
    private String eaid = "";
    private String uid = "";
    private String manufacturerModel = "";
    private String osVersion = "";
    /**
     * Counts collectParams calls for the current uid, starting from 0.
     */
    private int seq = 0;
    private String eiccRaw = "";
    private String mtid = "";
    private String fallbackId = "";

    private String conn = "";

    // 标记connectivity receiver是否已注册
    private final AtomicBoolean receiverRegistered = new AtomicBoolean(false);

    private TrackerAtomManager() {
    }

    public static TrackerAtomManager getInstance() {
        return instance;
    }

    /**
     * 获取各种参数组成的map
     */
    @SuppressLint("HardwareIds")
    public synchronized LinkedHashMap<String, String> collectParams() {
        // Synchronized so that the seq increment and the uid comparison cannot interleave between
        // threads.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();

        // connectivity receiver 惰性注册
        if (context != null && IkTracker.getInstance().isEnabled()
                && receiverRegistered.compareAndSet(false, true)) {
            refreshConnType();
            registerConnectivityReceiver(context);
        }

        AppInfo appInfo = IkTracker.getInstance().getConfig();
        if (appInfo != null) {
            map.put("", appInfo.getMdEid());
            map.put("", appInfo.getAppId());
            map.put("uid", appInfo.getUid());
            map.put("cc", appInfo.getCc());
            map.put("evid", appInfo.getEvid());
            map.put("smid", appInfo.getSmid());
            map.put("oaid", appInfo.getOaid());
            map.put("ndid", appInfo.getNdid());
            map.put("msid", appInfo.getMsid());
            map.put("meid", appInfo.getMeid());
            // If the config returns an empty eaid, the four cached values are read again on every
            // call.
            if (context != null && TextUtils.isEmpty(eaid)) {
                eaid = appInfo.getEaid();
                eiccRaw = appInfo.getEiccId();
                mtid = appInfo.getMtid();
                fallbackId = appInfo.getFallbackId();
            }
        } else {
            map.put("", "");
            map.put("", "");
            map.put("uid", "");
            map.put("cc", "");
            map.put("evid", "");
            map.put("smid", "");
            map.put("oaid", "");
            map.put("ndid", "");
            map.put("msid", "");
            map.put("meid", "");
        }
        // Without a config these three values are empty strings rather than null.
        map.put("afid", appInfo != null ? appInfo.getAfid() : "");
        //source_info携带上报
        map.put("source_info", appInfo != null ? appInfo.getSourceInfo() : "");
        map.put("logid", appInfo != null ? appInfo.getLogId() : "");

        // getEiccId and getEaid already give the encoded values.
        map.put("eicc", eiccRaw);
        map.put("eaid", eaid);

        map.put("", manufacturerModel);

        //appid
        map.put("ik_appid", AtomSdk.getInstance().getDeviceInfo().getAppId());
        // 网络类型
        map.put("conn", conn);
        // 系统版本号
        map.put("osversion", osVersion);
        map.put("mtid", mtid);
        map.put("", fallbackId);

        // uid 变化时 seq 重新从0计数
        String currentUid = getUid();
        if (!currentUid.equals(this.uid)) {
            this.seq = 0;
            TrackerLog.logInfo(String.format("TrackerAtomManager: uid更换 %s -> %s, seq重置为0", this.uid, currentUid));
            this.uid = currentUid;
        }
        map.put("seq", String.valueOf(seq++));

        // 加入extras字段
        if (appInfo != null && appInfo.getExtras() != null) {
            // Locks on the extras map so that code which synchronizes on that same map cannot
            // change it while it is copied. Extras whose keys match earlier ones replace those
            // values, and any failure is logged instead of thrown.
            synchronized (appInfo.getExtras()) {
                try {
                    map.putAll(appInfo.getExtras());
                } catch (Throwable e) {
                    TrackerLog.logWarn(String.format("TrackerAtomManager: 读取extras发生异常, e=%s", e));
                }
            }
        }

        return map;
    }

    /**
     * Never returns null; returns an empty string when there is no config or no uid.
     */
    public String getUid() {
        AppInfo appInfo = IkTracker.getInstance().getConfig();
        if (appInfo == null) {
            return "";
        }
        String uid = appInfo.getUid();
        if (uid == null) {
            uid = "";
        }
        return uid;
    }

    /**
     * Does nothing before init, because it needs the stored context.
     */
    void refreshConnType() {
        if (context == null) {
            return;
        }

        conn = NetworkTypeUtil.getNetworkType(context);
    }

    /**
     * The receiver is registered on the context stored by init, at the highest filter priority.
     */
    private void registerConnectivityReceiver(Context ctx) {
        // 广播，监听网络类型变化
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.setPriority(Integer.MAX_VALUE);

        ctx.registerReceiver(new ConnectivityReceiver(), intentFilter);
    }


    /**
     * Only the first call has any effect; later calls are ignored even if they pass a different
     * context.
     */
    public void init(Context context) {
        if (this.context != null) {
            TrackerLog.logInfo("TrackerAtomManager has been initialized");
            return;
        }

        this.context = context;

        AppInfo appInfo = IkTracker.getInstance().getConfig();
        if (appInfo != null) {
            appInfo.getMdEid();
            this.uid = appInfo.getUid();
        } else {
            this.uid = "";
        }

        // Example: manufacturer "Google" and model "Pixel 7" give "GooglePixel7"; SDK level 34
        // gives "android_34".
        this.manufacturerModel = (Build.MANUFACTURER + Build.MODEL).replace(" ", "");
        this.osVersion = "android_" + Integer.toString(Build.VERSION.SDK_INT);

        TrackerLog.logInfo("TrackerAtomManager init");
    }

    /**
     * Refreshes the cached network type only for connectivity broadcasts, and only while tracking
     * is enabled.
     */
    public static class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
                    && IkTracker.getInstance().isEnabled()) {
                TrackerAtomManager.getInstance().refreshConnType();
            }
        }
    }
}
