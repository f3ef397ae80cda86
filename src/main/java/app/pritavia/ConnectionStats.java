/*
 * A connection-state listener that counts connect attempts, successful connections and received
 * messages, and logs them under one tag. Connect start, channel connected and the first received
 * message feed timing log lines. Shutdown prints the totals. Event batches, connect events and
 * connect records are handed to ConnStateListeners together with this listener. Several callbacks
 * only log, and the handshake-result, login-result, ping and pong hooks do nothing.
 */
package app.pritavia;

import java.util.List;

import app.conn.handshake.event.HandshakeResultEvent;
import app.connect.event.ConnectCancel;
import app.connect.event.ConnectEvent;
import app.connect.event.ConnectFail;
import app.connect.event.ConnectRecord;
import app.connect.event.ConnectSuccess;
import app.connect.event.EventBatch;
import app.login.event.LoginResultEvent;
import p.a.e.c.d.state.ConnStateListener;
import p.a.e.c.d.state.ConnStateListeners;
import app.conn.message.ConnMessage;
import app.protocol.constants.ResCodes;
import app.conn.util.ByteUtils;
import app.conn.util.ConnLog;

public class ConnectionStats implements ConnStateListener {

    /**
     * connectedAt and activeAt are both set, from ByteUtils.now(), when the channel connects, and
     * feed the first-message and disconnect log lines.
     */
    private long connectedAt;
    private long activeAt;
    /**
     * Counters are cumulative for the listener's whole life and are never reset between
     * connections.
     */
    private int receiveCount = 0;
    private int connectCount = 0;
    private int successCount = 0;
    /**
     * Stays -1 until the first connect start, so that start logs a gap of 0.
     */
    private volatile long lastConnectStart = -1;
    private final String tag;

    public ConnectionStats(String tag) {
        this.tag = tag;
    }

    @Override
    synchronized public void onShutdown() {
        ConnLog.info(tag, "onShutdown() called");
        ConnLog.info(tag, "stat: total receiveMsgCount: " + receiveCount + ", totalConnectTimes: " + connectCount + ", successConnectTimes: " + successCount);
    }

    @Override
    public void onConnectFailed(List<ConnectFail> record) {
        ConnLog.info(tag, "onConnectFailed with record = " + record);
    }

    @Override
    synchronized public void onConnectStart() {
        // Logs the gap between this start and the previous one, then records this start and counts
        // the attempt.
        ConnLog.info(tag, "onConnectStart() called" + ", cost since last connect: " + ((lastConnectStart > 0) ? (ByteUtils.now() - lastConnectStart) : 0));
        lastConnectStart = ByteUtils.now();
        connectCount++;
    }

    @Override
    public void onDisconnected() {
        ConnLog.info(tag, "onChannelInActive() called");
        // The message count printed here covers every connection so far, not only the one that
        // just ended.
        ConnLog.info(tag, "active time: " + (ByteUtils.now() - activeAt) + ", receiveMsgCount: " + receiveCount);
    }

    public void onLogoutSuccess() {
        ConnLog.info(tag, "onLogoutSuccess");
    }

    @Override
    public void onChannelConnected(ConnectSuccess successEvt, List<ConnectFail> failEvents) {
        connectedAt = ByteUtils.now();
        successCount++;
        activeAt = ByteUtils.now();
    }

    @Override
    public void onConnectCancelled(List<ConnectCancel> record) {
        ConnLog.info(tag, "onConnectCanceled with: record = " + record);
    }

    @Override
    public void onHandshakeEnd(HandshakeResultEvent evt) {
        ConnLog.info(tag, "onHandshakeSuccess, uid = " + evt.uid);
    }

    @Override
    public void onLoginEnd(LoginResultEvent evt) {
        ConnLog.info(tag, "onLoginSuccess, uid = " + evt.uid);
    }

    @Override
    public void onDispatch(Object evt) {
        ConnLog.info(tag, "onUserEvent() called with: evt = [" + evt + "]");
    }

    @Override
    synchronized public void onMessage(ConnMessage connMsg) {
        receiveCount++;
        // Because receiveCount is never reset, the first-message timing is logged once per
        // listener, not once per connection.
        if (receiveCount == 1) {
            long now = ByteUtils.now();
            ConnLog.info(tag, "receive first msg, cost since connected: " + (now - connectedAt) + ", cost since last active: " + (now - activeAt));
        }
        // connMsg.code must be non-null, since equals is called on it.
        if (!connMsg.code.equals(ResCodes.SUCCESS)) {
            ConnLog.warn(tag, "收到resCode不成功的消息: " + connMsg);
        }
    }

    @Override
    public void onHandshakeResult(HandshakeResultEvent evt) {

    }

    @Override
    public void onLoginResult(LoginResultEvent evt) {

    }

    @Override
    public void onEventBatch(EventBatch evt) {
       // The event is passed to ConnStateListeners along with this listener; any callbacks come
       // from there.
       ConnStateListeners.onEventBatch(this, evt);
    }

    @Override
    public void onConnectEvent(ConnectEvent evt) {
        ConnStateListeners.onConnectEvent(this, evt);
    }

    @Override
    public void onConnectRecord(ConnectRecord record) {
        ConnStateListeners.onConnectRecord(this, record);
    }

    public void onPong(long ping) {

    }

    public void onPing(long ping) {

    }
}
