/*
 * Performs the login step on a TcpPingChannel. start sends the configured login parameters under
 * the login command, arms a timer and then waits for a reply with that command. A successful
 * reply, a server error, a send failure or the timeout each report to the LoginCallback and the
 * ConnEventListener, then call stop, which detaches the listener and cancels the timer. pending
 * marks a login in flight, so a stop while waiting reports the cancel as error 2004. Error replies
 * carry the server's result code when one is present.
 */
package tcpping.login;

import java.util.concurrent.TimeUnit;

import javax.security.auth.login.LoginException;

import org.json.JSONObject;

import app.tcpping.conn.core.config.TcpPingConfig;
import app.tcpping.conn.core.listener.ChannelListener;
import app.tcpping.conn.core.listener.ConnEventListener;
import app.tcpping.conn.core.message.MessageCallback;
import app.core.tcpping.conn.protocol.PingProtocol;
import tcpping.conn.protocol.code.CmdCodes;
import app.tcpping.conn.core.stage.login.error.LoginFailedException;
import app.tcpping.conn.core.stage.login.error.LoginTimeoutException;
import tcpping.conn.util.TcpPingUtils;
import tcpping.conn.util.TcpPingLog;
import app.retry.DelayedTask;

import app.tcpping.conn.TcpPingChannel;

import tech.fenmeria.comm.conn.core.uint.UInt16;

public class LoginHandler {

    /**
     * While true, the next login reply is consumed without any report and without cancelling the
     * timer; start resets it to false.
     */
    private volatile boolean ignoreResponse;
    /**
     * Set at construction and reset by start, so every reported time is measured from the latest
     * start.
     */
    private volatile long startTime;
    private volatile boolean pending;

    private final TcpPingChannel transport;
    private final ConnEventListener stats;
    private final LoginCallback callback;

    private final ChannelListener listener = this::onMessage;
    private final DelayedTask timer;
    private final TcpPingConfig config;

    /**
     * Once set, messages and timeouts are dropped and start does nothing, so the handler is single
     * use.
     */
    private boolean stopped;

    /**
     * The listener is registered here, before start, and stays registered until stop removes it.
     */
    public LoginHandler(TcpPingConfig config, TcpPingChannel transport, ConnEventListener stats, LoginCallback callback) {
        this.startTime = TcpPingUtils.now();
        this.ignoreResponse = false;
        this.pending = false;
        this.stopped = false;
        this.callback = callback;
        this.transport = transport;
        this.stats = stats;
        this.config = config;

        this.timer = new DelayedTask(this.config.getScheduler(), this.config.getLoginTimeout(), TimeUnit.MILLISECONDS);
        transport.addListener(listener);
    }

    /**
     * Only the first call acts. Every reported ending has already cleared pending, so the cancel
     * event and error fire only when stop interrupts a login that is still waiting.
     */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;

        transport.removeListener(listener);
        timer.cancel();

        if (pending) {
            pending = false;
            long usedTime = TcpPingUtils.now() - startTime;
            stats.onLoginCancel(usedTime);
            if (callback != null) {
                callback.onError(2004, new LoginException("shutdown manually, " + describeError()), usedTime);
            }
        }
    }

    /**
     * A failed send reports 2004 to both callbacks and stops. A successful send only forwards the
     * send result to messageCallback, leaving the handler waiting for the reply or the timer.
     */
    public void start(MessageCallback messageCallback) {
        if (stopped) {
            return;
        }
        pending = true;
        TcpPingLog.logDebug("TcpPingLogin", "3. login");
        stats.onLoginStart();

        ignoreResponse = false;
        startTime = TcpPingUtils.now();

        // The parameters are read from the config at each start, so whatever the config holds at
        // that moment is sent.
        JSONObject payload = config.getLoginParams();
        transport.send(CmdCodes.CODE_16388, payload, new MessageCallback() {
            @Override
            public void onFailure(int code, Throwable error, JSONObject content, long usedTime) {
                pending = false;

                long usedTime1 = TcpPingUtils.now() - startTime;
                if (error == null) {
                    error = new LoginFailedException("outbound msg send failed, " + describeError());
                }
                stats.onLoginFailure(usedTime1);

                if (callback != null) {
                    callback.onError(2004, error, usedTime1);
                }
                if (messageCallback != null) {
                    messageCallback.onFailure(code, error, content, usedTime1);
                }
                stop();
            }

            @Override
            public void onSuccess(JSONObject msg, long usedTime) {
                long usedTime1 = TcpPingUtils.now() - startTime;

                if (messageCallback != null) {
                    messageCallback.onSuccess(msg, usedTime1);
                }
            }
        });

        // start the timer
        timer.schedule(() -> onTimeout(timer.getDelayMillis()));
    }

    /**
     * pending is cleared even for an ignored reply, so a later stop does not report a cancel for
     * it.
     */
    private void onLoginResponse(PingProtocol m) {
        pending = false;
        final long usedTime = TcpPingUtils.now() - startTime;

        if (ignoreResponse) {
            ignoreResponse = false;
            return;
        }

        // Cancelling here keeps onTimeout from firing after the reply has been handled.
        timer.cancel();
        if (TcpPingUtils.isSuccess(m)) {
            onLoginSuccess(m, usedTime);
        } else {
            onLoginFailure(m, usedTime);
        }
    }

    private synchronized void onLoginSuccess(final PingProtocol m, final long usedTime) {
        stats.onLoginSuccess(usedTime);

        if (callback != null) {
            callback.onSuccess(usedTime);
        }
        stop();
    }

    public void onMessage(PingProtocol m) {
        if (stopped) {
            return;
        }
        if (CmdCodes.CODE_16388.equals(m.cmd)) {
            onLoginResponse(m);
        }
    }

    private synchronized void onLoginFailure(PingProtocol m, long usedTime) {
        stats.onLoginFailure(usedTime);

        if (callback != null) {
            UInt16 rescode = m.rescode;
            // For example, a reply with rescode 5 reports 5, and a reply without a rescode reports
            // 2004.
            callback.onError(rescode == null ? 2004 : rescode.getValue(),
                new LoginException("login failed from server: " + m.text), usedTime);
        }
        stop();
    }

    private synchronized void onTimeout(long usedTime) {
        // Guards against the timer firing after a reply or stop has already ended the login.
        if (stopped) {
            return;
        }
        pending = false;

        stats.onLoginTimeout(usedTime);

        if (callback != null) {
            callback.onError(2004, new LoginTimeoutException("login timeout, " + describeError()), usedTime);
        }
        stop();
    }

    public String describeError() {
        return "Channel Error=" + transport.getError();
    }

}
