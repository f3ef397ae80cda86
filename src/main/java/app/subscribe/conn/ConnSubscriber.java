/*
 * Subscribes and unsubscribes one id on every channel of a connection, folding the per-channel
 * outcomes into one callback. subscribe records the connection, registers a registry listener that
 * resubscribes channels as they become ready, and hands each active channel to subscribeChannel.
 * That method waits for login if needed before sendSubscribe builds the packet through
 * SubscribeParams, sends it and dispatches start, result and timeout events. unsubscribe clears
 * the recorded connection, removes that listener and calls sendUnsubscribe on all channels. A null
 * connection field means unsubscribed, and pending login waits check it before sending.
 */
package app.subscribe.conn;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.conn.AppContext;
import app.conn.error.ConnException;
import app.protocol.constants.ConnSettings;
import app.conn.address.Address;
import app.conn.message.ConnMessage;
import app.conn.util.ByteUtils;
import app.conn.util.ConnLog;
import app.connection.CallbackUtils;
import app.connection.Connection;
import app.connection.ResultCallback;
import app.connection.ConnChannel;
import app.login.event.LoginResultEvent;
import app.connection.registry.ChannelRegistry;
import app.sdk.comm.core.connection.channel.listener.ChannelListener;
import app.sdk.comm.core.link.event.state.ChannelClosedEvent;
import app.conn.callback.SendCallback;
import app.subscribe.SubscribeParams;
import app.subscribe.SubscriberBase;
import app.sdk.comm.core.subscribe.event.SubscribeResultEvent;
import app.sdk.comm.core.subscribe.event.SubscribeStartEvent;
import app.sdk.comm.core.subscribe.event.SubscribeTimeoutEvent;
import app.sdk.comm.core.subscribe.event.UnsubscribeStartEvent;
import app.sdk.comm.core.subscribe.event.UnsubscribeTimeoutEvent;

import tech.fenmeria.comm.conn.core.uint.UInt16;

public class ConnSubscriber extends SubscriberBase {

    /**
     * Set by subscribe and cleared by unsubscribe; volatile because registry and channel callbacks
     * read it outside the synchronized methods.
     */
    private volatile Connection connection;
    // a channel that becomes ready is subscribed again
    private final ChannelRegistry.Listener channelListener = new ChannelRegistry.Listener() {
        @Override
        public void onChannelReady(ConnChannel channel) {
            // No callback is passed, so a resubscribe's outcome shows only in the events
            // sendSubscribe dispatches, such as the result ChannelSubscriber watches for.
            subscribeChannel(channel, SubscribeParams.RESUBSCRIBE_ACTION, null);
        }
    };

    public ConnSubscriber(String subscribeId) {
        super(subscribeId);
    }

    /**
     * Synchronized with unsubscribe so the recorded connection and the registry listener change
     * together as one step.
     */
    public synchronized void subscribe(Connection conn, final ResultCallback callback) {
        connection = conn;
        ChannelRegistry channelGroup = conn.getObservers();
        // The listener is added before the active channels are read, so a channel that becomes
        // ready afterwards is still resubscribed by it.
        channelGroup.addListener(channelListener);
        Collection<ConnChannel> channels = channelGroup.getActiveChannels().values();

        final int size = channels.size();
        // With no active channel the caller gets code 2002, but the connection and listener stay
        // registered, so channels that later become ready are still subscribed through
        // RESUBSCRIBE_ACTION.
        if (size == 0) {
            CallbackUtils.notifyFailure(callback,
                    2002,
                    new ConnException("no active channel now, retry later..."),
                    null);
            return;
        }

        // The first channel success reports success at once; failure is reported only when every
        // channel has answered without any success. With three channels failing, failing, then
        // succeeding, the two failures see count 1 and 2 and report nothing, and the success
        // reports success; with three failures the third sees count 3 and reports all the
        // messages.
        final AtomicBoolean done = new AtomicBoolean(false);
        final AtomicInteger count = new AtomicInteger(0);
        final CopyOnWriteArraySet<String> errors = new CopyOnWriteArraySet<>();

        for (ConnChannel channel : channels) {
            if (channel == null) {
                continue;
            }

            subscribeChannel(channel, SubscribeParams.SUBSCRIBE_ACTION, new ResultCallback() {
                @Override
                public void onSuccess(JSONObject obj) {
                    // Successes advance the count as well, keeping it a tally of all answers.
                    count.incrementAndGet();
                    if (done.compareAndSet(false, true)) {
                        CallbackUtils.notifySuccess(callback, null);
                    }
                }

                @Override
                public void onFailure(int code, Throwable cause, JSONObject obj) {
                    String msg = String.format("code=%s, cause=%s, rsp=%s", code, cause, obj);
                    // A set, so channels failing with identical text appear once in the final
                    // message.
                    errors.add(msg);
                    if (done.get()) {
                        return;
                    }

                    if (count.incrementAndGet() == size) {
                        CallbackUtils.notifyFailure(callback,
                                -1,
                                new ConnException(errors + ", retry later..."),
                                null);
                    }
                }
            });
        }

    }

