/*
 * Keeps an ordered, duplicate-free list of packet listeners and calls each one for every packet
 * dispatched.
 */
package app.core.tcpping.conn.state;

import java.util.concurrent.CopyOnWriteArrayList;

import app.core.tcpping.conn.protocol.PingProtocol;
import app.tcpping.conn.core.listener.ChannelListener;

/**
 * The channel's packet listeners; each received packet goes to all of them.
 */
public class ConnStateListener {
    private final CopyOnWriteArrayList<ChannelListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(ChannelListener listener) {
        if (listener != null) {
            // Null is ignored and addIfAbsent keeps one entry per listener; the copy-on-write list
            // lets listeners be added or removed while dispatch iterates its snapshot.
            listeners.addIfAbsent(listener);
        }
    }

    public void removeListener(ChannelListener listener) {
        listeners.remove(listener);
    }

    public void dispatch(PingProtocol packet) {
        for (ChannelListener listener : listeners) {
            listener.onMessage(packet);
        }
    }
}
