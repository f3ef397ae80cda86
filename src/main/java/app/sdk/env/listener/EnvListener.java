package app.sdk.env.listener;

import app.env.core.Environment2;

/**
 * Observes environment switches made through EnvironmentManager.switchEnv.
 */
public interface EnvListener {
    /**
     * Called before the switch is persisted; an exception thrown here aborts the switch.
     */
    void onEnvSwitching(Environment2 currentEnv, Environment2 upcomingEnv);

    /**
     * Called once the new environment is persisted and current.
     */
    void onEnvSwitched(Environment2 currentEnv);
}