    /**
     * Sends the action on one channel, first refusing when no connection is recorded (code -1) or
     * it is shut down (code 2002).
     */
    private void subscribeChannel(final ConnChannel channel, final UInt16 action,
                                  final ResultCallback callback) {
        final Connection conn = connection;
        if (conn == null) {
            CallbackUtils.notifyFailure(callback,
                    -1,
                    new ConnException("no connection obj, has been unsubscribed?"),
                    null);
            return;
        }

        if (conn.isShutdown()) {
            CallbackUtils.notifyFailure(callback,
                    2002,
                    new ConnException("this connection has been shutdown"),
                    null);
            return;
        }

        if (channel.isLoggedIn()) {
            sendSubscribe(conn, channel, action, callback);
        } else {
            // wait for the channel to log in before subscribing
            final AtomicBoolean firstCall = new AtomicBoolean(false);
            // firstCall and done are one flag, so only one of channel closed, login result, or the
            // recheck below ever acts, and the request is sent at most once.
            final AtomicBoolean done = firstCall;
            ChannelListener listener = new ChannelListener() {
                @Override
                public void onChannelClosed(ChannelClosedEvent event) {
                    // Each handler unregisters itself first, so the wait leaves no listener behind
                    // on the channel.
                    channel.removeListener(this);
                    if (done.compareAndSet(false, true)) {
                        CallbackUtils.notifyFailure(callback,
                                -1,
                                new ConnException("subscribe is failed, because channel is closed"),
                                null);
                    }
                }

                @Override
                public void onLoginResult(LoginResultEvent result) {
                    channel.removeListener(this);
                    if (done.compareAndSet(false, true)) {
                        // The field is re-read because unsubscribe may have cleared it, or the
                        // connection been shut down, while the channel was logging in.
                        Connection temp = connection;
                        if (temp == null || temp.isShutdown()) {
                            CallbackUtils.notifyFailure(callback,
                                    -1,
                                    new ConnException("subscribe is canceled, because unsubscribe"
                                            + " called"),
                                    null);
                        } else {
                            sendSubscribe(temp, channel, action, callback);
                        }
                    }
                }
            };
            channel.addListener(listener);
            // Rechecked after registering, covering a login that finished before the listener was
            // added; the shared flag prevents a second send if onLoginResult also runs.
            if (channel.isLoggedIn() && firstCall.compareAndSet(false, true)) {
                channel.removeListener(listener);
                sendSubscribe(conn, channel, action, callback);
            }
        }
    }

