/*
 * Tracks the connection's progress as a state number in a ConnectionState and fans each lifecycle
 * event out to registered ConnStateListener instances. Many notify methods first record a state
 * with transition and then hand the matching callback to ByteUtils.forEach over the listeners,
 * wrapping each call in safeRun. Handshake, login, message and dispatch notifications are dropped
 * once isClosing reports true, while the others go out regardless.
 */
package p.a.e.c.d.state;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import app.conn.message.ConnMessage;
import app.conn.util.ByteUtils;
import app.conn.util.ConnLog;
import app.connection.ConnectionState;
import app.conn.handshake.event.HandshakeResultEvent;
import app.login.event.LoginResultEvent;
import app.connect.event.ConnectCancel;
import app.connect.event.ConnectEvent;
import app.connect.event.ConnectFail;
import app.connect.event.ConnectRecord;
import app.connect.event.ConnectSuccess;
import app.connect.event.EventBatch;

/**
 * 连接状态管理器，管理连接的状态机转换和事件分发。
 * <p>
 * 负责：
 * <ul>
 *   <li>维护连接状态机（委托给 {@link ConnectionState}）</li>
 *   <li>管理 {@link ConnStateListener} 监听器集合</li>
 *   <li>提供状态转换和事件通知的统一入口</li>
 * </ul>
 *
 */
