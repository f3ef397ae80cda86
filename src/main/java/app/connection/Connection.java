/*
 * Merges the events of every registered channel into one connection state and passes them to the
 * state manager's listeners. When a channel joins the registry, it gets one shared observer and
 * one shared response callback. Handshake and login events from a channel reach the state manager
 * only if the current phase matches. Almost every state change and notification is queued on one
 * "connection-flow" thread, so these steps run in submission order, and a step queued from that
 * thread runs immediately. connect and the reconnect methods drive the connect strategy or the
 * reconnect scheduler, and they refuse to run after shutdown. shutdownAll stops both strategies,
 * closes the active channels and then queues the reset that notifies and drops the listeners.
 */
package app.connection;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

import app.conn.address.Address;
import app.conn.callback.SendCallback;
import app.conn.callback.ValueCallback;
import app.conn.error.ConnException;
import app.conn.handshake.event.HandshakeResultEvent;
import app.conn.util.ByteUtils;
import app.conn.util.ConnLog;
import app.conn.message.ConnMessage;
import p.a.e.c.e.h.k.RecentRecords;
import app.protocol.constants.ProtocolDefaults;
import app.conn.strategy.SendStrategy;
import app.connect.event.ConnectCancel;
import app.connect.event.ConnectEvent;
import app.connect.event.ConnectFail;
import app.connect.event.ConnectRecord;
import app.connect.event.ConnectSuccess;
import app.connect.event.EventBatch;
import app.connect.filter.MsgDedupFilter;
import app.connect.keepalive.KeepAliveManager;
import app.connect.retry.ReconnectScheduler;
import app.connect.retry.ScheduledReconnector;
import app.base.comm.conn.core.strategy.connect.ConnectStrategy;
import app.base.comm.conn.core.strategy.connect.ParallelConnectStrategy;
import app.connection.ConnChannel;
import app.connection.config.ConfigWrapper;
import app.connection.config.ConnConfig;
import app.message.MsgFactory;
import app.connection.observer.ConnectObserver;
import app.connection.observer.ObserverHelper;
import app.connection.pending.ChannelSpec;
import app.connection.pending.PendingChannels;
import app.connection.registry.ChannelRegistry;
import p.a.e.c.d.state.ConnStateListener;
import p.a.e.c.d.state.ConnStateManager;
import app.conn.AppContext;
import app.login.event.LoginResultEvent;

import event.EventHelper;
import event.payload.ConnectedEvent;
import event.payload.DataEvent;
import event.payload.ErrorEvent;

import tech.fenmeria.comm.conn.core.uint.UInt16;
import tech.fenmeria.comm.conn.core.uint.UInt64;
import tech.fenmeria.comm.conn.core.uint.UInt8;

/**
 * connection 综合所有 channel 的事件, 维护自身状态, 并通知其监听者
 */
public class Connection {

    /**
     * Shared with the send strategy and the duplicate filter built in the constructor, and exposed
     * through getChannelFactory.
     */
    private final RecentRecords channelFactory;

    /**
     * Each createProtocolId call takes its value from this generator, while protocolId stays
     * fixed.
     */
    private final MsgFactory.SequenceGenerator registry;

    private final UInt16 protocolId;

    /**
     * Registry of channels: its listener (set up in registerObservers) wires channels in and out,
     * and its channel map answers hasActiveChannels, heartbeatAll and getChannels.
     */
    private final ChannelRegistry observers;

    /**
     * Holds the listeners and the phase predicates; most changes to it are made through runAsync
     * so that they happen on the flow thread.
     */
    private final ConnStateManager flow;

