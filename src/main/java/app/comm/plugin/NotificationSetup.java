/*
 * A NotificationConfig that always reports notifications as enabled and leaves the
 * NotificationManager's channels unchanged.
 */
package app.comm.plugin;

import android.app.NotificationManager;

import comm.facade.NotificationConfig;

public class NotificationSetup implements NotificationConfig {
    @Override
    public boolean isNotificationEnabled() {
        return true;
    }

    @Override
    public void applyChannels(NotificationManager notificationManager) {
    }

}