    /**
     * Sends one request and reports through the callback and connection events; the start time
     * feeds the elapsed time in the result event.
     */
    private void sendSubscribe(final Connection conn, final ConnChannel channel,
                               final UInt16 action, final ResultCallback callback) {
        final long start = ByteUtils.now();
        // The sequence is passed to send and reused in the timeout event to identify the request.
        final long sequence = nextSeq();
        ConnMessage request = buildSubscribePacket(conn, subscribeId, action);
        ConnLog.info("ConnSubscriber",
                String.format("subscribe start: subscribeID = %s, action = %s", subscribeId,
                        action));
        channel.send(request, sequence, new SendCallback() {
            @Override
            public void onFailed(int code, String cause) {
                // A send failure passes the channel's code and cause to the callback and
                // dispatches no event.
                CallbackUtils.notifyFailure(callback,
                        code,
                        new ConnException(cause),
                        null);
            }

            @Override
            public void onSent() {
                ConnLog.debug("ConnSubscriber",
                        String.format(Locale.US,
                                "subscribe outbound success, subscribeID = %s, action = %s",
                                subscribeId,
                                action));
            }

            @Override
            public void onResponse(ConnMessage back) {
                // Responses carrying any other command are ignored here, leaving the callback
                // unanswered by this path.
                if (ConnSettings.CMD_SUBSCRIBE.equals(back.cmd)) {

                    boolean success = ByteUtils.isSuccess(back);
                    if (success) {
                        CallbackUtils.notifySuccess(callback, null);
                        ConnLog.info("ConnSubscriber", "subscribe success (action = " + action + "),"
                                + " prepared for business. Oh Ye!, subscribeID = " + subscribeId);
                    } else {
                        // When ByteUtils.isSuccess rejects the response it is reported as 3002,
                        // with the response code in the message.
                        CallbackUtils.notifyFailure(callback,
                                3002,
                                new ConnException("服务端错误:" + back.code),
                                null);
                        ConnLog.error("ConnSubscriber",
                                String.format(Locale.US, "subscribe fail, back msg = %s", back));
                    }

                    // The result event is dispatched after the callback for both outcomes;
                    // ChannelSubscriber stops its dispatcher on a successful one for this id.
                    Address remote = channel.getAddress();
                    conn.dispatch(new SubscribeResultEvent(action,
                            success,
                            back.code,
                            ByteUtils.now() - start,
                            subscribeId,
                            channel.getType(),
                            remote.ip,
                            String.valueOf(remote.port)));
                }
            }

            @Override
            public void onTimeout() {
                ConnLog.warn("ConnSubscriber",
                        String.format(Locale.US,
                                "subscribe timeout, subscribeID = %s, action = %s",
                                subscribeId,
                                action));
                // Timeout uses code 1001 with an empty JSON object, then dispatches a timeout
                // event carrying the sequence, channel type and address.
                CallbackUtils.notifyFailure(callback,
                        1001,
                        new ConnException("订阅消息发送超时"),
                        new JSONObject());
                conn.dispatch(new SubscribeTimeoutEvent(sequence, channel.getType(), channel.getAddress()));
            }
        });

        // Dispatched once send has been called, regardless of how the send later turns out.
        conn.dispatch(new SubscribeStartEvent(subscribeId, channel.getType()));
    }

    /**
     * Synchronized with subscribe. A missing or shut-down connection fails with -1 and changes
     * nothing, so a shut-down connection stays recorded.
     */
    public synchronized void unsubscribe(final ResultCallback callback) {
        final Connection conn = connection;
        if (conn == null) {
            CallbackUtils.notifyFailure(callback, -1, new ConnException("no subscribe"), null);
            return;
        }

        if (conn.isShutdown()) {
            CallbackUtils.notifyFailure(callback,
                    -1,
                    new ConnException("connection is shutdown"),
                    null);
            return;
        }

        // Cleared before any request goes out, so channels still waiting for login in
        // subscribeChannel cancel instead of subscribing.
        connection = null;
        ChannelRegistry channelGroup = conn.getObservers();
        channelGroup.removeListener(channelListener);
        // All channels are targeted, not only active ones; a channel that is not logged in fails
        // in sendUnsubscribe and makes the whole call fail.
        Collection<ConnChannel> channels = channelGroup.getAllChannels().values();
        final int size = channels.size();
        if (size == 0) {
            // With no channels there is nothing to undo, so success is reported right away.
            CallbackUtils.notifySuccess(callback, null);
            return;
        }

        // Success needs every channel to succeed, while the first failure reports at once. With
        // three channels answering success, failure, success, the failure reports and the last
        // success reaches count 3 but finds done set and stays silent.
        final AtomicInteger count = new AtomicInteger(0);
        final AtomicBoolean done = new AtomicBoolean(false);

        for (final ConnChannel channel : channels) {
            if (channel == null) {
                continue;
            }

            sendUnsubscribe(conn, channel, new ResultCallback() {
                @Override
                public void onSuccess(JSONObject obj) {
                    if (count.incrementAndGet() == size) {
                        if (!done.get()) {
                            CallbackUtils.notifySuccess(callback, null);
                        }
                    }
                }

                @Override
                public void onFailure(int code, Throwable cause, JSONObject obj) {
                    count.incrementAndGet();
                    if (done.compareAndSet(false, true)) {
                        CallbackUtils.notifyFailure(callback,
                                -1,
                                new ConnException("has channel unsubscribe failed, retry later"
                                        + "..."),
                                null);
                    }
                }
            });
        }
    }

