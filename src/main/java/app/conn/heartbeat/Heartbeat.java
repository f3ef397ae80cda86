/*
 * Sends periodic heartbeat requests on one channel. start() schedules sendPing at a fixed rate on
 * the shared executor, first after 2 seconds and then every heartbeatInterval seconds. Each ping
 * gets its own callback that measures the round trip: replies post a heartbeat event and timeouts
 * post a timeout event. destroy() stops the schedule and clears the channel, after which pending
 * callbacks return early.
 */
package app.conn.heartbeat;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.conn.AppContext;
import app.connection.config.ConnConfig;
import app.conn.callback.SendCallback;
import app.protocol.constants.ConnSettings;
import app.conn.message.ConnMessage;
import app.conn.util.ByteUtils;
import app.conn.util.ConnLog;
import app.connection.ConnChannel;
import app.heartbeat.event.HeartbeatEvent;
import app.heartbeat.event.HeartbeatTimeoutEvent;

import tech.fenmeria.comm.conn.core.uint.UInt16;

public class Heartbeat {

    private static final UInt16 HEARTBEAT_CMD = ConnSettings.CMD_HEARTBEAT;

    private ConnChannel connection;
    /**
     * Null means not running; start() and stop() are synchronized on it, so repeated starts never
     * stack two schedules.
     */
    private volatile ScheduledFuture<?> heartbeatTask;

    public Heartbeat(ConnChannel connection) {
        this.connection = connection;
    }

    public static Heartbeat create(ConnChannel connection) {
        return new Heartbeat(connection);
    }

    public synchronized void start() {
        if (heartbeatTask != null) {
            return;
        }

        ConnLog.debug("Heartbeat", formatMessage("start heartbeat"));
        final ConnConfig settings = AppContext.getConfig();
        final ScheduledExecutorService ses = settings.getExecutor();
        heartbeatTask = ses.scheduleAtFixedRate(this::sendPing, 2, settings.heartbeatInterval, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (heartbeatTask != null) {
            ConnLog.debug("Heartbeat", formatMessage("stop heartbeat"));
            // cancel(true) also interrupts a sendPing that is already running.
            heartbeatTask.cancel(true);
            heartbeatTask = null;
        }
    }

    private void sendPing() {
        final ConnChannel channel = connection;
        if (channel == null) {
            return;
        }

        ConnLog.info("Heartbeat", formatMessage("发送心跳"));

        // No body; 15000L is the timeout handed to sendRequest, after which onTimeout fires.
        channel.sendRequest(HEARTBEAT_CMD, null, 15000L, new SendCallback() {

            // Set when the callback is made and again in onSent. For example, made at 1000, sent
            // at 1020 and answered at 1070 gives rtt 50, not 70.
            private volatile long sentAt = ByteUtils.now();

            @Override
            public void onResponse(ConnMessage message) {
                final ConnChannel channel = connection;
                // Replies with any other command are ignored, as is everything after destroy().
                if (channel == null || !HEARTBEAT_CMD.equals(message.cmd)) {
                    return;
                }

                long rtt = ByteUtils.now() - sentAt;
                ConnLog.info("Heartbeat", formatMessage(String.format("接收到心跳回包: rtt=%s, code=%s", rtt, message.code)));
                channel.postEvent(new HeartbeatEvent(rtt, channel.getType()));
            }

            @Override
            public void onSent() {
                ConnLog.debug("Heartbeat", formatMessage("send heartbeat success"));
                sentAt = ByteUtils.now();
            }

            @Override
            public void onTimeout() {
                final ConnChannel channel = connection;
                // Measured from sentAt, so it covers the full wait since the send.
                long cost = ByteUtils.now() - sentAt;
                if (channel == null) {
                    return;
                }
                channel.postEvent(new HeartbeatTimeoutEvent(cost, channel.getType(), channel.getAddress()));
            }

            @Override
            public void onFailed(int errCode, String reason) {
                // Only logged; no event is posted, and the next scheduled tick simply sends
                // another ping.
                ConnLog.error("Heartbeat",
                        formatMessage(String.format("send heartbeat failed, code:%s, msg:%s", errCode, reason)));
            }
        });
    }

    /**
     * Stops first, so no new ping can start once the channel is null.
     */
    public void destroy() {
        stop();
        connection = null;
    }

    private String formatMessage(String msg) {
        final ConnChannel channel = connection;
        String id = channel == null ? "null" : channel.getId();
        return String.format("[%s] %s", id, msg);
    }
}