    /**
     * Channel specs added by addChannelSpec, resolved by onResponse and cleared by the queued step
     * in resetFlow.
     */
    private final PendingChannels pending;
    private final ConnConfig config;
    /**
     * Sends all three kinds of request; the ResultCallback of each request is wrapped in a
     * SendCallback.
     */
    private final SendStrategy connector;
    /**
     * onResponse passes each incoming message through this filter, and a null result means the
     * message is dropped.
     */
    private final MsgDedupFilter addressResolver;
    /**
     * A single-thread executor, so tasks submitted from other threads run one at a time in the
     * order they were submitted.
     */
    private final ExecutorService executor;
    /**
     * Set by the thread factory when the executor creates its worker, so it stays null until the
     * first task is submitted; volatile so runAsync on other threads sees the value.
     */
    private volatile Thread flowThread;
    /**
     * Attached to this connection when a channel connects and cleared in shutdownAll.
     */
    private final KeepAliveManager timeoutWatcher;
    /**
     * 重连策略
     */
    private volatile ReconnectScheduler reconnectStrategy;

    /**
     * 连接策略
     */
    private volatile ConnectStrategy connectStrategy;
    /**
     * 该 connection 当前的连接参数
     */
    private UInt64 lastParams;

    /**
     * Builds all collaborators and calls registerObservers last, once every field the listener
     * uses has been assigned.
     */
    public Connection(RecentRecords channelFactory, MsgFactory.SequenceGenerator registry,
                      ConnConfig config) {
        super();
        this.channelFactory = channelFactory;
        this.registry = registry;
        this.protocolId = ProtocolDefaults.DEFAULT;
        this.observers = new ChannelRegistry();
        this.flow = new ConnStateManager();
        this.pending = new PendingChannels();
        this.config = config;
        this.connectStrategy = new ParallelConnectStrategy(new ConfigWrapper(config));

        this.connector = new SendStrategy(channelFactory);
        this.addressResolver = new MsgDedupFilter(channelFactory);
        // The keep-alive manager and the reconnect scheduler both run on this shared scheduled
        // executor from AppContext.
        ScheduledExecutorService scheduledExecutor = AppContext.getInstance()
                .getScheduledExecutor();
        // The factory records the thread it creates, which is how runAsync recognises calls made
        // from the flow thread.
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "connection-flow");
            flowThread = thread;
            return thread;
        });
        this.timeoutWatcher = new KeepAliveManager(scheduledExecutor);
        this.reconnectStrategy = new ScheduledReconnector(scheduledExecutor,
                400, 1.5F,
                2000);
        registerObservers();
    }

    /**
     * 在 channel 加入/移除时注册/注销其事件监听与消息回调
     */
    private void registerObservers() {
        // The listener keeps one ConnectObserver and one response callback for the whole
        // Connection; the same two objects are given to each channel added and handed back when it
        // is removed.
        ChannelRegistry.Listener observer = new ChannelRegistry.Listener() {

            /**
             * 接收 channel 的消息
             */
            private final ValueCallback<ConnMessage> responseCallback = Connection.this::onResponse;

            // Channel observer events go to the shared observer, and the channel's messages go to
            // onResponse.
            @Override
            public void onChannelAdded(ConnChannel channel) {
                channel.addObserver(this.observer);
                channel.addResponseCallback(this.responseCallback);
            }

            @Override
            public void onChannelRemoved(ConnChannel channel) {
                channel.removeObserver(this.observer);
                channel.removeResponseCallback(this.responseCallback);
            }

            // Initialised together with the enclosing listener, so it is already set before the
            // registry can call onChannelAdded.
            private final ConnectObserver observer = new ConnectObserver() {

                // Generic events are queued as notifyDispatch on the flow thread.
                @Override
                public void onEvent(Object payload) {
                    dispatch(payload);
                }

                @Override
                public void onConnectFail(ConnectFail payload) {
                    ObserverHelper.dispatchConnectFail(this, payload);
                }

                @Override
                public void onConnectSuccess(ConnectSuccess payload) {
                    ObserverHelper.dispatchConnectSuccess(this, payload);
                }

                @Override
                public void onAddress(Address payload) {
                    ObserverHelper.dispatchAddress(this, payload);
                }

                // Both locks are held only while the task is queued; the phase check itself runs
                // later on the flow thread. For example, if the flow thread finds isHandshaking
                // true and isHandshakeComplete false, Connection.onHandshakeStart runs, its
                // runAsync sees the flow thread and calls notifyHandshakeStart inline.
                @Override
                public synchronized void onHandshakeStart(long device, Address address) {
                    synchronized (Connection.this) {
                        runAsync(() -> {
                            if (isHandshaking() && !isHandshakeComplete()) {
                                Connection.this.onHandshakeStart(device);
                            }
                        });
                    }
                }

                @Override
                public void onLoginEnd(long device, Address address) {
                    ObserverHelper.dispatchLoginEnd(this, device, address);
                }

                @Override
                public void onError(ErrorEvent payload) {
                    EventHelper.dispatchError(this, payload);
                }

                @Override
                public void onConnect(ConnectedEvent payload) {
                    EventHelper.dispatchConnect(this, payload);
                }

                @Override
                public synchronized void onHandshakeFail(HandshakeResultEvent payload) {
                    // Handshake results arriving while the flow is not in the matching phase are
                    // dropped instead of forwarded. The phase is checked on the flow's thread, after
                    // the state changes queued before it.
                    runAsync(() -> {
                        if (isHandshaking() && !isLoggingIn()) {
                            Connection.this.onHandshakeFail(payload);
                        }
                    });
                }

                // Uses the same phase gate as onHandshakeFail above.
                @Override
                public synchronized void onHandshakeSuccess(HandshakeResultEvent payload) {
                    runAsync(() -> {
                        if (isHandshaking() && !isLoggingIn()) {
                            Connection.this.onHandshakeSuccess(payload);
                        }
                    });
                }

                // The check and the call both run on the flow thread, so a login result is
                // forwarded only while isLoggingIn is true and isLoggedIn is not yet true; a
                // second result after that is dropped.
                @Override
                public synchronized void onLoginSuccess(LoginResultEvent payload) {
                    runAsync(() -> {
                        if (isLoggingIn() && !isLoggedIn()) {
                            Connection.this.onLoginSuccess(payload);
                        }
                    });
                }

                @Override
                public synchronized void onLoginFail(LoginResultEvent payload) {
                    runAsync(() -> {
                        if (isLoggingIn() && !isLoggedIn()) {
                            Connection.this.onLoginFail(payload);
                        }
                    });
                }

                // The login-start gate uses isLoginComplete instead of isLoggedIn.
                @Override
                public synchronized void onLoginStart(long uid, Address address) {
                    runAsync(() -> {
                        if (isLoggingIn() && !isLoginComplete()) {
                            Connection.this.onLoginStart(uid);
                        }
                    });
                }

                // Runs on the caller's thread, not queued. A retry is queued only when the
                // registry holds no channel and isHandshaking is true; any other combination
                // returns at once.
                @Override
                public synchronized void onData(DataEvent payload) {
                    if (Connection.this.hasActiveChannels() || !isHandshaking()) {
                        return;
                    }
                    triggerRetry(Connection.this);
                }

                @Override
                public void onConnectCancel(ConnectCancel payload) {
                    ObserverHelper.dispatchConnectCancel(this, payload);
                }

            };

        };
        // Registered once per Connection, from the constructor.
        ChannelRegistry observers = this.observers;
        observers.addListener(observer);
    }

    /**
     * Only queues notifyConnecting; the lock covers nothing but the submit.
     */
    private synchronized void scheduleRetryLocked() {
        this.runAsync(flow::notifyConnecting);
    }

    /**
     * Returns a new value from the generator on each call, unlike getProtocolId.
     */
    public UInt16 createProtocolId() {
        return this.registry.get();
    }

    /**
     * 是否存在已注册的 channel
     */
    public boolean hasActiveChannels() {
        // True as soon as the registry's channel map has any entry, whether or not that channel is
        // active.
        return !this.observers.getChannels().isEmpty();
    }

    public boolean isLoggingIn() {
        return this.flow.isConnecting();
    }

    public boolean isLoggedIn() {
        return this.flow.hasLogged();
    }

    /**
     * Only queues the disconnected notification; no channel is closed here.
     */
    public synchronized void onChannelClosed() {
        this.runAsync(flow::notifyDisconnected);
    }

    /**
     * The lock covers only the submit; the three steps run as one task on the flow thread, so no
     * other queued step can run between them.
     */
    public synchronized void resetFlow() {
        // Listeners are told of the shutdown before they are cleared, and pending specs are dropped
        // last. After this, observers added through addObserver, including ConnectionManager's
        // one-shot bridge, receive nothing.
        this.runAsync(() -> {
            flow.notifyShutdown();
            flow.clearListeners();
            pending.clear();
        });
    }

    /**
     * Null until connect accepts a call; startConnect and reconnectWithReason do not update it.
     */
    public UInt64 getLastParams() {
        return lastParams;
    }

    public UInt16 getProtocolId() {
        return protocolId;
    }

    private boolean isLoginComplete() {
        return this.flow.isConnectCall();
    }

    public boolean isShutdown() {
        return this.flow.isClosing();
    }

    private boolean isHandshakeComplete() {
        return this.flow.isFinished();
    }

    /**
     * A static entry point used by the channel observer's onData to reach scheduleRetryLocked.
     */
    static void triggerRetry(Connection connection) {
        connection.scheduleRetryLocked();
    }

    /**
     * Read from the connect strategy, not from the channel registry.
     */
    public Set<String> getActiveChannelIds() {
        return this.connectStrategy.getConnectingTypes();
    }

    public boolean isHandshaking() {
        return this.flow.isIdle();
    }

    public void removeObserver(ConnStateListener listener) {
        this.flow.removeListener(listener);
    }

    /**
     * Leaves the timing and the parameters to the reconnect scheduler.
     */
    public void reconnect() {
        if (isShutdown()) {
            ConnLog.warn("Connection", "has shutdown, should not reconnect");
            return;
        }
        this.reconnectStrategy.scheduleConnect(this);
    }

    /**
     * 发起重连, 由重连策略决定具体处理
     *
     * @param reason 重连原因
     */
    public void reconnectFor(String reason) {
        if (isShutdown()) {
            ConnLog.warn("Connection", "has shutdown, should not reconnect");
            return;
        }
        // Unlike reconnect, this passes the reason to the scheduler's channel-connect method.
        this.reconnectStrategy.scheduleChannelConnect(this, reason);
    }

    /**
     * Null and inactive channels are skipped; each active channel sends its own heartbeat.
     */
    public void heartbeatAll() {
        Map<String, ConnChannel> channels = this.observers.getChannels();
        for (ConnChannel channel : channels.values()) {
            if (channel != null && channel.isActive()) {
                channel.heartbeat();
            }
        }
    }

    /**
     * The lock covers stopping both strategies, clearing the keep-alive manager and closing
     * channels; resetFlow runs after the lock is released and takes it again.
     */
    public void shutdownAll() {
        synchronized (this) {
            // Applied directly on the calling thread, not queued, so it takes effect before any
            // step still waiting on the flow thread.
            flow.transition(8);
            this.connectStrategy.cancel();
            this.reconnectStrategy.cancel();
            this.timeoutWatcher.clearConnection();
            // Takes the channels from getAllChannels, whereas the other channel lookups here use
            // getChannels.
            Map<String, ConnChannel> channels = this.observers.getAllChannels();
            ByteUtils.forEach(channels.values(), channel -> {
                if (channel != null && channel.isActive()) {
                    channel.close();
                    ConnLog.info("Connection", String.format("[%s] close channel", channel.getId()));
                }
            });
        }
        // Queued after any steps already waiting, so the shutdown notice reaches listeners after
        // earlier events.
        this.resetFlow();
    }

    public ChannelRegistry getObservers() {
        return observers;
    }

    /**
     * Listeners are told of the failure before reconnect runs, and both happen on the flow thread;
     * each failed round therefore asks the scheduler for another attempt.
     */
    public synchronized void onConnectFailed(List<ConnectFail> connectFails) {
        this.runAsync(() -> {
            ConnLog.info("Connection", "❌ 1. connect failed, try to reconnect ...");
            flow.notifyConnectFailed(connectFails);
            reconnect();
        });
    }

    public synchronized void onConnectCancelled(List<ConnectCancel> cancelEvents) {
        this.runAsync(() -> {
            ConnLog.info("Connection", "➖ 1. connect cancelled");
            flow.notifyConnectCancelled(cancelEvents);
        });
    }

    /**
     * Reached only from the phase gate on the flow thread, so the runAsync here runs the step
     * inline.
     */
    private synchronized void onHandshakeSuccess(HandshakeResultEvent handshakeResultEvent) {
        this.runAsync(() -> {
            ConnLog.info("Connection", "✅ 3. handshake success, start login uid = " + handshakeResultEvent.uid);
            flow.notifyHandshakeEnd(handshakeResultEvent);
        });
    }

    private synchronized void onHandshakeStart(long uid) {
        this.runAsync(() -> {
            ConnLog.info("Connection", "➡️ 2. handshake start ===>  uid = " + uid);
            flow.notifyHandshakeStart(uid);
        });
    }

    private synchronized void onLoginStart(long uid) {
        this.runAsync(() -> {
            ConnLog.info("Connection", "➡️ 4. login start ===>  uid = " + uid);
            flow.notifyLoginStart(uid);
        });
    }

    /**
     * 发起连接, 保存连接参数
     */
    public synchronized void connect(UInt64 connectParams) {
        // Checks run in order: shutdown, then registered channels, then a connect already in
        // progress; only when all three pass is a connect started.
        if (isShutdown()) {
            ConnLog.warn("Connection", "has shutdown, should not connect");
            return;
        }
        if (hasActiveChannels()) {
            ConnLog.warn("Connection", this.getClass().getSimpleName() + " channel is active, no need to reconnect");
            return;
        }
        boolean isConnecting = isStrategyBusy();
        if (isConnecting) {
            ConnLog.info("Connection", "is connecting, no need to reconnect ");
        } else {
            // Parameters are saved only when a new connect actually starts; a busy strategy keeps
            // the earlier ones.
            this.lastParams = connectParams;
            startConnect(connectParams);
        }

    }

    @SuppressWarnings("unused")
    public synchronized void onChannelConnected(ConnectSuccess success,

                                                List<ConnectFail> failCount) {
        // The keep-alive manager is attached at once on the caller's thread; only the listener
        // notification is queued.
        this.timeoutWatcher.attachConnection(this);
        this.runAsync(() -> {
            ConnLog.info("Connection", String.format("✅ 1. connect %s (%s:%s) success, start handshake", success.type, success.address.ip, success.address.port));
            flow.notifyChannelConnected(success, failCount);
        });
    }

    private synchronized void onHandshakeFail(HandshakeResultEvent handshakeResultEvent) {
        this.runAsync(() -> {
            ConnLog.info("Connection", "❌ 3. handshake failed, uid = " + handshakeResultEvent.uid);
            flow.notifyHandshakeResult(handshakeResultEvent);
        });
    }

    private synchronized void onLoginSuccess(LoginResultEvent loginResultEvent) {
        this.runAsync(() -> {
            ConnLog.info("Connection", "✅ 5. login success, prepared for business msg. Oh Ye! uid = " + loginResultEvent.uid);
            flow.notifyLoginEnd(loginResultEvent);
        });
    }

    private synchronized void onLoginFail(LoginResultEvent loginResultEvent) {
        this.runAsync(() -> {
            ConnLog.info("Connection", "❌ 5. login failed, start to retry ...");
            flow.notifyLoginResult(loginResultEvent);
        });
    }


    /**
     * notifyConnectStart is queued before connectAll starts, so listeners receive it ahead of any
     * step the strategy queues afterwards.
     */
    public synchronized void startConnect(UInt64 connParams) {
        ConnLog.info("Connection", "➡️ 0. start to connect");
        this.runAsync(flow::notifyConnectStart);
        this.connectStrategy.connectAll(Connection.this, connParams);
    }

    /**
     * Runs on the caller's thread. The filtered message resolves pending specs, and the state
     * manager is then notified with the message that was passed in.
     */
    public void onResponse(ConnMessage connMessage) {
        ConnMessage realResponse = this.addressResolver.filterDuplicate(connMessage);
        if (realResponse == null) {
            return;
        }
        this.pending.resolve(realResponse);
        this.flow.notifyMessage(connMessage);
    }

    /**
     * Success here only means the message was sent, so onSuccess receives null; a failure wraps
     * the message text in a ConnException. The callback is called without a null check, so it must
     * be non-null.
     */
    public ConnMessage request(UInt16 msgId, JSONObject userInfo, ResultCallback callback) {
        return this.connector.send(this, msgId, userInfo, new SendCallback() {

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onFailure(errorCode, new ConnException(message), null);
            }

            @Override
            public void onSent() {
                callback.onSuccess(null);
            }
        });
    }

    /**
     * Follows the same callback mapping as request, with the byte prefix passed on to the send
     * strategy.
     */
    public ConnMessage requestWithBytes(UInt16 msgId, byte[] prefix, JSONObject userInfo,
                                        ResultCallback callback) {
        return this.connector.sendBytes(this, msgId, prefix, userInfo, new SendCallback() {

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onFailure(errorCode, new ConnException(message), null);
            }

            @Override
            public void onSent() {
                callback.onSuccess(null);
            }
        });
    }

    /**
     * Follows the same callback mapping as request, for a JSON array payload tagged with a type.
     */
    public ConnMessage requestWithArray(UInt16 msgId, UInt8 type, JSONArray jsonArray, String msg,
                                        ResultCallback callback) {
        return this.connector.sendArray(this, msgId, type, jsonArray, msg, new SendCallback() {

            @Override
            public void onFailed(int errorCode, String message) {
                callback.onFailure(errorCode, new ConnException(message), null);
            }

            @Override
            public void onSent() {
                callback.onSuccess(null);
            }
        });
    }

    /**
     * 带原因立即重连
     */
    public synchronized void reconnectWithReason(UInt64 connectParams, String reason) {
        // Goes straight to the connect strategy, skipping the reconnect scheduler and the
        // registered-channel and busy checks that connect makes.
        if (isShutdown()) {
            ConnLog.warn("Connection", "has shutdown, should not reconnect" + ": " + reason);
            return;
        }
        this.connectStrategy.connectType(this, connectParams, reason);
    }


    /**
     * Not synchronized, because it only queues the notification.
     */
    public void dispatchEventBatch(EventBatch eventBatch) {
        this.runAsync(() -> flow.notifyEventBatch(eventBatch));
    }

    public void dispatchConnectEvent(ConnectEvent event) {
        this.runAsync(() -> flow.notifyConnectEvent(event));
    }

    @SuppressWarnings("unused")
    public void dispatchConnectRecord(ConnectRecord connectRecord) {
        this.runAsync(() -> flow.notifyConnectRecord(connectRecord));
    }

    /**
     * The spec stays pending until onResponse resolves it, removeMessage drops it or resetFlow
     * clears the whole set.
     */
    public void addChannelSpec(ChannelSpec spec) {
        this.pending.add(spec);
    }

    public Map<String, ConnChannel> getChannels() {
        return this.observers.getChannels();
    }

    public void removeMessage(ChannelSpec spec) {
        this.pending.remove(spec);
    }

    /**
     * Queued, so a generic payload reaches listeners in order with the state changes.
     */
    public synchronized void dispatch(Object payload) {
        this.runAsync(() -> this.flow.notifyDispatch(payload));
    }

    /**
     * Takes effect immediately, not through the flow thread, so the listener receives every step
     * that runs after this call.
     */
    public void addObserver(ConnStateListener observer) {
        this.flow.addListener(observer);
    }

    public ConnConfig getConfig() {
        return config;
    }

    public RecentRecords getChannelFactory() {
        return channelFactory;
    }

    /**
     * True while the connect strategy reports a connect in progress; connect uses this to avoid
     * starting a second one.
     */
    public boolean isStrategyBusy() {
        return this.connectStrategy.isConnecting();
    }

    /**
     * Every call from another thread goes through the single executor, so steps queued from
     * outside keep their submission order.
     */
    private void runAsync(Runnable runnable) {
        // On the flow's own thread (a phase check) the step runs at once, so the state it sets is
        // in place for the next queued check.
        if (Thread.currentThread() == flowThread) {
            runnable.run();
            return;
        }
        this.executor.submit(runnable);
    }

}
