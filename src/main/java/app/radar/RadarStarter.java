/*
 * Keeps all radar state in one instance. started and waiting steer start, paused blocks new dials,
 * testers holds the running dial loops, and dialed keeps the configs last dialed so resume can
 * replay them. The static entry points lock the class and the instance methods lock the instance.
 */
package app.radar;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.log.Logger;
import app.radar.callback.RadarConfigCallback;
import app.radar.config.RadarConfigManager;
import app.radar.model.RadarConfigModel;
import net.bridatro.executor.ExecutorProvider;
import p.a.w.dialer.DialTester;

/**
 * Starts the dial radar once the app may use the network: the config manager fetches the radar
 * config, and each enabled config is dialed at once and then every `interval` seconds (at least
 * 300). A new config replaces the running dials; a 304 keeps them. The dials stop while the auth
 * switch is off.
 */
public final class RadarStarter implements RadarProvider, RadarConfigCallback {
    private static final RadarStarter INSTANCE = new RadarStarter();
    /**
     * Floor for the redial delay: a config interval of 60 still waits 300 seconds, while one of
     * 600 waits 600.
     */
    private static final long MIN_INTERVAL_SECONDS = 300;
    private static final long URL_RETRY_SECONDS = 2;

    /**
     * One scheduler serves the URL retries, the config manager, every DialTester and the redials.
     */
    private final ScheduledExecutorService scheduler = ExecutorProvider.INSTANCE.getFactory().invoke();
    private final List<DialTester> testers = new ArrayList<>();
    private RadarConfigModel[] dialed = new RadarConfigModel[0];
    private boolean paused;
    private boolean started;
    /**
     * Set while a URL retry is queued, so repeated start calls queue only one retry.
     */
    private boolean waiting;

    private RadarStarter() {
    }

    public static synchronized void start(Context context) {
        // Only the first start that gets a URL runs the config manager's init and auto refresh;
        // later calls just resume.
        if (INSTANCE.started) {
            INSTANCE.resume();
            return;
        }
        if (INSTANCE.waiting) {
            return;
        }
        // The config URL comes with the service info, which arrives after the network is on.
        if (TextUtils.isEmpty(INSTANCE.getUrl())) {
            INSTANCE.waiting = true;
            INSTANCE.scheduler.schedule(() -> {
                synchronized (RadarStarter.class) {
                    INSTANCE.waiting = false;
                }
                start(context);
            }, URL_RETRY_SECONDS, TimeUnit.SECONDS);
            return;
        }
        INSTANCE.paused = false;
        INSTANCE.started = true;
        RadarConfigManager manager = RadarConfigManager.getInstance();
        manager.setCallback(INSTANCE);
        manager.init(context, INSTANCE.scheduler, INSTANCE);
        manager.startAutoRefresh();
    }

    @Override
    public String getUrl() {
        return RadarConfigUtil.getConfigGetPath(this);
    }

    @Override
    public synchronized void onConfigsLoaded(boolean isNew, boolean fromServer, RadarConfigModel[] configs) {
        // Goes on for a new config, or for an unchanged one from the server while testers is
        // empty. Any other unchanged config returns here and leaves the running dials alone.
        if (!isNew && !(fromServer && testers.isEmpty())) {
            return;
        }
        // Old testers leave the list before new ones join, so their pending finish callbacks find
        // them gone and do not reschedule.
        stopDials();
        dialAll(configs);
    }

    /** The auth switch went off: the running dials stop until start is called again. */
    public static synchronized void stop() {
        INSTANCE.pause();
    }

    private synchronized void pause() {
        paused = true;
        stopDials();
    }

    /** The auth switch came back on: the configs last dialed run again, unless they still run. */
    private synchronized void resume() {
        paused = false;
        // If the dials still run, as when start is called without stop, nothing is dialed twice.
        if (testers.isEmpty()) {
            dialAll(dialed);
        }
    }

    private synchronized void stopDials() {
        for (DialTester tester : testers) {
            tester.stop();
        }
        testers.clear();
    }

    /**
     * Callers hold the instance lock. The configs are recorded even while paused, so resume dials
     * the newest set.
     */
    private void dialAll(RadarConfigModel[] configs) {
        dialed = configs;
        if (paused) {
            return;
        }
        for (RadarConfigModel config : configs) {
            if (config != null && config.enable) {
                DialTester tester = new DialTester(scheduler);
                testers.add(tester);
                dial(tester, config);
            }
        }
    }

    private void dial(DialTester tester, RadarConfigModel config) {
        Logger.info("LuBanRadar", "dial " + config.dialRadarName);
        // Runs when a dial pass ends and returns Unit, the result of the Kotlin function type.
        tester.startDial(config, () -> {
            synchronized (RadarStarter.this) {
                // The lock and this check mean a tester that stopDials removed is not scheduled
                // again from here.
                if (testers.contains(tester)) {
                    long interval = Math.max(MIN_INTERVAL_SECONDS, config.interval);
                    scheduler.schedule(() -> dial(tester, config), interval, TimeUnit.SECONDS);
                }
            }
            return kotlin.Unit.INSTANCE;
        });
    }
}
