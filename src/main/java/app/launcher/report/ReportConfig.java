/*
 * Registers the service config store with the environment's service URL and a refresh strategy
 * that starts disabled; enable and setEnable toggle that same static strategy, so refreshing stays
 * off until enabled.
 */
package app.launcher.report;

import android.content.Context;

import app.env.EnvironmentFacade;
import p.a.serviceinfo.ConfigStore;
import p.a.serviceinfo.refresh.RefreshStrategy;

public class ReportConfig {
    private static final RefreshStrategy.ControllableRefreshStrategy config = new RefreshStrategy.ControllableRefreshStrategy();

    public static void init(Context context) {
        config.setEnabled(false);

        final String url = EnvironmentFacade.getServiceUrl();
        ConfigStore.getInstance().initConfig(context, url, config);
    }

    public static void enable() {
        setEnable(true);
    }

    public static void setEnable(boolean enable) {
        config.setEnabled(enable);
    }
}
