/*
 * Static entry points that pass each call unchanged to the single EnvironmentManager instance.
 * init must run before any other call except addListener and removeListener. The other calls go
 * through the manager's initialization check and throw RuntimeException until init has run.
 */
package app.env;

import android.content.Context;

import java.util.Map;
import java.util.Set;

import app.env.core.Environment2;
import app.env.core.EnvironmentManager;
import app.sdk.env.listener.EnvListener;

public class EnvironmentFacade {
    /**
     * A repeated call only logs a warning, and the context from the first call is the one kept.
     */
    public static void init(Context context) {
        EnvironmentManager.getInstance().init(context);
    }

    public static Environment2 getCurrentEnv() {
        return EnvironmentManager.getInstance().getCurrentEnv();
    }

    public static Map<String, Object> getConfigs() {
        return EnvironmentManager.getInstance().getConfigs();
    }

    public static String getServiceUrl() {
        return EnvironmentManager.getInstance().getServiceUrl();
    }

    public static Set<String> getAvailableEnvs() {
        return EnvironmentManager.getInstance().getAvailableEnvs();
    }

    public static Environment2 getDefaultEnv() {
        return EnvironmentManager.getInstance().getDefaultEnv();
    }

    public static void removeListener(EnvListener listener) {
        EnvironmentManager.getInstance().removeListener(listener);
    }

    public static void switchEnv(Environment2 env) {
        EnvironmentManager.getInstance().switchEnv(env);
    }

    public static void addListener(EnvListener listener) {
        EnvironmentManager.getInstance().addListener(listener);
    }
}
