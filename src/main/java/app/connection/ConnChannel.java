/*
 * Wraps one transport and owns the per-channel protocol steps. Outbound messages are built by
 * MsgFactory, passed through the handler pipeline and then the transport; decoded inbound messages
 * come back into onInbound. Requests that wait for a reply sit in a map keyed by command and
 * sequence, each with a timeout timer; a reply, a timeout, a send failure or closing removes the
 * entry, and only the one that removes it calls back. Success of each stage starts the next: a
 * handshake success starts login, and a login success starts the heartbeat. The closed flag is set
 * once and stops every later send.
 */
package app.connection;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.base.comm.conn.connect.Connector;
import app.channel.listener.ChannelEventListener;
import app.conn.AppContext;
import app.conn.address.Address;
import app.conn.callback.SendCallback;
import app.conn.callback.SendReporter;
import app.conn.callback.ValueCallback;
import app.conn.handshake.Handshake;
import app.conn.handshake.event.HandshakeResultEvent;
import app.conn.heartbeat.Heartbeat;
import app.conn.message.ConnMessage;
import app.conn.util.ByteUtils;
import app.conn.util.ConnLog;
import app.connection.observer.ConnectObserver;
import app.helper.ConnHelper;
import app.login.LoginController;
import app.login.event.LoginResultEvent;
import app.message.MsgFactory;
import app.protocol.constants.ConnSettings;
import app.sdk.comm.conn.common.crypto.SessionKey;
import app.sdk.comm.core.connection.channel.listener.ChannelListener;
import app.sdk.comm.core.link.event.state.ChannelClosedEvent;
import app.transport.AHChannel;
import app.transport.codec.CodecPipeline;
import app.transport.handler.HandlerPipeline;
import event.EventListener;
import event.payload.DataEvent;

import tech.fenmeria.comm.conn.core.uint.UInt16;
import tech.fenmeria.comm.conn.core.uint.UInt64;
import tech.fenmeria.comm.conn.core.uint.UInt8;

/**
 * One long-link channel of a connection, over one transport. Once the transport is open it runs
 * the handshake, then login, then the heartbeat. Inbound messages go to the handshake, the login,
 * the waiting requests and then the response callbacks. A channel is used once: after it closes,
 * a new one is built.
 */
public class ConnChannel {
    private static final String TAG = "ConnChannel";

    private final AHChannel<ConnMessage> transport;
    private final UInt16 protocolId;
    private final UInt64 uid;
    private final Map<String, Object> channelParams;
    private final MsgFactory msgFactory;
    private final ConnHelper connHelper = new ConnHelper();
    /**
     * Volatile and read once per use, so it can be replaced while messages flow; when it is null,
     * inbound messages are dropped and outbound ones go out unchanged.
     */
    private volatile HandlerPipeline<ConnMessage> handlerPipeline = new HandlerPipeline<>();
    /**
     * Read lazily by MsgFactory, so setGid affects every message built afterwards; empty until
     * set.
     */
    private volatile String gid = "";

    private final Handshake handshake;
    private final LoginController login;
    private final Heartbeat heartbeat;

    /**
     * Copy-on-write sets: each notification loop iterates a snapshot, so a listener may add or
     * remove itself without breaking the loop, and duplicates are ignored.
     */
    private final CopyOnWriteArraySet<ConnectObserver> observers = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<ChannelListener> channelListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<ValueCallback<ConnMessage>> responseCallbacks = new CopyOnWriteArraySet<>();
    /** Requests waiting for their reply, keyed by command and sequence. */
    private final ConcurrentHashMap<Integer, PendingRequest> requests = new ConcurrentHashMap<>();
    /**
     * Flips to true once, in onInactive; after that write refuses to send and isActive reports
     * false even if the transport is still open.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    public ConnChannel(AHChannel<ConnMessage> transport, UInt16 protocolId, UInt64 uid,
                       Map<String, Object> channelParams, MsgFactory.SeqProvider seqProvider) {
        this.transport = transport;
        this.protocolId = protocolId;
        this.uid = uid;
        this.channelParams = channelParams;
        // Suppliers rather than values, so the factory sees the current gid and app id at the
        // moment each message is built.
        this.msgFactory = new MsgFactory(seqProvider, () -> gid, () -> this.uid,
                () -> AppContext.getInstance().appId, () -> this.protocolId);
        this.handshake = Handshake.create(this);
        this.login = LoginController.create(this);
        this.heartbeat = Heartbeat.create(this);
        // Decoded inbound messages enter the handler pipeline; reading the field once keeps a
        // single pipeline for the whole message.
        transport.addMessageCallback(message -> {
            HandlerPipeline<ConnMessage> pipeline = handlerPipeline;
            if (pipeline != null) {
                pipeline.handleInbound(message);
            }
        });
        // Any data event the transport reports is treated as the channel going inactive, with the
        // payload as the cause; close posts such an event itself.
        transport.addListener(new ChannelEventListener() {
            @Override
            public void onData(DataEvent event) {
                onInactive(event.payload);
            }
        });
    }

    // ---- wiring ----

    /** The codec runs in the transport, so it is handed there. */
    public void setCodecPipeline(CodecPipeline<byte[], ConnMessage> pipeline) {
        transport.setCodec(pipeline);
    }

