/*
 * Gives the host app one entry point that wires the long connection, the config refresher and push
 * registration, then forwards calls to them. init must run first: it stores the Application,
 * builds the ConnectionManager's client, starts the refresher and initializes push with an adapter
 * that reads device and region data from AtomSdk and URLs from ConfigStore. Most later methods
 * check that stored Application and only log a warning when it is missing. start and logout are
 * paired: start restarts the refresher, connects with the uid and marks the user logged in, and
 * logout undoes the login state and refresher.
 */
package comm.facade;

import android.app.Application;
import android.app.NotificationManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.util.Consumer;

import java.util.List;
import java.util.Map;

import app.atom.model.AtomSdk;
import app.conn.error.ConnException;
import app.conn.AppContext;
import sdk.core.comm.conn.base.topic.TopicSubscriber;
import app.conn.send.SendRequest;
import app.push.PushCallback;
import app.push.PushFacade;
import app.push.VendorPluginLoader;
import p.a.e.a.config.ConnConfigRefreshExecutor;
import sdk.core.lifecycle.LifecycleTracker;
import app.log.Logger;
import p.a.serviceinfo.ConfigStore;

import tech.fenmeria.comm.conn.core.uint.UInt64;
import tech.fenmeria.comm.protocol.VendorPushPlugin;

public class CommFacade {

    /**
     * Eagerly created singleton, so every caller shares the same ConnectionManager and the same
     * initialized state.
     */
    private static final CommFacade INSTANCE = new CommFacade();
    /**
     * Set once by init; a non-null value is the "initialized" flag that the guards in syncHistory,
     * unsubscribe, refreshConfigUrl, start and sendMessage test.
     */
    private Application application;
    private final ConnectionManager connection = new ConnectionManager();

    public static CommFacade getInstance() {
        return INSTANCE;
    }

    public void init(Application app, final NotificationConfig config) {
        // A second init is rejected after logging an error, so the connection, push and lifecycle
        // wiring happen at most once per instance.
        if (application != null) {
            Logger.error("LuBanComm", "init:" + new ConnException("Connection has been initialized"));
            return;
        }
        AppContext.init(app);

        application = app;
        connection.initialize(app);
        // 启动配置刷新器
        ConnConfigRefreshExecutor.getInstance().start(app, connection, null);
        // 初始化推送
        PushFacade.getInstance().init(app, connection, new PushFacade.PushConfig() {
            @Override
            public void fetchDeviceId(final Consumer<String> callback) {
                // Uses the smid synchronously when AtomSdk already has a non-empty one; otherwise
                // it waits for the environment listener to supply it.
                final String smid = getSmid();
                Log.i("PushConfig", "getSmidDirectly, smid: " + smid);
                if (!TextUtils.isEmpty(smid)) {
                    callback.accept(smid);
                } else {
                    AtomSdk.getAppEnv().addListener(new AtomSdk.AppEnvListener() {
                        @Override
                        public void onSuccess(final String smid) {
                            Log.i("PushConfig", "getSmidAsync, smid: " + smid);
                            callback.accept(smid);
                            // Removing the listener inside onSuccess makes the async path
                            // one-shot, so the callback gets only the first smid delivered.
                            AtomSdk.getAppEnv().removeListener(this);
                        }

                        @Override
                        public void onError(final String s) {
                            // On error the callback is not invoked and the listener stays
                            // registered, so a later onSuccess can still complete the request.
                            AtomSdk.AppEnvListener.super.onError(s);
                        }

                        @Override
                        public void onChange(final String s) {
                        }
                    });
                }
            }

            @Override
            public String getSmid() {
                return AtomSdk.getAppEnv().getConfig().getSmid();
            }

            @Override
            public String getRegisterUrl() {
                return ConfigStore.getInstance().getUrl("PUSH_REGISTER_URL");
            }

            @Override
            public List<VendorPushPlugin> getPlugins() {
                return VendorPluginLoader.getInstance().getPlugins();
            }

            @Override
            public Map<String, String> getHeaders() {
                return AtomSdk.getAppEnv().getConfig().getHeaders();
            }

            @Override
            public String getDeviceRegisterUrl() {
                return ConfigStore.getInstance().getUrl("PUSH_DEVICE_REGISTER_URL");
            }

            @Override
            public String getRegion() {
                return AtomSdk.getAppEnv().getConfig().getRegion();
            }

            @Override
            public boolean isEnabled() {
                // Reads the host's config on every call rather than caching it, so the
                // NotificationConfig passed to init must stay usable for the app's lifetime.
                return config.isNotificationEnabled();
            }

            @Override
            public void setNotificationManager(NotificationManager manager) {
                config.applyChannels(manager);
            }
        });
        // Runs after PushFacade.init because registration relies on the PushConfig adapter
        // installed just above.
        PushFacade.getInstance().registerByDeviceId();
        LifecycleTracker.getInstance().register(app);

        Logger.info("LuBanComm", "init");
    }

