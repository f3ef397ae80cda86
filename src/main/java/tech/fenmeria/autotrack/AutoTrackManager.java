/*
 * A singleton that starts tracking on the first initWithConfig call in the main process. It sets
 * up the activity tracker and the behavior monitor, sends device info at once, and sends it again
 * when a watched id changes. BehaviorMonitor's background and foreground switches become session
 * end and start events. The notify methods do not check initialization, so they can run before it
 * with default values.
 */
package tech.fenmeria.autotrack;

import android.content.Context;

import java.util.HashMap;

import app.atom.model.AtomSdk;
import app.tracker.IkTracker;
import tech.fenmeria.autotrack.model.DeviceInfo;
import tech.fenmeria.autotrack.model.SessionEndInfo;
import tech.fenmeria.autotrack.model.SessionStartInfo;
import tech.fenmeria.autotrack.monitor.behavior.BehaviorMonitor;
import tech.fenmeria.autotrack.monitor.lifecycle.ActivityTracker;
import tech.fenmeria.autotrack.util.AbiUtils;
import tech.fenmeria.autotrack.util.FirstInstallStore;
import tech.fenmeria.autotrack.util.Logger;
import tech.fenmeria.autotrack.util.ProcessUtils;
import tech.fenmeria.autotrack.util.StringChangeWatcher;

/**
 * Automatic tracking: a session start when the app comes to the foreground, a session end when it
 * goes to the background, and the device info at start and whenever the app's ids change. The
 * notify calls send the same events on the Dart side's request (is_auto false). Events go through
 * IkTracker; it initialises once, in the main process only.
 */
public class AutoTrackManager {
    private static final String EVENT_SESSION_START = "auto_session_start";
    private static final String EVENT_SESSION_END = "auto_session_end";
    private static final String EVENT_HEARTBEAT = "auto_heartbeat";
    private static final String EVENT_DEVICE_INFO = "auto_device_info";
    private static final String EVENT_TYPE = "basic";

    private static final AutoTrackManager INSTANCE = new AutoTrackManager();

    /**
     * Set only after the main-process check passes, so in other processes every call returns
     * without marking anything.
     */
    private boolean initialized;
    private FirstInstallStore firstInstallStore;
    private String biz = "";
    /** The app id, channel and device name the last device info went out with. */
    private String sentIds;

    public static AutoTrackManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        initWithConfig(context, new AutoTrackConfig());
    }

    public synchronized void initWithConfig(Context context, AutoTrackConfig config) {
        // Falls back to the given context when it has no application context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (initialized || !ProcessUtils.isMainProcess(app)) {
            return;
        }
        initialized = true;
        // A null config or a null biz leaves biz as the empty string.
        if (config != null && config.biz != null) {
            biz = config.biz;
        }
        firstInstallStore = new FirstInstallStore(app);
        ActivityTracker.getInstance().init(app);
        // true ends the session and false starts one, and both are marked automatic.
        new BehaviorMonitor().watch(isBackground -> {
            if (isBackground) {
                sendSessionEnd(true);
            } else {
                sendSessionStart(true);
            }
        });
        sendDeviceInfo();
        // One edit can change all three ids, and the watcher hears each: send once for them.
        AtomSdk.getInstance().addListener(new StringChangeWatcher(() -> {
            if (!ids().equals(sentIds)) {
                sendDeviceInfo();
            }
        }));
        Logger.i("AutoTrack initialized, biz = " + biz);
    }

    public void notifyAppStart() {
        sendSessionStart(false);
    }

    public void notifyAppEnd() {
        sendSessionEnd(false);
    }

    public void notifyHeartbeat() {
        HashMap<String, Object> heartbeat = new HashMap<>();
        heartbeat.put("time", String.valueOf(System.currentTimeMillis()));
        // The heartbeat carries only the send time and has no is_auto field.
        IkTracker.getInstance().trackEventFlag(heartbeat, EVENT_HEARTBEAT, EVENT_TYPE, false);
    }

    private void sendSessionStart(boolean auto) {
        SessionStartInfo info = new SessionStartInfo();
        info.start_time = String.valueOf(System.currentTimeMillis());
        // Before initialization the store is null, so first_start is left out. The flag is read
        // before markInstalled records this start.
        if (firstInstallStore != null) {
            info.first_start = String.valueOf(firstInstallStore.isFirstInstall());
            firstInstallStore.markInstalled();
        }
        // Only the start event carries biz; the end event has just the time and the auto flag.
        info.mod = biz;
        info.is_auto = auto;
        IkTracker.getInstance().trackEventFlag(info, EVENT_SESSION_START, EVENT_TYPE, false);
    }

    private void sendSessionEnd(boolean auto) {
        SessionEndInfo info = new SessionEndInfo();
        info.end_time = String.valueOf(System.currentTimeMillis());
        info.is_auto = auto;
        IkTracker.getInstance().trackEventFlag(info, EVENT_SESSION_END, EVENT_TYPE, false);
    }

    private static String ids() {
        AtomSdk.DeviceInfo env = AtomSdk.getInstance().getEnv();
        // Joined with line breaks into one string, so a single equals compares app id, channel and
        // device name at once.
        return env.getAppId() + "\n" + env.getChannel() + "\n" + env.getDeviceName();
    }

    private void sendDeviceInfo() {
        // Recorded at every send, including the first one during initialization.
        sentIds = ids();
        DeviceInfo info = new DeviceInfo();
        info.time = String.valueOf(System.currentTimeMillis());
        // is64bit is the text of AbiUtils.isArm64, true or false.
        info.is64bit = String.valueOf(AbiUtils.isArm64());
        info.user_agent = AtomSdk.getInstance().getAtomModel().getUserAgent();
        info.is_auto = true;
        IkTracker.getInstance().trackEventFlag(info, EVENT_DEVICE_INFO, EVENT_TYPE, false);
    }
}