    public void setHandlerPipeline(HandlerPipeline<ConnMessage> pipeline) {
        this.handlerPipeline = pipeline;
    }

    public ConnHelper getConnHelper() {
        return connHelper;
    }

    public void setSessionKey(SessionKey sessionKey) {
        connHelper.setSessionKey(sessionKey);
    }

    public void setGid(String gid) {
        // Null is stored as empty text, so the factory's supplier never yields null.
        this.gid = gid == null ? "" : gid;
    }

    public Map<String, Object> getChannelParams() {
        return channelParams;
    }

    // ---- identity and state ----

    public long getUid() {
        return uid.value;
    }

    public UInt64 getUserId() {
        return uid;
    }

    public String getId() {
        return transport.getId();
    }

    public String getType() {
        return transport.getType();
    }

    public Address getAddress() {
        return transport.getAddress();
    }

    public boolean isActive() {
        // Returns false once closed here, even if the transport still reports itself active.
        return !closed.get() && transport.isActive();
    }

    public boolean isLoggedIn() {
        return isActive() && login.isLoggedIn();
    }

    // ---- lifecycle ----

    /** Opens the transport; once it is open the handshake starts. */
    public Connector.OpenHandle connect(final Connector.ConnectCallback callback) {
        // Wraps the caller's callback; failure and cancellation pass through unchanged and never
        // start the handshake.
        return transport.connect(new Connector.ConnectCallback() {
            @Override
            public void onSuccess(long time) {
                callback.onSuccess(time);
                // The connect strategy may have closed a slower channel in the callback.
                if (isActive()) {
                    handshake.start();
                }
            }

            @Override
            public void onFailed(long time, Exception exception) {
                callback.onFailed(time, exception);
            }

            @Override
            public void onCancelled(long time, String reason) {
                callback.onCancelled(time, reason);
            }
        });
    }

    /** Closes the transport and reports the channel closed, as a drop from the server would. */
    public void close() {
        // Read before onInactive flips the flag, so only the call that actually closes the channel
        // posts the close event.
        boolean first = !closed.get();
        // Tears down the handshake, login, heartbeat and pending requests before the transport is
        // closed; on a repeated call this does nothing.
        onInactive("close");
        transport.close();
        if (first) {
            DataEvent event = new DataEvent();
            event.address = getAddress();
            event.payload = "close";
            // Dispatched through the transport so its listeners hear it as they would a server
            // drop; if it reaches the constructor's listener, onInactive returns at once because
            // the flag is already set.
            transport.onEvent(event);
        }
    }

    private void onInactive(String cause) {
        // compareAndSet makes the teardown run once, whether close, a transport event, or both
        // trigger it.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        ConnLog.info(TAG, String.format("[%s] channel inactive: %s", getId(), cause));
        handshake.stop();
        login.reset();
        heartbeat.destroy();
        // Each entry is removed before its callback runs, and keys already removed by a reply or a
        // timer are skipped, so every waiting request hears exactly one outcome; 2002 is the same
        // code that write reports for a closed channel.
        for (Integer key : requests.keySet()) {
            PendingRequest request = requests.remove(key);
            if (request != null) {
                request.cancelTimer();
                request.callback.onFailed(2002, "channel closed");
            }
        }
        // ChannelListeners hear about the closure directly, in addition to whatever the transport
        // dispatches.
        ChannelClosedEvent event = new ChannelClosedEvent(getId(), getType(), getAddress(), cause);
        for (ChannelListener listener : channelListeners) {
            listener.onChannelClosed(event);
        }
    }

    /** Sends one heartbeat now. */
    public void heartbeat() {
        // Waits 15000 ms for the reply; with a null callback the result is dropped, but the entry
        // still times out and is removed.
        sendRequest(ConnSettings.CMD_HEARTBEAT, null, 15000L, null);
    }

