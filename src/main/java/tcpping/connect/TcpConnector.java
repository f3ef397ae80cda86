/*
 * Opens a TCP connection through a Netty Bootstrap and reports the outcome to a ConnectCallback,
 * mirroring each outcome to the ConnEventListener as a stats event. connect first validates host
 * and port, then records the start time. It attaches a listener to the connect future that
 * measures the elapsed time and dispatches to the success, cancel or failure path. The pending
 * future is stored under the object's lock, and cancel takes the same lock, so cancel can abort it
 * from another thread.
 */
package tcpping.connect;

import android.text.TextUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ConnectTimeoutException;

import app.tcpping.conn.core.listener.ConnEventListener;
import tcpping.conn.util.TcpPingLog;
import tcpping.conn.util.TcpPingUtils;
import tcpping.connect.error.ConnectTimeoutException2;
import tcpping.connect.error.InvalidConnectException;

/**
 * 连接器，建立到远端主机的TCP连接
 */
public class TcpConnector {

    private final ConnEventListener stats;
    private ChannelFuture future;

    public TcpConnector(ConnEventListener stats) {
        this.stats = stats;
    }

    /**
     * Invalid input fails at once with a time of zero and no stats event; for example, port 70000
     * or -1 yields an InvalidConnectException. Otherwise the outcome arrives later through the
     * future's listener.
     */
    public void connect(Bootstrap bootstrap, final String host, final int port, final ConnectCallback callback) {
        if (TextUtils.isEmpty(host)) {
            callback.onFailure(new InvalidConnectException("empty or null host = " + host), 0);
            return;
        }
        if (port < 0 || port > 65535) {
            callback.onFailure(new InvalidConnectException("invalid port = " + port), 0);
            return;
        }

        TcpPingLog.logDebug("TcpPingConnect", "1. connect");
        stats.onConnectStart(host, port);

        // Elapsed time for every outcome is measured from here, so it covers the whole connect
        // attempt.
        final long startTime = TcpPingUtils.now();
        try {
            ChannelFuture f = bootstrap.connect(host, port)
                .addListener((ChannelFuture future) -> {
                    long used = TcpPingUtils.now() - startTime;
                    if (future.isSuccess()) {
                        notifySuccess(future, host, port, callback, used);
                    } else if (future.isCancelled()) {
                        notifyCancelled(host, port, callback, used);
                    } else {
                        notifyFailure(callback, future.cause(), used);
                    }
                });
            // The future is stored only after the listener is attached. If the connect has already
            // finished, a later cancel sees a done future and does nothing.
            synchronized (this) {
                future = f;
            }
        } catch (Exception e) {
            long used = TcpPingUtils.now() - startTime;
            stats.onConnectFailure(e, used);
            callback.onFailure(e, used);
        }
    }

    private void notifySuccess(ChannelFuture connected, String host, int port, ConnectCallback callback, long usedTime) {
        stats.onConnectSuccess(host, port, usedTime);
        callback.onSuccess(connected.channel(), host, port, usedTime);
    }

    private void notifyCancelled(String host, int port, ConnectCallback callback, long usedTime) {
        stats.onConnectCancel(host, port, usedTime);
        callback.onCancel(host, port, usedTime);
    }

    /**
     * A missing cause is replaced, so the callback never gets null. Netty's
     * ConnectTimeoutException reaches stats raw through the separate timeout event, but the
     * callback receives it wrapped in ConnectTimeoutException2.
     */
    private void notifyFailure(ConnectCallback callback, Throwable cause, long usedTime) {
        if (cause == null) {
            cause = new InvalidConnectException("unknown cause");
        }
        if (cause instanceof ConnectTimeoutException) {
            stats.onConnectTimeout(cause, usedTime);
            callback.onFailure(new ConnectTimeoutException2(cause), usedTime);
        } else {
            stats.onConnectFailure(cause, usedTime);
            callback.onFailure(cause, usedTime);
        }
    }

    /**
     * Does nothing before connect has stored a future or after that future has completed.
     * Otherwise the cancel makes the listener report through notifyCancelled.
     */
    public synchronized void cancel() {
        if (null == future) {
            return;
        }
        if (!future.isDone()) {
            future.cancel(true);
        }
    }

}
