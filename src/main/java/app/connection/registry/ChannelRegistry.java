/*
 * Keeps at most one channel per type string and tells registered listeners when a channel is added
 * or removed. put installs a close watcher on each new channel, and that watcher calls remove, so
 * a closed channel drops out by itself; unwatch detaches the watcher whenever a channel leaves.
 * The getters return fresh HashMap copies, so callers can change them without touching the
 * registry.
 */
package app.connection.registry;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import app.connection.ConnChannel;
import app.sdk.comm.core.connection.channel.listener.ChannelListener;
import app.sdk.comm.core.link.event.state.ChannelClosedEvent;

/**
 * A connection's channels, one per type (ChannelRegistry, ChannelGroup, ChannelPool). A channel
 * that closes leaves it.
 */
public class ChannelRegistry {

    public interface Listener {
        /** A channel joined; by default it is reported as ready. */
        default void onChannelAdded(ConnChannel channel) {
            onChannelReady(channel);
        }

        default void onChannelRemoved(ConnChannel channel) {
        }

        default void onChannelReady(ConnChannel channel) {
        }
    }

    private final ConcurrentHashMap<String, ConnChannel> channels = new ConcurrentHashMap<>();
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Maps each held channel to the close watcher put attached, so unwatch can detach exactly that
     * listener.
     */
    private final Map<ConnChannel, ChannelListener> closeWatchers = new ConcurrentHashMap<>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Active channels by type. */
    public Map<String, ConnChannel> getChannels() {
        // Filters on isActive at call time, so a channel still held but no longer active is left
        // out.
        Map<String, ConnChannel> active = new HashMap<>();
        for (Map.Entry<String, ConnChannel> entry : channels.entrySet()) {
            if (entry.getValue().isActive()) {
                active.put(entry.getKey(), entry.getValue());
            }
        }
        return active;
    }

    public Map<String, ConnChannel> getActiveChannels() {
        return getChannels();
    }

    /** Every held channel by type, active or not. */
    public Map<String, ConnChannel> getAllChannels() {
        return new HashMap<>(channels);
    }

    public Map<String, ConnChannel> getChannelMap() {
        return getAllChannels();
    }

    public ConnChannel getChannel(String type) {
        return channels.get(type);
    }

    public ConnChannel findByType(String type) {
        return channels.get(type);
    }

    /** Holds the channel under its type; returns the channel it replaces, if any. */
    public ConnChannel put(final ConnChannel channel) {
        ConnChannel previous = channels.put(channel.getType(), channel);
        // Putting the channel that is already held is a no-op: no second watcher is attached and
        // listeners hear nothing.
        if (previous == channel) {
            return null;
        }
        // Example: with A held under type "x", putting B of type "x" detaches A's watcher, reports
        // A removed, then watches B, reports B added, and returns A.
        if (previous != null) {
            unwatch(previous);
            for (Listener listener : listeners) {
                listener.onChannelRemoved(previous);
            }
        }
        ChannelListener watcher = new ChannelListener() {
            @Override
            public void onChannelClosed(ChannelClosedEvent event) {
                remove(channel);
            }
        };
        closeWatchers.put(channel, watcher);
        channel.addListener(watcher);
        for (Listener listener : listeners) {
            listener.onChannelAdded(channel);
        }
        return previous;
    }

    /** Drops the channel if it is still the one held for its type. */
    public boolean remove(ConnChannel channel) {
        // The two-argument remove succeeds only while this exact channel is the value, so a late
        // close event from a replaced channel cannot evict its successor.
        if (!channels.remove(channel.getType(), channel)) {
            return false;
        }
        unwatch(channel);
        for (Listener listener : listeners) {
            listener.onChannelRemoved(channel);
        }
        return true;
    }

    private void unwatch(ConnChannel channel) {
        ChannelListener watcher = closeWatchers.remove(channel);
        if (watcher != null) {
            channel.removeListener(watcher);
        }
    }
}
