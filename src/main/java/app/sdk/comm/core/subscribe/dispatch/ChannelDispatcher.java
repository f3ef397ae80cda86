/*
 * Keeps one periodic resubscribe job for a subscribe id. start replaces any running job and stop
 * ends it, and each reports success to its callback right away. Each run sends a subscribe packet
 * on every logged-in channel. Each subscribe reply becomes a SubscribeResultEvent dispatched on
 * the connection.
 */
package app.sdk.comm.core.subscribe.dispatch;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.conn.AppContext;
import app.conn.callback.SendCallback;
import app.conn.message.ConnMessage;
import app.conn.util.ByteUtils;
import app.conn.util.ConnLog;
import app.connection.CallbackUtils;
import app.connection.ConnChannel;
import app.connection.Connection;
import app.connection.ResultCallback;
import app.protocol.constants.ConnSettings;
import app.sdk.comm.core.subscribe.event.SubscribeResultEvent;
import app.subscribe.SubscribeParams;

/**
 * Subscribe retry timer of one id: every subscribe timeout it subscribes again on each logged-in
 * channel and dispatches the result, until stopped (on the first successful result).
 */
public class ChannelDispatcher {
    private final String subscribeId;
    /**
     * The scheduled job, or null after stop; only start and stop write it, and both are
     * synchronized.
     */
    private ScheduledFuture<?> task;

    public ChannelDispatcher(String subscribeId) {
        this.subscribeId = subscribeId;
    }

    public synchronized void start(final Connection connection, ResultCallback callback) {
        // The earlier job goes to ByteUtils.cancel before the field is overwritten, because after
        // that stop could no longer reach it.
        ByteUtils.cancel(task);
        long period = AppContext.getConfig().subscribeTimeout;
        // The first delay equals the period: with a subscribeTimeout of 5000, the first run comes
        // 5000 ms after start, and each later run 5000 ms after the previous one ends.
        task = AppContext.getConfig().getExecutor().scheduleWithFixedDelay(
                () -> retry(connection), period, period, TimeUnit.MILLISECONDS);
        CallbackUtils.notifySuccess(callback, null);
    }

    public synchronized void stop(ResultCallback callback) {
        ByteUtils.cancel(task);
        task = null;
        CallbackUtils.notifySuccess(callback, null);
    }

    private void retry(final Connection connection) {
        // Once the connection is shut down, the job ends itself through stop, so no more packets
        // go out on that connection.
        if (connection.isShutdown()) {
            stop(null);
            return;
        }
        for (final ConnChannel channel : connection.getChannels().values()) {
            if (!channel.isLoggedIn()) {
                continue;
            }
            ConnLog.info("ChannelDispatcher", String.format("[%s] subscribe again: %s", channel.getId(), subscribeId));
            final long start = ByteUtils.now();
            ConnMessage packet = SubscribeParams.create(subscribeId).toPacket(connection, SubscribeParams.SUBSCRIBE_ACTION);
            channel.send(packet, AppContext.getInstance().nextSequence(), new SendCallback() {
                @Override
                public void onResponse(ConnMessage back) {
                    if (ConnSettings.CMD_SUBSCRIBE.equals(back.cmd)) {
                        connection.dispatch(new SubscribeResultEvent(SubscribeParams.SUBSCRIBE_ACTION,
                                ByteUtils.isSuccess(back), back.code, ByteUtils.now() - start, subscribeId,
                                channel.getType(), channel.getAddress().ip, String.valueOf(channel.getAddress().port)));
                    }
                }
            });
        }
    }
}
