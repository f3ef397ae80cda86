/*
 * Runs one handshake exchange over a TcpPingChannel. start sends an encrypted request, arms a
 * timeout and then waits for a reply carrying the handshake command. A reply, a send failure or
 * the timeout ends the exchange: each reports to the HandshakeCallback and the ConnEventListener,
 * then calls shutdown, which detaches the channel listener and cancels the timer. The random key
 * chosen for the request is kept so the reply body can be decrypted, and a successful reply leaves
 * a ChannelInfo readable through getResult. handshaking marks an exchange in flight, so an early
 * shutdown reports the cancel as an error.
 */
package tcpping.handshake;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.tcpping.conn.core.config.TcpPingConfig;
import app.tcpping.conn.core.listener.ChannelListener;
import app.tcpping.conn.core.listener.ConnEventListener;
import app.tcpping.conn.core.message.MessageCallback;
import app.tcpping.conn.core.message.MessageFactory;
import app.core.tcpping.conn.protocol.PingProtocol;
import tcpping.conn.protocol.code.CmdCodes;
import tcpping.conn.util.TcpPingLog;
import tcpping.conn.util.TcpPingUtils;
import app.tcpping.conn.core.util.crypto.ChannelInfo;
import app.sdk.comm.conn.common.crypto.SymmetricCipher;
import app.retry.DelayedTask;
import tcpping.handshake.error.HandshakeFailedException;
import tcpping.handshake.error.HandshakeTimeoutException;

import app.tcpping.conn.TcpPingChannel;

import tech.fenmeria.comm.conn.core.uint.UInt16;

/*
 * 处理与server之间的handshake相关的事务
 */
public class HandshakeHandler {

    private final TcpPingChannel transport;
    private final ConnEventListener stats;
    private final HandshakeCallback callback;
    /**
     * Passed to the stats events and to the request. The timer's delay comes from the config's
     * handshake timeout instead.
     */
    private final long timeout;
    private final DelayedTask timer;
    private final MessageFactory config;
    private final TcpPingConfig sessionConfig;

    /**
     * start sets this from the request, and onHandshakeSuccess decrypts the reply with it, so a
     * reply can only be read after start.
     */
    private volatile String key = "";
    private volatile ChannelInfo result;
    private volatile long startTime;
    private volatile boolean handshaking;
    /**
     * Once true, incoming messages and timeouts are ignored and start returns immediately, so the
     * handler cannot be restarted.
     */
    private volatile boolean stopped;

    private final ChannelListener listener = (PingProtocol m) -> {
        HandshakeHandler.this.onMessage(m);
    };
    private static final UInt16 HANDSHAKE_CMD = CmdCodes.CODE_16387;

    /**
     * The listener is registered with the channel here, before start. Only shutdown removes it, so
     * it stays registered until shutdown is called, even if start never runs.
     */
    public HandshakeHandler(long timeout, TcpPingConfig config, TcpPingChannel transport,
                            MessageFactory messageFactory, ConnEventListener stats, HandshakeCallback callback) {
        this.startTime = 0;
        this.handshaking = false;
        this.stopped = false;

        transport.addListener(listener);

        this.callback = callback;
        this.timeout = timeout;
        this.config = messageFactory;
        this.stats = stats;
        this.transport = transport;
        this.sessionConfig = config;
        this.timer = new DelayedTask(this.sessionConfig.getScheduler(), this.sessionConfig.getHandshakeTimeout(), TimeUnit.MILLISECONDS);
    }

    /**
     * Does nothing after shutdown. A failed send reports code 2003, passes the error to both
     * callbacks and shuts down. A successful send only notifies messageCallback, with a null
     * message, and leaves the handler waiting for the reply or the timeout.
     */
    public void start(final MessageCallback messageCallback) {
        if (stopped) {
            return;
        }
        handshaking = true;
        TcpPingLog.logDebug("TcpPingHandshake", "2. handshake");
        stats.onHandshakeStart(timeout);
        startTime = TcpPingUtils.now();

        // Each request draws a fresh random key, which is saved before sending so the reply can be
        // decrypted.
        final HandshakeRequest req = new HandshakeRequest(timeout, sessionConfig, config);
        key = req.getKey();
        PingProtocol msg = req.buildMessage();
        // 发送握手消息
        transport.sendPacket(msg, new MessageCallback() {
            @Override
            public void onFailure(int errorCode, Throwable error, JSONObject content, long usedTime) {
                handshaking = false;
                long usedTime1 = TcpPingUtils.now() - startTime;

                stats.onHandshakeFailure(timeout, usedTime1);
                if (error == null) {
                    error = new HandshakeFailedException("outbound msg send failed, " + describeError());
                }
                if (callback != null) {
                    callback.onError(2003, error, usedTime1);
                }
                if (messageCallback != null) {
                    messageCallback.onFailure(errorCode, error, content, usedTime1);
                }
                HandshakeHandler.this.shutdown();
            }

            @Override
            public void onSuccess(JSONObject msg, long usedTime) {
                long usedTime1 = TcpPingUtils.now() - startTime;

                if (messageCallback != null) {
                    messageCallback.onSuccess(null, usedTime1);
                }
            }
        });

        // 启动超时定时器
        timer.schedule(() -> onTimeout(timer.getDelayMillis()));
    }