    /** Sends the login command again with the current parameters. */
    public void refreshAtomInfo() {
        login.refreshAtomInfo();
    }

    // ---- inbound ----

    public void onInbound(ConnMessage msg) {
        // Every message goes to each stage in turn and none of them consumes it, so a reply that
        // completes a pending request also reaches the handshake, the login and all response
        // callbacks.
        handshake.onMessage(msg);
        login.onResponse(msg);
        // A reply matches a request by echoing its command and sequence.
        PendingRequest request = requests.remove(key(msg.cmd, msg.sequence));
        if (request != null) {
            request.cancelTimer();
            request.callback.onResponse(msg);
        }
        for (ValueCallback<ConnMessage> callback : responseCallbacks) {
            callback.onValue(msg);
        }
    }

    // ---- sends ----

    public void send(UInt16 cmd, byte[] data, JSONObject extra, SendCallback callback) {
        // Fire-and-forget sends: nothing is registered in requests, so the callback hears only
        // sent or failed, never a reply or a timeout.
        write(msgFactory.buildRawRequest(cmd, data, extra), callback);
    }

    public void sendWithExtra(UInt16 cmd, JSONObject body, JSONObject extra, SendCallback callback) {
        write(msgFactory.buildRequestWithBody(cmd, body, extra), callback);
    }

    public void send(UInt16 cmd, JSONObject body, SendCallback callback) {
        write(msgFactory.buildRequest(cmd, body), callback);
    }

    public ConnMessage sendJson(UInt16 cmd, JSONObject body, JSONObject header, SendCallback callback) {
        // Returns the built message so the caller can see the fields the factory assigned, such as
        // the sequence.
        ConnMessage msg = msgFactory.buildRequestWithBody(cmd, body, header);
        write(msg, callback);
        return msg;
    }

    public ConnMessage sendBytes(UInt16 cmd, byte[] body, JSONObject header, SendCallback callback) {
        ConnMessage msg = msgFactory.buildRawRequest(cmd, body, header);
        write(msg, callback);
        return msg;
    }

    public ConnMessage sendArray(UInt16 cmd, UInt8 option, JSONArray body, String header, SendCallback callback) {
        ConnMessage msg = msgFactory.buildArrayRequest(cmd, body, header);
        // Set after building, so it overrides whatever option the factory put on the message.
        msg.option = option;
        write(msg, callback);
        return msg;
    }

    /** Sends a built message and waits for its reply (same command and sequence). */
    public void send(ConnMessage msg, long seq, SendCallback callback) {
        // seq is only logged; matching uses the sequence already in msg, and the timeout comes
        // from the subscribe setting.
        ConnLog.debug(TAG, String.format("[%s] request #%s: %s", getId(), seq, msg.cmd));
        request(msg, AppContext.getConfig().subscribeTimeout, callback);
    }

    /** Sends a request (an empty body when body is null) and waits for its reply. */
    public void sendRequest(UInt16 cmd, JSONObject body, long timeoutMs, SendCallback callback) {
        // A null body builds a bare message for the command instead of encoding a JSON body.
        ConnMessage msg = body == null ? msgFactory.newMessage(cmd) : msgFactory.buildRequest(cmd, body);
        request(msg, timeoutMs, callback);
    }

    private void request(ConnMessage msg, long timeoutMs, SendCallback callback) {
        // A no-op callback stands in for null, so the timer and failure paths need no null checks.
        final SendCallback cb = callback != null ? callback : new SendCallback() {
        };
        final int key = key(msg.cmd, msg.sequence);
        final PendingRequest request = new PendingRequest(cb);
        // A request with the same key replaces the earlier one, whose timer is cancelled; the
        // earlier one can no longer get a reply, a timeout or a failure.
        PendingRequest previous = requests.put(key, request);
        if (previous != null) {
            previous.cancelTimer();
        }
        // The timer is stored before the write, so a send that fails at once can still cancel it.
        request.timer = AppContext.getConfig().getExecutor().schedule(() -> {
            // remove(key, request) removes only this very entry, so a timer never fires for a
            // newer request that reused the key, and a reply that has already arrived wins.
            if (requests.remove(key, request)) {
                cb.onTimeout();
            }
        }, timeoutMs, TimeUnit.MILLISECONDS);
        // onSent does not end the wait; the entry stays until a reply, the timer, a failure or
        // closing removes it.
        write(msg, new SendCallback() {
            @Override
            public void onFailed(int code, String reason) {
                if (requests.remove(key, request)) {
                    request.cancelTimer();
                    cb.onFailed(code, reason);
                }
            }

            @Override
            public void onSent() {
                cb.onSent();
            }
        });
    }

