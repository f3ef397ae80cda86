/*
 * Wraps one Connection made by a ConnectionFactory and offers start, stop, heartbeat and request
 * calls on it. connectParams is the start flag: connect refuses to run while it is set, and
 * disconnect clears it. On each connect, a one-shot state listener reports the first outcome to
 * the caller's ResultCallback and then removes itself. After shutdown the connection field is
 * null, and the other methods here use it without a check, so they are for use before shutdown
 * only.
 */
package app.connection;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.conn.error.ConnException;
import app.conn.util.ConnLog;
import app.retry.TimeoutEvent;
import app.conn.message.ConnMessage;
import app.protocol.constants.ConnSettings;
import app.connect.event.ConnectCancel;
import app.connect.event.ConnectEvent;
import app.connect.event.ConnectFail;
import app.connect.event.ConnectRecord;
import app.connect.event.ConnectSuccess;
import app.connect.event.EventBatch;
import app.connection.observer.ConnectObserver;
import app.connection.pending.ChannelSpec;
import p.a.e.c.d.state.ConnStateListener;
import p.a.e.c.d.state.ConnStateListeners;
import app.conn.handshake.event.HandshakeResultEvent;
import app.login.event.LoginResultEvent;
import app.subscribe.ChannelSubscriber;

import tech.fenmeria.comm.conn.core.uint.UInt16;
import tech.fenmeria.comm.conn.core.uint.UInt64;

public class ConnectionManager {
    /**
     * 当前的连接参数, 未连接时为 null
     */
    private volatile UInt64 connectParams = null;

    private volatile Connection connection;

    /**
     * The one-shot listener from the latest connect; disconnect removes it so the caller's
     * callback no longer fires.
     */
    private ConnStateListener pendingObserver;


    /**
     * The Connection is created once here and replaced by nothing; shutdown only sets the field to
     * null.
     */
    public ConnectionManager(ConnectionFactory connectionFactory,
                             List<ConnStateListener> listeners, List<ChannelSpec> channelSpecs, List<ConnectObserver> observers) {
        this.connection = connectionFactory.create(listeners, channelSpecs, observers);
    }

    /**
     * Example: the first connect(p, cb, subs) stores p, registers the listener and starts the
     * Connection; a second call before disconnect finds p and fails cb with 2001.
     */
    public synchronized void connect(UInt64 connectParams,
                                     ResultCallback callback,
                                     Map<String, ChannelSubscriber> subscribers) {
        if (getConnectParams() != null) {
            callback.onFailure(2001, new ConnException("已开启或正在开启，不能重复开启"), null);
            return;
        }

        setConnectParams(connectParams);
        // 先建立连接，订阅多个channel的回调
        ConnStateListener observer = createObserver(callback);
        // The listener is added before connect starts, so no outcome can slip past it.
        this.connection.addObserver(observer);
        this.pendingObserver = observer;
        this.connection.connect(connectParams);
        // Subscribers attach after the connect has been requested, not after it completes.
        attachChannels(subscribers);
    }

    /**
     * 未连接时为 null
     */
    public UInt64 getConnectParams() {
        return connectParams;
    }

    /**
     * Reports the Connection's isLoggedIn result.
     */
    public boolean isConnecting() {
        return connection.isLoggedIn();
    }

    /**
     * Clears the start flag first, so a new connect is accepted even though the disconnect notice
     * is still queued.
     */
    public synchronized void disconnect() {
        setConnectParams(null);
        if (pendingObserver != null) {
            this.connection.removeObserver(pendingObserver);
            pendingObserver = null;
        }
        this.connection.onChannelClosed();
    }

    public void heartbeat() {
        connection.heartbeatAll();
    }

    /**
     * Only this method checks connection for null, so calling it twice has no further effect.
     */
    public synchronized void shutdown() {
        if (this.connection != null)
            this.connection.shutdownAll();
        this.connection = null;
    }

    /**
     * A null or empty map does nothing; null entries are skipped.
     */
    private void attachChannels(Map<String, ChannelSubscriber> subscribers) {
        if (subscribers == null || subscribers.isEmpty()) {
            return;
        }
        for (ChannelSubscriber subscriber : subscribers.values()) {
            if (subscriber == null) {
                continue;
            }
            // EMPTY discards every subscription result.
            subscriber.subscribe(getConnection(), ResultCallback.EMPTY);
        }
    }

    public ConnMessage request(UInt16 method, JSONObject userInfo, ResultCallback callback) {
        return connection.request(method, userInfo, callback);
    }

    public void setConnectParams(UInt64 connectParams) {
        this.connectParams = connectParams;
    }

    /**
     * Builds a body with one "liveid" field; if put throws, the error is logged and the request
     * still goes out with the body as it stands.
     */
    public ConnMessage sendLiveId(String liveId, ResultCallback callback) {
        UInt16 method = ConnSettings.LIVE_ID_MSG;
        JSONObject userInfo = new JSONObject();
        try {
            userInfo.put("liveid", liveId);
        } catch (JSONException e) {
            ConnLog.error("ConnManager", "添加liveid发生异常", e);
        }
        // An empty byte prefix is sent together with the JSON body.
        return connection.requestWithBytes(method, new byte[]{}, userInfo, callback);
    }

