/*
 * Fronts one ConnectionManager for connecting, stopping, topic subscriptions and sends; every call
 * goes through whichever manager the volatile field holds at that moment. The constructor collects
 * the non-null handlers as state listeners, and createManager gives each new manager a copy of
 * that list plus a factory that builds its Connection. Topic subscribers live in a map owned by
 * the client, not the manager, so they outlive stop and are handed to every start. A disabled
 * client fails start with code 2002 and stores no uid.
 */
package sdk.core.comm.client;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.json.JSONObject;

import app.conn.AppContext;
import app.conn.error.ConnException;
import app.conn.message.ConnMessage;
import app.conn.push.PushHandler;
import app.conn.send.MessageSender;
import app.conn.send.SendRequest;
import app.conn.util.ConnLog;
import app.conn.util.ConnLogger;
import app.connection.ConnChannel;
import app.connection.Connection;
import app.connection.ConnectionFactory;
import app.connection.ConnectionManager;
import app.connection.ResultCallback;
import app.connection.observer.ConnectObserver;
import app.connection.pending.ChannelSpec;
import app.connection.registry.ChannelRegistry;
import app.connection2.QosTimeoutConfig;
import app.message.MsgFactory;
import app.pritavia.ConnectionStats;
import app.protocol.constants.ConnSettings;
import app.subscribe.ChannelSubscriber;
import p.a.e.c.d.state.ConnStateListener;
import p.a.e.c.e.h.k.RecentRecordSet;
import sdk.core.comm.client.request.ClientRequest;
import sdk.core.comm.conn.base.topic.SubscriberRegistry;
import sdk.core.comm.conn.base.topic.TopicHandler;
import sdk.core.comm.facade.cache.ConnectionCache;
import sdk.core.comm.setup.handler.ConfigHandler;
import sdk.core.comm.setup.handler.StateHandler;

import tech.fenmeria.comm.conn.core.uint.UInt64;

/**
 * The long-link client (CommClient, ConnClient, Client): one connection with its state, config,
 * push and topic listeners, and one subscriber per topic. The connection exists from build on, so
 * the time config reaches it before start; stop shuts it down and builds the next one.
 */
public class CommClient {
    private static final String TAG = "CommClient";

    private final Application application;
    private final Supplier<String> uidSupplier;
    private final ConnectionCache cache;
    private final SubscriberRegistry subscriberRegistry;
    private final boolean enabled;
    /**
     * Filled only in the constructor; createManager copies it, so every manager gets the same
     * listeners in the same order.
     */
    private final List<ConnStateListener> listeners = new ArrayList<>();
    /**
     * A concurrent map, so computeIfAbsent and remove act atomically on each topic.
     */
    private final Map<String, ChannelSubscriber> subscribers = new ConcurrentHashMap<>();
    /**
     * volatile because stop swaps in a new manager, and the other methods read whichever one is
     * current without locking.
     */
    private volatile ConnectionManager manager;
    /**
     * Set by an enabled start and kept through stop; null until then.
     */
    private volatile UInt64 uid;

    private CommClient(Builder builder) {
        this.application = builder.application;
        this.uidSupplier = builder.uidSupplier;
        this.cache = builder.cache;
        this.subscriberRegistry = builder.subscriberRegistry;
        this.enabled = builder.enabled;
        // This runs before the first manager is made, because the factory reads AppContext's
        // executor and config.
        AppContext.init(application);
        if (builder.logAdapter != null) {
            ConnLog.setLogger(builder.logAdapter);
        }
        if (builder.topicHandler != null && subscriberRegistry != null) {
            builder.topicHandler.attach(subscriberRegistry);
        }
        // The state listeners are added in this order: state, config, push and topic handlers,
        // then a ConnectionStats. Null handlers are skipped, so the list may hold only the stats
        // listener.
        addListener(builder.stateHandler);
        addListener(builder.configHandler);
        addListener(builder.messageDispatcher);
        addListener(builder.topicHandler);
        addListener(new ConnectionStats(TAG));
        this.manager = createManager();
    }

