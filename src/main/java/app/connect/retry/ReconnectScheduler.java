/*
 * Contract for scheduling whole-connection or per-channel reconnects and for cancelling pending
 * ones.
 */
package app.connect.retry;

import app.connection.Connection;

public interface ReconnectScheduler {
    void scheduleConnect(Connection conn);

    void scheduleChannelConnect(Connection conn, String channelId);

    void cancel();
}