    public synchronized Connection getConnection() {
        return connection;
    }

    /**
     * Each terminal handler reads callback2 into a local copy, calls it once, sets callback2 to
     * null and unregisters this listener, so the caller hears a single outcome. The events that
     * are not terminal are forwarded to ConnStateListeners with this listener.
     */
    ConnStateListener createObserver(ResultCallback callback) {
        return new ConnStateListener() {
            // Volatile, so a handler that fires after another has cleared it sees null and does
            // nothing.
            private volatile ResultCallback callback2 = callback;

            @Override
            public void onDispatch(Object event) {
                if (event instanceof TimeoutEvent) {
                    // Only timeout codes 0 and 1 are handled: code 0 fails the callback with 2003
                    // and code 1 with 2004; any other code is ignored.
                    int times = ((TimeoutEvent) event).code;
                    ResultCallback localCallback = callback2;
                    if (times == 0 && localCallback != null) {
                        localCallback.onFailure(2003, new ConnException("握手超时, 后续重试..."), null);
                        callback2 = null;
                        getConnection().removeObserver(this);

                    }
                    if (times == 1 && localCallback != null) {
                        localCallback.onFailure(2004, new ConnException("登录超时, 后续重试..."), null);
                        callback2 = null;
                        getConnection().removeObserver(this);
                    }
                }
            }

            @Override
            public void onHandshakeResult(HandshakeResultEvent resultEvent) {
                ResultCallback localCallback = callback2;
                if (localCallback != null) {
                    localCallback.onFailure(2003, new
                            ConnException("握手失败," + resultEvent.resCode + "正在重试.."), null);
                    callback2 = null;
                    getConnection().removeObserver(this);
                }
            }

            @Override
            public void onLoginEnd(LoginResultEvent resultEvent) {
                // An empty text, or one that cannot be parsed, yields a null response. For
                // example, text "" leads to onSuccess(null).
                JSONObject response = null;
                String resultJson = resultEvent.text;
                if (!TextUtils.isEmpty(resultJson)) {
                    try {
                        response = new JSONObject(resultJson);
                    } catch (JSONException ignore) {
                    }
                }
                ResultCallback localCallback = callback2;
                if (localCallback != null) {
                    localCallback.onSuccess(response);
                    callback2 = null;
                    getConnection().removeObserver(this);
                }
            }

            @Override
            public void onLoginResult(LoginResultEvent resultEvent) {
                ResultCallback localCallback = callback2;
                if (localCallback != null) {
                    localCallback.onFailure(2004, new
                            ConnException("登录失败," + resultEvent.resCode + "正在重试.."), null);
                    callback2 = null;
                    getConnection().removeObserver(this);
                }
            }

            // The remaining events do not settle the outcome and are handed on unchanged.
            @Override
            public void onChannelConnected(ConnectSuccess successEvent, List<ConnectFail> failEvent) {
                ConnStateListeners.onChannelConnected(this, successEvent, failEvent);
            }

            @Override
            public void onConnectFailed(List<ConnectFail> failEvents) {
                ResultCallback localCallback = callback2;
                if (localCallback != null) {
                    localCallback.onFailure(2002, new ConnException("建连失败, 正在重试..."), null);
                    callback2 = null;
                    getConnection().removeObserver(this);
                }
            }

            @Override
            public void onDisconnected() {
                ConnStateListeners.onDisconnected(this);
            }

            @Override
            public void onConnecting() {
                ConnStateListeners.onConnecting(this);
            }

            @Override
            public void onShutdown() {
                ConnStateListeners.onShutdown(this);
            }

            @Override
            public void onHandshakeStart(long uid) {
                ConnStateListeners.onHandshakeStart(this, uid);
            }

            @Override
            public void onHandshakeEnd(HandshakeResultEvent resultEvent) {
                ConnStateListeners.onHandshakeEnd(this, resultEvent);
            }

            @Override
            public void onLoginStart(long uid) {
                ConnStateListeners.onLoginStart(this, uid);
            }

            @Override
            public void onMessage(ConnMessage message) {
                ConnStateListeners.onMessage(this, message);
            }

            @Override
            public void onConnectCancelled(List<ConnectCancel> cancelEvents) {
                ConnStateListeners.onConnectCancelled(this, cancelEvents);
            }

            @Override
            public void onConnectStart() {
                ConnStateListeners.onConnectStart(this);
            }

            @Override
            public void onConnectEvent(ConnectEvent connectEvent) {
                ConnStateListeners.onConnectEvent(this, connectEvent);
            }

            @Override
            public void onEventBatch(EventBatch batchEvent) {
                ConnStateListeners.onEventBatch(this, batchEvent);
            }

            @Override
            public void onConnectRecord(ConnectRecord record) {
                ConnStateListeners.onConnectRecord(this, record);
            }
        };
    }
}
