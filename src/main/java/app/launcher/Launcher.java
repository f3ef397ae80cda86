/*
 * Singleton that brings the SDK modules up in two phases. init stores the context, sets locale
 * data and initializes the environment, stats, config, tracker, auto-track and network modules,
 * leaving network, report and tracking switched off. start then clears the locale cache, switches
 * those modules on, starts the radar and sets up notification channels. setAuthStatus later
 * toggles the same modules together. Each phase runs at most once, guarded by its own atomic flag.
 */
package app.launcher;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

import comm.facade.RequestBatch;
import app.env.EnvironmentFacade;
import app.launcher.info.InfoModule;
import app.launcher.locale.LocaleHelper;
import app.launcher.network.NetworkConfig;
import app.notification.NotificationChannelInitializer;
import app.launcher.report.ReportConfig;
import app.launcher.track.AutoTrackInit;
import app.log.Logger;
import app.radar.RadarStarter;
import app.radar.config.RadarConfigManager;
import app.rtt.RttStats;

public class Launcher {
    private static final Launcher INSTANCE = new Launcher();

    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final AtomicBoolean started = new AtomicBoolean(false);

    private Context context;

    private Launcher() {
    }

    public static Launcher getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // The flag is set before any work, so a second call returns at once even if the first one
        // threw.
        if (!initialized.compareAndSet(false, true)) {
            return;
        }

        if (this.context != null) {
            return;
        }
        this.context = context;
        // Locale runs first so the AtomSdk app env holds the context and locale before the later
        // modules start.
        LocaleHelper.initLocale(this.context);
        EnvironmentFacade.init(this.context);
        RttStats.getInstance().setContext(this.context);
        ReportConfig.init(this.context);
        InfoModule.init(this.context);

        AutoTrackInit.initAutoTrack(this.context);
        NetworkConfig.initNetwork(this.context);
    }

    public void start(RequestBatch requestBatch) {
        if (!started.compareAndSet(false, true)) {
            return;
        }

        // started was already set above, so a call that throws here still counts as the one start.
        if (context == null) {
            throw new IllegalStateException("You must call this method after initBeforeAppCreated method called !!");
        }

        LocaleHelper.clearLocaleCache();
        NetworkConfig.enable();
        ReportConfig.enable();
        InfoModule.enable();
        RadarStarter.start(this.context);

        // requestBatch is only passed through to the notification channel setup.
        NotificationChannelInitializer.initChannels(this.context, requestBatch);
    }

    public void setAuthStatus(boolean status) {
        Logger.info("LuBanLauncher", "setAuthStatus: " + status);

        NetworkConfig.setEnable(status);
        ReportConfig.setEnable(status);
        InfoModule.setEnable(status);
        RadarConfigManager.getInstance().setRefreshEnabled(status);
        // The radar restarts only when enabling after init has stored a context; disabling stops
        // it whether or not init ran.
        if (status && context != null) {
            RadarStarter.start(context);
        } else if (!status) {
            RadarStarter.stop();
        }
    }
}
