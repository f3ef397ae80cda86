/*
 * Owns the CommClient that initialize builds from handler objects created with the manager, and
 * forwards every facade operation to that client. Until initialize runs, client is null, and each
 * operation falls back by reporting an error code (1004 for topics, 2002 for start, 1005 for
 * send), returning false or null, or just logging. Async results from
 * app.connection.ResultCallback are translated into the facade's ResultCallback: success becomes
 * code 0 with "成功", and failure keeps its code with the throwable's message or "". The topic
 * handler, push handler, subscriber registry and cache exist before initialize, so add and remove
 * calls work on them even without a client.
 */
package comm.facade;

import android.app.Application;

import org.json.JSONObject;

import app.atom.model.AtomSdk;
import sdk.core.comm.client.CommClient;
import sdk.core.comm.client.request.ClientRequest;
import sdk.core.comm.conn.base.topic.SubscriberRegistry;
import sdk.core.comm.conn.base.topic.TopicHandler;
import sdk.core.comm.conn.base.topic.TopicSubscriber;
import app.connection.Connection;
import app.conn.push.AckListener;
import app.conn.push.PushHandler;
import app.conn.push.PushObserver;
import app.conn.send.SendRequest;
import sdk.core.comm.facade.cache.ConnectionCache;
import p.a.e.a.config.LogAdapter;
import sdk.core.comm.setup.handler.ConfigHandler;
import sdk.core.comm.setup.handler.StateHandler;
import app.log.Logger;
import tech.fenmeria.comm.conn.core.uint.UInt64;

public class ConnectionManager {

    /**
     * Null until initialize; every client call checks this first and takes its fallback path when
     * it is null.
     */
    private CommClient client;
    /**
     * Only gates the extra log line in start; the other warnings log regardless.
     */
    private boolean logEnabled = false;
    /**
     * These four are created with the manager and passed to the builder, so the client and this
     * class's add and remove methods act on the same instances.
     */
    private final TopicHandler topics = new TopicHandler();
    private final PushHandler messages = new PushHandler();
    private final SubscriberRegistry subscriptions = new SubscriberRegistry();
    private final ConnectionCache cache = new ConnectionCache();

    public void initialize(Application application) {
        final StateHandler stateHandler = new StateHandler(this);
        final ConfigHandler configHandler = new ConfigHandler(this);
        final CommClient.Builder builder = new CommClient.Builder(application);
        // The lambda is handed to the client rather than evaluated here, so the uid comes from
        // AtomSdk's user info whenever the client asks.
        builder.uidSupplier(() -> AtomSdk.getAppEnv().getConfig().getUserInfo().getUid());
        builder.logAdapter(new LogAdapter());
        builder.stateHandler(stateHandler);
        builder.cache(cache);
        builder.topicHandler(topics);
        builder.messageDispatcher(messages);
        builder.configHandler(configHandler);
        builder.subscriberRegistry(subscriptions);
        builder.enabled(true);
        this.client = builder.build();
        // The push handler gets the client only after build, because the client does not exist
        // before that point.
        messages.setConnection(this.client);
        // The same StateHandler serves as the client's state handler and as the push handler's ack
        // listener.
        this.addAckListener(stateHandler);
    }

    public void syncHistory(final String topics, final ResultCallback callback) {
        if (getClient() == null) {
            // Code 1004 means no client yet; the callback must be non-null, which CommFacade
            // ensures by substituting DEFAULT.
            callback.onResult(1004, "长连接还未初始化", null);
            return;
        }
        getClient().syncHistory(topics, new app.connection.ResultCallback() {

            @Override
            public void onFailure(final int i, final Throwable throwable, final JSONObject jsonObject) {
                // A null throwable yields an empty message rather than a null string; the error
                // code and payload pass through unchanged.
                callback.onResult(i, throwable == null ? "" : throwable.getMessage(), jsonObject);
            }

            @Override
            public void onSuccess(final JSONObject jsonObject) {
                callback.onResult(0, "成功", jsonObject);
            }
        });
    }

