/*
 * Host-supplied notification switch and channel setup, read by CommFacade's push adapter.
 */
package comm.facade;

import android.app.NotificationManager;

public interface NotificationConfig {

    boolean isNotificationEnabled();

    void applyChannels(NotificationManager notificationManager);
}
