/*
 * Sets up app-wide services when the process starts, but only in the main process. Setup runs in a
 * fixed order: logging first, then a FlutterEngine placed in FlutterEngineCache for MainActivity
 * to reuse, then the launcher, the foreground listener and the comm debug flag.
 */
package com.ralmevia.looknow;

import io.flutter.app.FlutterApplication;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

import app.comm.plugin.ForegroundMonitor;
import app.launcher.Launcher;
import comm.facade.CommFacade;
import p.a.e.e.push.util.PushUtils;
import app.log.Logger;
import app.log.config.LogConfig;

public class MainApplication extends FlutterApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        // Every other process of the app skips all setup, so no engine is ever cached there.
        if (PushUtils.isMainProcess(this)) {
            initLogger();

            FlutterEngine flutterEngine = new FlutterEngine(this);
            FlutterEngineCache.getInstance().put(ENGINE_ID, flutterEngine); // 存入引擎缓存

            Launcher.getInstance().init(this);
            ForegroundMonitor.getInstance().registerListener();

            CommFacade.getInstance().setDebugEnabled(true);
        }
    }


    private void initLogger() {
        LogConfig logConfig = new LogConfig();
        logConfig.name = "LOOKNOW";
        logConfig.tag = "LOOKNOW";
        logConfig.enabled = true;
        logConfig.level = 2;
        // Log files are written to a looknow_log folder inside the app's internal files directory.
        logConfig.logPath = getFilesDir() + "/looknow_log";

        Logger.init(this, logConfig, null);
    }


    /**
     * MainActivity.provideFlutterEngine looks up this same key, so if the two differ the activity
     * gets no engine.
     */
    static final String ENGINE_ID = "cache_engine";
}
