package p.a.e.c.d.state;

import java.util.List;

import app.conn.message.ConnMessage;
import app.conn.handshake.event.HandshakeResultEvent;
import app.login.event.LoginResultEvent;
import app.connect.event.ConnectCancel;
import app.connect.event.ConnectEvent;
import app.connect.event.ConnectFail;
import app.connect.event.ConnectRecord;
import app.connect.event.ConnectSuccess;
import app.connect.event.EventBatch;

/**
 * 连接状态与事件回调接口。
 * <p>
 * 由 {@link ConnStateManager} 分发连接过程、消息、握手、登录及断开等事件。
 */
public interface 
ConnStateListener 
{
    // ========================= 建立连接过程回调 =========================

    /**
     * 进入正在连接状态
     */
    default void onConnecting() {
    }

    /**
     * 开始连接
     */
    default void onConnectStart() {
    }

    /**
     * 连接事件
     */
    default void onConnectEvent(ConnectEvent event) {
    }

    /**
     * 连接记录
     */
    default void onConnectRecord(ConnectRecord connRecord) {
    }

    /**
     * 连接成功(仅指建立Socket连接成功)
     */
    default void onChannelConnected(ConnectSuccess connSuccess, List<ConnectFail> connFails) {
    }

    /**
     * 已被 shutdown
     */
    default void onShutdown() {
    }

    /**
     * 连接失败
     */
    default void onConnectFailed(List<ConnectFail> connFails) {
    }

    /**
     * 连接取消
     */
    default void onConnectCancelled(List<ConnectCancel> connCancels) {
    }

    // ========================= 消息分发回调 =========================

    /**
     * 事件批次回调
     * @param eventBatch 事件批次
     */
    default void onEventBatch(EventBatch eventBatch) {
    }

    /**
     * 消息回调
     */
    default void onMessage(ConnMessage message) {
    }

    /**
     * 通用事件派发回调
     * @param event 事件对象
     */
    default void onDispatch(Object event) {
    }

    // ========================= 握手回调 =========================

    /**
     * 握手开始
     */
    default void onHandshakeStart(long remainingTimeMs) {
    }

    /**
     * 握手结果回调
     */
    default void onHandshakeResult(HandshakeResultEvent handshakeResult) {
    }

    /**
     * 握手结束
     */
    default void onHandshakeEnd(HandshakeResultEvent result) {
    }

    // ========================= 登录回调 =========================

    /**
     * 登录开始
     */
    default void onLoginStart(long remainingTimeMs) {
    }

    /**
     * 登录结果回调
     */
    default void onLoginResult(LoginResultEvent loginResult) {
    }

    /**
     * 登录结束
     */
    default void onLoginEnd(LoginResultEvent result) {
    }

    // ========================= 断开连接回调 =========================

    /**
     * 连接已断开
     */
    default void onDisconnected() {
    }
}