    public void syncHistory(String topic, ResultCallback callback) {
        if (application == null) {
            Logger.warn("LuBanComm", "syncHistoryMsg:" + new ConnException("请先初始化"));
            return;
        }
        // Substituting the no-op DEFAULT lets ConnectionManager call onResult without null checks.
        callback = callback == null ? ResultCallback.DEFAULT : callback;
        connection.syncHistory(topic, callback);
    }

    /**
     * 根据topic取消订阅的消息
     *
     * @param topic 取消订阅Topic
     */
    public void unsubscribe(final String topic, ResultCallback callback) {
        if (application == null) {
            Logger.warn("LuBanComm", "unsubscribe:" + new ConnException("请先初始化"));
            return;
        }
        callback = callback == null ? ResultCallback.DEFAULT : callback;
        connection.unsubscribe(topic, callback);
    }

    public void pause() {
        connection.pause();
    }

    public void addSubscription(TopicSubscriber subscription) {
        connection.addSubscription(subscription);
    }

    public boolean isConnected() {
        return connection.isConnected();
    }

    public void removeListener(PushCallback listener) {
        PushFacade.getInstance().removeCallback(listener);
    }

    public List<PushCallback> getListeners() {
        return PushFacade.getInstance().getCallbacks();
    }

    /**
     * One switch drives both push debug output and the manager's logEnabled flag, which only
     * affects ConnectionManager.start's log line.
     */
    public void setDebugEnabled(boolean debug) {
        PushFacade.getInstance().setDebug(debug);
        connection.setLogEnabled(debug);
    }

    /**
     * 刷新服务配置
     */
    @Deprecated
    public void refreshConfigUrl(String url) {
        if (application == null) {
            Logger.warn("LuBanComm", "refreshConfigUrl:" + new ConnException("请先初始化"));
            return;
        }
        ConnConfigRefreshExecutor.getInstance().refreshConfig(null);
    }

    public void start(long uid, ResultCallback callback) {
        if (application == null) {
            Logger.warn("LuBanComm", "start:" + new ConnException("请先初始化"));
            return;
        }
        callback = callback == null ? ResultCallback.DEFAULT : callback;
        Logger.info("LuBanComm", "start: uid = " + uid);
        // 重启配置刷新器
        ConnConfigRefreshExecutor.getInstance().start(application, connection, null);
        // The Java long is wrapped as UInt64 for the client; UInt64.of decides how a negative uid
        // is treated.
        connection.start(UInt64.of(uid), callback);
        PushFacade.getInstance().registerWhenLogin(uid);
        LifecycleTracker.getInstance().setLoggedIn(true);
    }

    public void logout(boolean unregister, ResultCallback callback) {
        callback = callback == null ? ResultCallback.DEFAULT : callback;
        LifecycleTracker.getInstance().setLoggedIn(false);
        ConnConfigRefreshExecutor.getInstance().stop();
        // Push unregistration needs the client's uid, which getUid returns as null before
        // initialize, so that case skips unregistering.
        if (unregister && null != connection.getUid()) {
            long uid = connection.getUid().value;
            PushFacade.getInstance().unRegisterWhenLogout(uid);
        }
        // Logout keeps the long connection: it reconnects and resumes instead of stopping, then
        // reports code 0 as soon as these calls return.
        connection.reconnect();
        connection.resume();
        callback.onResult(0, "成功", null);
    }

    public void sendMessage(SendRequest request) {
        if (application == null) {
            // Before init the failure goes to the request's own callback with code 1005; a null
            // request only produces the log line.
            Logger.severe("LuBanComm", "send:" + new ConnException("请先初始化鲁班通信SDK"));
            if (request != null) {
                request.callback.onResult(1005, "请先初始化鲁班通信SDK", null);
            }
            return;
        }
        connection.sendMessage(request);
    }

    /**
     * There is no init check here; ConnectionManager answers code 1004 when its client has not
     * been built.
     */
    public void subscribe(final String topic, ResultCallback callback) {
        callback = callback == null ? ResultCallback.DEFAULT : callback;
        connection.subscribe(topic, callback);
    }

    public void removeSubscription(TopicSubscriber subscription) {
        connection.removeSubscription(subscription);
    }

    public void addListener(PushCallback listener) {
        PushFacade.getInstance().addCallback(listener);
    }

    /**
     * 只关闭长连接
     */
    public void stop() {
        // Only the socket is closed; push registration, the refresher and the logged-in flag are
        // left as they are.
        connection.stop();
    }
}