public class
ConnStateManager
{
    /**
     * Holds the current state number; every state change in this class goes through transition.
     */
    private final ConnectionState connState                         = new ConnectionState();
    /**
     * Copy-on-write set: registering the same listener twice keeps one entry, and adding or
     * removing needs no extra locking.
     */
    private final Set<ConnStateListener> listeners                  = new CopyOnWriteArraySet<>();

    /**
     * 转换状态
     */
    public void transition(int state_)
    {
        // The value is passed through unchecked. The callers write 0 on connecting and on cancel,
        // 1 on connect start, 2 on channel connected, 3 and 4 around the handshake, 5
        // and 6 around login, 7 on disconnect and 8 on shutdown.
        connState.setState(state_);
    }

    /**
     * 通知正在连接中
     */
    public void notifyConnecting()
    {
        transition(0);
        ByteUtils.forEach(listeners, l -> safeRun(l::onConnecting));
    }

    /**
     * 通知连接已断开
     */
    public void notifyDisconnected()
    {
        // Once isClosing is true the state is left as it is, yet listeners still get
        // onDisconnected.
        if (!isClosing()) {
            transition(7);
        }
        ByteUtils.forEach(listeners, l -> safeRun(l::onDisconnected));
    }

    /**
     * 添加状态监听器
     * 
     * @param listener 监听器
     */
    public void addListener(ConnStateListener listener)
    {
        listeners.add(listener);
    }

    /**
     * 移除状态监听器
     * 
     * @param listener 监听器
     */
    public void removeListener(ConnStateListener listener)
    {
        listeners.remove(listener);
    }

    // ========== 状态查询 ==========
    // The names Connection asks for, each a range of ConnectionState (0 idle, 1 connect start,
    // 2 channel up, 3 handshake start, 4 handshake ok, 5 login start, 6 logged in, 7 closed,
    // 8 shutdown).

    /**
     * 握手已开始 (3-6)
     */
    public boolean isFinished()
    {
        // Returns connState.isHandshaking() under this name; the queries below likewise forward to
        // differently named ConnectionState methods.
        return connState.isHandshaking();
    }

    /**
     * 握手已成功 (4-6)
     */
    public boolean isConnecting()
    {
        return connState.isConnectCall();
    }

    /**
     * 登录已开始 (5-6)
     */
    public boolean isConnectCall()
    {
        return connState.hasLogged();
    }

    /**
     * 已登录 (6)
     */
    public boolean hasLogged()
    {
        return connState.isFinished();
    }

    /**
     * 已被 shutdown (8)
     */
    public boolean isClosing()
    {
        return connState.isClosing();
    }

    // ========== 事件通知 ==========

    public void notifyConnectEvent(ConnectEvent event) {
        // Not gated by isClosing() and does not change state.
        ByteUtils.forEach(listeners, l -> {
            safeRun(()-> {
                l.onConnectEvent(event);
            });
        });
    }

    /**
     * 通知开始连接
     */
    public void notifyConnectStart()
    {
        transition(1);
        ByteUtils.forEach(listeners, l -> safeRun(l::onConnectStart));
    }

    /**
     * 通知已被 shutdown
     */
    public void notifyShutdown()
    {
        transition(8);
        ByteUtils.forEach(listeners, l -> safeRun(l::onShutdown));
    }

    /**
     * 通道已连接 (2-6)
     */
    public boolean isIdle()
    {
        return connState.isNonHeartBeat();
    }

    /**
     * 通知连接失败
     */
    public void notifyConnectFailed(List<ConnectFail> connFails) 
    {
        // Unlike notifyConnectStart, this one leaves the state unchanged.
        ByteUtils.forEach(listeners, l -> {
            // connFails is handed over as is, so all listeners share the same list instance.
            safeRun(()->{
                l.onConnectFailed(connFails);
            });
        });
    }

    public void notifyConnectRecord(ConnectRecord record) {
        // Ungated and without a transition, like notifyConnectFailed.
        ByteUtils.forEach(listeners, l -> {
            safeRun(()-> {
                l.onConnectRecord(record);
            });
        });
    }

    /**
     * 通知通道连接建立成功
     */
    public void notifyChannelConnected(ConnectSuccess connSuccess,  List<ConnectFail> connFails) 
    {
        // Unlike the handshake and login notifications, this one has no isClosing check and always
        // records state 2.
        transition(2);
        ByteUtils.forEach(listeners, l -> {
            safeRun(()->{
                l.onChannelConnected(connSuccess, connFails);
            });
        });
    }

    /**
     * 通知握手结束
     */
    public void notifyHandshakeEnd(HandshakeResultEvent result) 
    {
        // Once closing, the handshake end is neither recorded nor reported.
        if (isClosing()) {
            return;
        }

        transition(4);
        ByteUtils.forEach(listeners, l -> {
            safeRun(()-> {
                l.onHandshakeEnd(result);
            });
        });
    }

    public void notifyEventBatch(EventBatch batch) 
    {
        // Event batches are forwarded even after shutdown and leave the state unchanged.
        ByteUtils.forEach(listeners, l -> {
            safeRun(()-> {
                l.onEventBatch(batch);
            });
        });
    }

    /**
     * 通知连接取消
     */
    public void notifyConnectCancelled(List<ConnectCancel> list) 
    {
        transition(0);
        ByteUtils.forEach(listeners, l -> {
            safeRun(()-> {
                l.onConnectCancelled(list);
            });
        });
    }

    /**
     * 通知登录结束
     */
    public void notifyLoginEnd(LoginResultEvent result)
    {
        if (isClosing()) {
            return;
        }

        transition(6);
        ByteUtils.forEach(listeners, l -> {
            safeRun(()-> {
                l.onLoginEnd(result);
            });
        });
    }

    public void notifyHandshakeStart(long time) 
    {
        if (isClosing()) {
            return;
        }

        // Records 3 and passes time on to listeners as remainingTimeMs.
        transition(3);
        ByteUtils.forEach(listeners, l -> {
            safeRun(()-> {
                l.onHandshakeStart(time);
            });
        });
    }



    /**
     * 通知握手结果
     */
    public void notifyHandshakeResult(HandshakeResultEvent result) {
        if (isClosing()) {
            return;
        }
        // Reports without recording a state; only the start and end of the handshake move it.
        ByteUtils.forEach(listeners, l -> {
            safeRun(()-> {
                l.onHandshakeResult(result);
            });
        });
    }

    public void notifyLoginStart(long time) {
        if (isClosing()) {
            return;
        }

        transition(5);
        ByteUtils.forEach(listeners, l -> {
            safeRun(()-> {
                l.onLoginStart(time);
            });
        });
    }



    /**
     * 通知登录结果
     */
    public void notifyLoginResult(LoginResultEvent result) {
        if (isClosing()) {
            return;
        }
        // As with the handshake, the result itself leaves the state unchanged between login start
        // (5) and end (6).
        ByteUtils.forEach(listeners, l -> {
            safeRun(()-> {
                l.onLoginResult(result);
            });
        });
    }

    public void notifyMessage(ConnMessage message) {
        // Incoming messages are dropped silently once closing; nothing is logged.
        if (isClosing()) {
            return;
        }
        ByteUtils.forEach(listeners, l -> {
            safeRun(()-> {
                l.onMessage(message);
            });
        });
    }

    /**
     * 分发事件
     */
    public void notifyDispatch(Object o) {
        if (isClosing()) {
            return;
        }

        ByteUtils.forEach(listeners, l -> {
            safeRun(()-> {
                l.onDispatch(o);
            });
        });
    }

    /**
     * 清除所有监听器
     */
    public void clearListeners()
    {
        // Removes every listener; later notifications still update the state but have no listener
        // to call.
        listeners.clear();
    }

    // ========== 私有方法 ==========

    private void safeRun(Runnable runnable) 
    {
        // Catches Exception, not Error: a throwing listener is logged at debug level and the loop
        // over the other listeners goes on.
        try {
            runnable.run();
        } catch (Exception e) {
            ConnLog.debug("ConnStateManager", "exception caught", e);
        }
    }
}