    // 握手响应
    private void onHandshakeResponse(PingProtocol m) {
        // The timer is cancelled before dispatching, so a reply that arrives in time prevents
        // onTimeout. Success or failure is decided by TcpPingUtils.isSuccess on the message.
        final long usedTime = TcpPingUtils.now() - startTime;
        handshaking = false;
        timer.cancel();

        if (TcpPingUtils.isSuccess(m)) { // 握手成功
            onHandshakeSuccess(m, usedTime);
        } else { // 握手失败
            onHandshakeFailure(m, usedTime);
        }
    }

    // 握手成功的处理逻辑
    private synchronized void onHandshakeSuccess(final PingProtocol m, final long usedTime) {
        // The body is decrypted with this request's key, decoded as UTF-8 and parsed as JSON. Any
        // failure along the way, including a missing key field, is reported as code 2003 and ends
        // the handshake.
        HandshakeResponse resp = null;
        byte[] ciphertext = m.body;
        try {
            byte[] cleartext = SymmetricCipher.decrypt(ciphertext, key);
            String text = TcpPingUtils.fromUtf8(cleartext);
            resp = HandshakeResponse.parse(text);
        } catch (Exception e) {
            stats.onHandshakeFailure(timeout, usedTime);
            callback.onError(2003, new HandshakeFailedException("handshake response invalid: " + e), usedTime);
            shutdown();
            return;
        }

        // result is set before the callback runs, so getResult already returns the new ChannelInfo
        // inside onSuccess.
        result = new ChannelInfo(resp.key);
        stats.onHandshakeSuccess(timeout, usedTime);
        callback.onSuccess(usedTime);
        shutdown();
    }

    // 接收到服务器数据时的处理逻辑，停止后不再处理
    private void onMessage(PingProtocol m) {
        if (stopped) {
            return;
        }
        // Messages with other commands are ignored, so the channel can carry unrelated traffic
        // during the handshake.
        if (m.cmd.equals(HANDSHAKE_CMD)) {
            onHandshakeResponse(m);
        }
    }

    // 握手失败的处理逻辑
    private synchronized void onHandshakeFailure(PingProtocol m, long usedTime) {
        // The server's result code is passed through; a reply without one reports 2003.
        final UInt16 code = m.rescode;
        final int errCode = (code == null ? 2003 : code.getValue());

        stats.onHandshakeFailure(timeout, usedTime);
        callback.onError(errCode, new HandshakeFailedException("handshake failed from server: " + m.text), usedTime);
        shutdown();
    }

    // handshake超时处理逻辑
    private synchronized void onTimeout(long usedTime) {
        // Needed because the timer may fire after shutdown, or after a reply has already stopped
        // the handler.
        if (stopped) {
            return;
        }
        handshaking = false;

        stats.onHandshakeTimeout(usedTime);
        callback.onError(2003, new HandshakeTimeoutException("handshake timeout, " + describeError()), usedTime);
        shutdown();
    }

    // 获取握手结果
    public ChannelInfo getResult() {
        return result;
    }

    /**
     * Appends the channel's current error to failure messages.
     */
    public String describeError() {
        return "Channel Error=" + transport.getError();
    }

    // 停止handshake操作
    public void shutdown() {
        // Only the first call acts. Every normal ending clears handshaking before it calls
        // shutdown, so the cancel report below fires only when shutdown interrupts an exchange
        // that is still waiting.
        if (stopped) {
            return;
        }
        stopped = true;

        // 停用并移除listener
        transport.removeListener(listener);

        // cancel定时器
        timer.cancel();

        // 通知取消操作
        if (handshaking) {
            handshaking = false;
            long usedTime = TcpPingUtils.now() - startTime;

            stats.onHandshakeCancel(timeout, usedTime);
            if (callback != null) {
                callback.onError(2003, new HandshakeFailedException("shutdown manually, " + describeError()), usedTime);
            }
        }
    }

}