    private void write(ConnMessage msg, SendCallback callback) {
        // Checked first, so nothing reaches the transport once the channel is closed, whatever
        // state the transport is in.
        if (closed.get()) {
            SendReporter.reportFailure(callback, 2002, "channel closed");
            return;
        }
        HandlerPipeline<ConnMessage> pipeline = handlerPipeline;
        // The outbound handlers may return a different message, or null to stop this one.
        ConnMessage out = pipeline == null ? msg : pipeline.handleOutbound(msg);
        if (out == null) {
            SendReporter.reportFailure(callback, -1, "message dropped by the outbound handlers");
            return;
        }
        transport.send(out, callback);
    }

    private static int key(UInt16 cmd, UInt16 sequence) {
        // The command goes in the high 16 bits and the sequence in the low 16: cmd 3 with sequence
        // 7 gives 0x00030007, which is 196615. With both values within 16 bits, each pair has its
        // own key.
        return (cmd.getValue() << 16) | sequence.getValue();
    }

    // ---- events out ----

    public void prepareHandshake(long uid, Address address) {
        for (ConnectObserver observer : observers) {
            observer.onHandshakeStart(uid, address);
        }
    }

    public void notifyHandshakeSucceeded(HandshakeResultEvent event) {
        for (ConnectObserver observer : observers) {
            observer.onHandshakeSuccess(event);
        }
        // Observers hear of the handshake success before login starts.
        login.login();
    }

    public void notifyHandshakeFailed(HandshakeResultEvent event) {
        for (ConnectObserver observer : observers) {
            observer.onHandshakeFail(event);
        }
    }

    /** Login starts on this address. */
    public void confirmAddress(long uid, Address address) {
        for (ConnectObserver observer : observers) {
            observer.onLoginStart(uid, address);
        }
    }

    public void notifyLoginSuccess(LoginResultEvent event) {
        for (ConnectObserver observer : observers) {
            observer.onLoginSuccess(event);
            observer.onLoginEnd(event.uid, event.address);
        }
        for (ChannelListener listener : channelListeners) {
            listener.onLoginResult(event);
        }
        // The heartbeat starts only after observers and channel listeners have heard of the login.
        heartbeat.start();
    }

    public void notifyLoginFailure(LoginResultEvent event) {
        for (ConnectObserver observer : observers) {
            observer.onLoginFail(event);
        }
    }

    /** A channel event (timeouts, heartbeat results) to every listener and observer. */
    public void postEvent(Object event) {
        transport.onUserEvent(event);
    }

    /**
     * Does the same as postEvent.
     */
    public void notifyTimeout(Object event) {
        postEvent(event);
    }

    // ---- listeners ----

    public void addObserver(ConnectObserver observer) {
        observers.add(observer);
        // Observers are kept here for the handshake and login calls, and are also added to the
        // transport for its own events.
        transport.addListener(observer);
    }

    public void removeObserver(ConnectObserver observer) {
        observers.remove(observer);
        transport.removeListener(observer);
    }

    public void addListener(EventListener listener) {
        // Only ChannelListeners are kept here, because this class calls them on close and on
        // login; every listener also goes to the transport.
        if (listener instanceof ChannelListener) {
            channelListeners.add((ChannelListener) listener);
        }
        transport.addListener(listener);
    }

    public void removeListener(EventListener listener) {
        if (listener instanceof ChannelListener) {
            channelListeners.remove(listener);
        }
        transport.removeListener(listener);
    }

    public void addResponseCallback(ValueCallback<ConnMessage> callback) {
        responseCallbacks.add(callback);
    }

    public void removeResponseCallback(ValueCallback<ConnMessage> callback) {
        responseCallbacks.remove(callback);
    }

    @Override
    public String toString() {
        return "ConnChannel{" + getId() + ", " + getAddress() + '}';
    }

    private static final class PendingRequest {
        final SendCallback callback;
        /**
         * Volatile because it is set on the requesting thread while other threads may cancel it;
         * ByteUtils.cancel ignores a null value.
         */
        volatile ScheduledFuture<?> timer;

        PendingRequest(SendCallback callback) {
            this.callback = callback;
        }

        void cancelTimer() {
            ByteUtils.cancel(timer);
        }
    }
}