    /**
     * Null before initialize; CommFacade.logout relies on this to skip push unregistration.
     */
    public UInt64 getUid() {
        if (getClient() == null) {
            return null;
        }
        return getClient().getUid();
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public boolean isConnected() {
        if (getClient() == null) {
            return false;
        }
        return getClient().isConnected();
    }

    public void reconnect() {
        if (getClient() == null) {
            return;
        }
        getClient().reconnect();
    }

    public void pause() {
        if (getClient() != null) {
            getClient().pause();
        }
    }

    public void resume() {
        if (getClient() == null) {
            return;
        }
        getClient().resume();
    }

    /**
     * Returns false immediately when there is no client; otherwise the result is whatever the
     * client's unsubscribe returns, while the outcome still arrives through the callback.
     */
    public boolean unsubscribe(final String topic, final ResultCallback callback) {
        if (getClient() == null) {
            callback.onResult(1004, "长连接还未初始化", null);
            return false;
        }
        return getClient().unsubscribe(topic, new app.connection.ResultCallback() {

            @Override
            public void onFailure(final int i, final Throwable throwable, final JSONObject jsonObject) {
                callback.onResult(i, throwable == null ? "" : throwable.getMessage(), jsonObject);
            }

            @Override
            public void onSuccess(final JSONObject jsonObject) {
                callback.onResult(0, "成功", jsonObject);
            }
        });
    }

    public void addSubscription(TopicSubscriber subscription) {
        subscriptions.add(subscription);
    }

    public void addObserver(PushObserver observer) {
        messages.addObserver(observer);
    }

    public CommClient getClient() {
        return client;
    }

    public void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public void start(UInt64 uid, final ResultCallback callback) {
        if (getClient() == null) {
            if (isLogEnabled()) {
                Logger.info("LuBanCommManager", "start :长连接还未初始化");
            }
            // start reports 2002 instead of the 1004 used by the topic methods, so callers see a
            // distinct code for a start before initialize.
            callback.onResult(2002, "长连接还未初始化", null);
            return;
        }
        getClient().start(uid, new app.connection.ResultCallback() {

            @Override
            public void onFailure(final int i, final Throwable throwable, final JSONObject jsonObject) {
                callback.onResult(i, throwable == null ? "" : throwable.getMessage(), jsonObject);
            }

            @Override
            public void onSuccess(final JSONObject jsonObject) {
                callback.onResult(0, "成功", jsonObject);
            }
        });
    }

    public void sendMessage(SendRequest request) {
        if (getClient() == null) {
            Logger.warn("LuBanCommManager", "请先初始化鲁班通信SDK");
            // Dereferences request.callback, so this path expects a non-null request.
            request.callback.onResult(1005, "请先初始化鲁班通信SDK", null);
            return;
        }
        getClient().send(request);
    }

    public boolean subscribe(final String topic, final ResultCallback callback) {
        if (getClient() == null) {
            callback.onResult(1004, "长连接还未初始化", null);
            return false;
        }
        return getClient().subscribe(topic, new app.connection.ResultCallback() {

            @Override
            public void onFailure(final int i, final Throwable throwable, final JSONObject jsonObject) {
                callback.onResult(i, throwable == null ? "" : throwable.getMessage(), jsonObject);
            }

            @Override
            public void onSuccess(final JSONObject jsonObject) {
                callback.onResult(0, "成功", jsonObject);
            }
        });
    }

    public void sendRequest(ClientRequest request) {
        if (getClient() == null) {
            Logger.warn("LuBanCommManager", "长连接还未初始化");
            // With no client the request is dropped after a warning; it has no callback, so the
            // caller gets no failure signal.
            return;
        }
        getClient().sendRequest(request);
    }

    public void stop() {
        if (getClient() == null) {
            Logger.warn("LuBanCommManager", "长连接还未初始化");
            return;
        }
        getClient().stop();
    }

    public void removeSubscription(TopicSubscriber subscription) {
        subscriptions.remove(subscription);
    }

    public void removeObserver(PushObserver observer) {
        messages.removeObserver(observer);
    }

    public void addAckListener(AckListener listener) {
        messages.setListener(listener);
    }

    /**
     * Returns true only when both the client and its current Connection exist and the event has
     * been dispatched on it; otherwise nothing is dispatched and it returns false.
     */
    public boolean publish(Object event) {
        final CommClient client = getClient();
        if (client != null) {
            final Connection connection = client.getConnection();
            if (connection != null) {
                connection.dispatch(event);
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a long-link push handler: it then gets each push the dispatcher releases.
     */
    public void addHandler(PushObserver handler) {
        messages.addObserver(handler);
    }

    /**
     * Counterpart of addHandler; both go through the same push handler as addObserver and
     * removeObserver.
     */
    public void removeHandler(PushObserver handler) {
        messages.removeObserver(handler);
    }
}