    private void addListener(ConnStateListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    private ConnectionManager createManager() {
        // The manager calls this with its own listener, spec and observer lists. Each call makes a
        // fresh Connection with a RecentRecordSet that keeps records for QosTimeoutConfig's cache
        // timeout in seconds, a new sequence generator and the shared config.
        ConnectionFactory factory = (stateListeners, channelSpecs, observers) -> {
            Connection connection = new Connection(
                    new RecentRecordSet(QosTimeoutConfig.getCacheTimeout(), TimeUnit.SECONDS,
                            AppContext.getInstance().getScheduledExecutor()),
                    new MsgFactory.SequenceGenerator(), AppContext.getConfig());
            for (ConnStateListener listener : stateListeners) {
                connection.addObserver(listener);
            }
            for (ChannelSpec spec : channelSpecs) {
                connection.addChannelSpec(spec);
            }
            // Observers are added to each channel as it joins and removed as it leaves, so
            // channels created later get them too.
            if (!observers.isEmpty()) {
                connection.getObservers().addListener(new ChannelRegistry.Listener() {
                    @Override
                    public void onChannelAdded(ConnChannel channel) {
                        for (ConnectObserver observer : observers) {
                            channel.addObserver(observer);
                        }
                    }

                    @Override
                    public void onChannelRemoved(ConnChannel channel) {
                        for (ConnectObserver observer : observers) {
                            channel.removeObserver(observer);
                        }
                    }
                });
            }
            return connection;
        };
        // Each manager starts with a copy of the listeners and with empty spec and observer lists.
        return new ConnectionManager(factory, new ArrayList<>(listeners), new ArrayList<>(), new ArrayList<>());
    }

    /** Connects as the user; the callback gets the login reply or the first failure. */
    public void start(UInt64 uid, ResultCallback callback) {
        // callback must not be null. A disabled client answers 2002 at once, without touching the
        // manager or uid.
        if (!enabled) {
            callback.onFailure(2002, new ConnException("长连接未启用"), null);
            return;
        }
        this.uid = uid;
        // The client's own subscriber map is passed, the same map that subscribe and unsubscribe
        // change.
        manager.connect(uid, callback, subscribers);
    }

    /** Closes the long link; a later start connects again. */
    public synchronized void stop() {
        // The replacement is installed before the old manager shuts down, so callers that read the
        // field after the swap get the fresh manager. uid and the subscriber map stay for the next
        // start.
        ConnectionManager old = manager;
        manager = createManager();
        old.shutdown();
    }

    public void reconnect() {
        // This call, pause, resume and isConnected all do nothing useful when the current manager
        // has no connection.
        Connection connection = getConnection();
        if (connection != null) {
            connection.reconnect();
        }
    }

    /** Sends the login again on every channel, with the current atom parameters. */
    public void pause() {
        Connection connection = getConnection();
        if (connection == null) {
            return;
        }
        for (ConnChannel channel : connection.getChannels().values()) {
            channel.refreshAtomInfo();
        }
    }

    /** Connects again with the last user if no channel is up. */
    public void resume() {
        Connection connection = getConnection();
        // It connects again only when the connection kept earlier params, and it reuses those
        // params rather than the uid field.
        if (connection != null && connection.getLastParams() != null) {
            connection.connect(connection.getLastParams());
        }
    }

    /** Logged in on some channel. */
    public boolean isConnected() {
        Connection connection = getConnection();
        return connection != null && connection.isLoggedIn();
    }

    public UInt64 getUid() {
        return uid;
    }

    public boolean subscribe(String topic, ResultCallback callback) {
        // computeIfAbsent makes one subscriber per topic, with the topic as its constructor
        // argument; subscribing to the same topic again reuses it. The method returns true on both
        // paths.
        ChannelSubscriber subscriber = subscribers.computeIfAbsent(topic, ChannelSubscriber::new);
        if (manager.getConnectParams() == null) {
            // Kept in the map, so start subscribes it.
            callback.onFailure(2002, new ConnException("长连接未开启, 开启后订阅"), null);
            return true;
        }
        subscriber.subscribe(manager.getConnection(), callback);
        return true;
    }

    public boolean unsubscribe(String topic, ResultCallback callback) {
        // The topic is removed before unsubscribing, so a later start no longer carries it even if
        // the unsubscribe fails. An unknown topic gets -1 and false.
        ChannelSubscriber subscriber = subscribers.remove(topic);
        if (subscriber == null) {
            callback.onFailure(-1, new ConnException("no subscribe"), null);
            return false;
        }
        subscriber.unsubscribe(callback);
        return true;
    }

    /** Asks the server for the live id's history (LIVE_ID_MSG): the reply matching its sequence. */
    public void syncHistory(String topic, ResultCallback callback) {
        // Same 2002 answer as subscribe when the current manager has no connect params.
        if (manager.getConnectParams() == null) {
            callback.onFailure(2002, new ConnException("长连接未开启"), null);
            return;
        }
        // The reply handler maps code 0 to onSuccess, and any other code to onFailure with the
        // server's message.
        SendRequest request = SendRequest.newBuilder(ConnSettings.LIVE_ID_MSG, null)
                .setChannel((code, msg, data) -> {
                    if (code == 0) {
                        callback.onSuccess(data);
                    } else {
                        callback.onFailure(code, new ConnException(msg), data);
                    }
                }).build();
        // A send failure is reported here; success waits for the reply.
        ConnMessage sent = manager.sendLiveId(topic, new ResultCallback() {
            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onFailure(int errorCode, Throwable error, JSONObject response) {
                callback.onFailure(errorCode, error, response);
            }
        });
        // Only a message that was actually sent gets a MessageSender waiting for its reply.
        if (sent != null) {
            new MessageSender(manager).listen(request, sent);
        }
    }

    public void send(SendRequest request) {
        // Each call makes a new MessageSender around the manager that is current at that moment.
        new MessageSender(manager).send(request);
    }

    public void sendRequest(ClientRequest request) {
        ConnLog.warn(TAG, "no handler for " + request);
    }

    public Connection getConnection() {
        return manager.getConnection();
    }

    public Connection getTransport() {
        return getConnection();
    }

    public DeviceInfo getDeviceInfo() {
        // uid is read once, so the null check and the use see the same value; before any start the
        // id is 0.
        UInt64 current = uid;
        return new DeviceInfo(current == null ? 0L : current.value);
    }

    /** Who the long link runs for. */
    public static class DeviceInfo {
        public final long id;

        DeviceInfo(long id) {
            this.id = id;
        }
    }

    /**
     * Every setter is optional and enabled defaults to true. build runs all of the constructor's
     * wiring, including creating the first manager.
     */
    public static class Builder {
        private final Application application;
        private Supplier<String> uidSupplier;
        private ConnLogger logAdapter;
        private StateHandler stateHandler;
        private ConnectionCache cache;
        private TopicHandler topicHandler;
        private PushHandler messageDispatcher;
        private ConfigHandler configHandler;
        private SubscriberRegistry subscriberRegistry;
        private boolean enabled = true;

        public Builder(Application application) {
            this.application = application;
        }

        public Builder uidSupplier(Supplier<String> uidSupplier) {
            this.uidSupplier = uidSupplier;
            return this;
        }

        public Builder logAdapter(ConnLogger logAdapter) {
            this.logAdapter = logAdapter;
            return this;
        }

        public Builder stateHandler(StateHandler stateHandler) {
            this.stateHandler = stateHandler;
            return this;
        }

        public Builder cache(ConnectionCache cache) {
            this.cache = cache;
            return this;
        }

        public Builder topicHandler(TopicHandler topicHandler) {
            this.topicHandler = topicHandler;
            return this;
        }

        public Builder messageDispatcher(PushHandler messageDispatcher) {
            this.messageDispatcher = messageDispatcher;
            return this;
        }

        public Builder configHandler(ConfigHandler configHandler) {
            this.configHandler = configHandler;
            return this;
        }

        public Builder subscriberRegistry(SubscriberRegistry subscriberRegistry) {
            this.subscriberRegistry = subscriberRegistry;
            return this;
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public CommClient build() {
            return new CommClient(this);
        }
    }
}