    private void sendUnsubscribe(final Connection conn, final ConnChannel channel,
                                 final ResultCallback callback) {
        // A channel that is not logged in fails with 2004 without sending anything or dispatching
        // an event.
        if (!channel.isLoggedIn()) {
            CallbackUtils.notifyFailure(callback, 2004, new ConnException("this channel has not "
                            + "logged in"), null);
            return;
        }

        final long start = ByteUtils.now();
        final long sequence = nextSeq();
        // The unsubscribe request uses the same packet and command as subscribe, differing only in
        // the action field.
        ConnMessage request = buildSubscribePacket(conn, subscribeId, SubscribeParams.UNSUBSCRIBE_ACTION);
        ConnLog.debug("ConnSubscriber",
                String.format(Locale.US, "unSubscribe outbound send, subscribeID = %s",
                        subscribeId));
        channel.send(request, sequence, new SendCallback() {
            @Override
            public void onFailed(int code, String cause) {
                ConnLog.error("ConnSubscriber",
                        String.format(Locale.US, "unSubscribe send fail, subscribeID = %s, msg = " +
                                        "%s",
                                subscribeId,
                                cause));
                CallbackUtils.notifyFailure(callback,
                        code,
                        new ConnException(cause),
                        null);
            }

            @Override
            public void onSent() {
                ConnLog.debug("ConnSubscriber",
                        String.format(Locale.US, "unSubscribe outbound success, subscribeID = %s",
                                subscribeId));
            }

            @Override
            public void onResponse(ConnMessage back) {
                if (ConnSettings.CMD_SUBSCRIBE.equals(back.cmd)) {
                    boolean success = ByteUtils.isSuccess(back);
                    Address remote = channel.getAddress();

                    // Unlike subscribe, the result event is dispatched before the callback runs.
                    conn.dispatch(new SubscribeResultEvent(SubscribeParams.UNSUBSCRIBE_ACTION,
                            success,
                            back.code,
                            ByteUtils.now() - start,
                            subscribeId,
                            channel.getType(),
                            remote.ip,
                            String.valueOf(remote.port)));

                    if (success) {
                        // Called directly rather than through CallbackUtils; the only caller,
                        // unsubscribe, always passes a non-null callback.
                        callback.onSuccess(null);
                    } else {
                        // A rejected response is reported as 3004 with the response code in the
                        // message.
                        callback.onFailure(
                                3004,
                                new ConnException("服务端错误:" + back.code),
                                null);
                    }
                }
            }

            @Override
            public void onTimeout() {
                ConnLog.warn("ConnSubscriber", String.format(Locale.US, "unSubscribe timeout, subscribeID = %s", subscribeId));
                // Timeout uses 1001 and an empty JSON object, as for subscribe, and dispatches an
                // unsubscribe timeout event with the sequence.
                CallbackUtils.notifyFailure(callback,
                        1001,
                        new ConnException("unsubscribe timeout"),
                        new JSONObject());
                conn.dispatch(new UnsubscribeTimeoutEvent(sequence, channel.getType(), channel.getAddress()));
            }
        });

        // Dispatched once send has been called, after the login check passed.
        conn.dispatch(new UnsubscribeStartEvent(subscribeId, channel.getType()));
    }

    /**
     * A fresh SubscribeParams per request, with the subscribe id serving as the live id from which
     * the topic is derived.
     */
    private ConnMessage buildSubscribePacket(Connection connection, String subscribeId, UInt16 action) {
        SubscribeParams params = SubscribeParams.create(subscribeId);
        return params.toPacket(connection, action);
    }

    /**
     * Delegates to the application context, so every subscriber draws from one shared counter.
     */
    private long nextSeq() {
        return AppContext.getInstance().nextSequence();
    }
}
