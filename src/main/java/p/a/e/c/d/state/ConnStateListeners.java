/*
 * Static counterparts of each ConnStateListener callback that take the listener as an extra first
 * argument. Every body is empty, so calling one neither invokes the listener nor changes any
 * state.
 */
package p.a.e.c.d.state;

import java.util.List;

import app.conn.message.ConnMessage;
import app.conn.handshake.event.HandshakeResultEvent;
import app.login.event.LoginResultEvent;
import app.connect.event.ConnectEvent;
import app.connect.event.ConnectRecord;
import app.connect.event.ConnectSuccess;
import app.connect.event.EventBatch;

/**
 * {@link ConnStateListener} 各回调方法对应的空实现，所有方法均为空方法。
 */
public final class 
ConnStateListeners 
{
    // ========================= 建立连接过程回调实现 =========================

    public static void onConnecting(ConnStateListener listener_) {}

    /**
     * Listeners are notified through ConnStateManager, which calls the interface methods directly,
     * not these.
     */
    public static void onConnectStart(ConnStateListener listener_) {}

    public static void onConnectEvent(ConnStateListener listener_, ConnectEvent event) {}

    public static void onConnectRecord(ConnStateListener listener_, ConnectRecord connRecord) {}

    /**
     * connFails is a raw List here, so unlike the interface method it accepts a list of any
     * element type without a compile-time check.
     */
    public static void onChannelConnected(ConnStateListener listener_,ConnectSuccess connSuccess, List connFails) {}

    public static void onShutdown(ConnStateListener listener_) {}

    public static void onConnectFailed(ConnStateListener listener_, List connFails) {}

    /**
     * connCancels is likewise raw, where the interface takes List<ConnectCancel>.
     */
    public static void onConnectCancelled(ConnStateListener listener_,List connCancels) {}

    // ========================= 消息分发回调实现 =========================

    public static void onEventBatch(ConnStateListener listener_,EventBatch eventBatch) {}

    /**
     * The message argument is accepted and ignored, and listener_ may even be null.
     */
    public static void onMessage(ConnStateListener listener_,ConnMessage message) {}

    public static void onDispatch(ConnStateListener listener_,Object event) {}

    // ========================= 握手回调实现 =========================

    public static void onHandshakeStart(ConnStateListener listener_, long remainingTimeMs) {}

    public static void onHandshakeResult(ConnStateListener listener_,HandshakeResultEvent handshakeResult) {}

    public static void onHandshakeEnd(ConnStateListener listener_,HandshakeResultEvent result) {}

    // ========================= 登录回调实现 =========================

    public static void onLoginStart(ConnStateListener listener_, long remainingTimeMs) {}

    public static void onLoginResult(ConnStateListener listener_,LoginResultEvent loginResult) {}

    public static void onLoginEnd(ConnStateListener listener_,LoginResultEvent result) {}

    // ========================= 断开连接回调实现 =========================

    public static void onDisconnected(ConnStateListener listener_) {}
}
