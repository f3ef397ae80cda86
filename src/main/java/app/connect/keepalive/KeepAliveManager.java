/*
 * Keeps the channels of one attached Connection alive. Attaching hooks a registry listener so
 * channels added later get watched, adds a channel listener to each existing channel, starts a
 * one-second check and registers a foreground listener; detaching undoes all four. Each check
 * either reconnects the whole connection, when no channel is active, or reconnects each factory
 * type whose channel is missing or inactive. Data events and returning to the foreground also
 * trigger a check. A timeout or handshake-error event closes that channel and reconnects it.
 */
package app.connect.keepalive;

import android.text.TextUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.connection.ConnChannel;
import app.channel.ChannelFactoryLoader;
import app.channel.listener.ChannelEventListener;
import app.connection.registry.ChannelRegistry;
import app.conn.handshake.event.HandshakeErrorEvent;
import app.conn.util.ByteUtils;
import app.conn.util.ConnLog;
import app.connection.Connection;
import app.connection2.IpAddressManager;
import app.sdk.foreground.ForegroundListener;
import app.sdk.foreground.ForegroundTracker;
import app.retry.TimeoutEvent;
import event.EventHelper;
import event.EventListener;
import event.payload.ConnectedEvent;
import event.payload.DataEvent;
import event.payload.ErrorEvent;
import tech.fenmeria.comm.conn.core.uint.UInt64;

public class KeepAliveManager {

    /**
     * Supplied by the caller and used only for the periodic check.
     */
    private final ScheduledExecutorService executor;
    /**
     * Handle of the current periodic check; it is replaced only under lock, after the old one is
     * cancelled.
     */
    private ScheduledFuture<?> scheduledTick;

    /**
     * The attached connection, or null when none. The channel listener reads it without locking,
     * so readers copy it to a local first.
     */
    private Connection connection;

    /**
     * Guards scheduledTick only; attach, clear and check use the instance monitor instead.
     */
    private final Object lock = new Object();
    /**
     * ConnChannel ids and registry hashes already carrying our listener, so the same listener is never
     * added twice.
     */
    private final Set<String> channelIds = new HashSet<>();
    /**
     * String form of each registry's hashCode whose registry already has eventListener added.
     */
    private final Set<String> eventHashes = new HashSet<>();
    /**
     * These three listeners are built once per manager and reused, so the same instances given to
     * add can later be given to remove.
     */
    private final ForegroundListener networkListener = createNetworkListener();
    private final ChannelEventListener channelListener = createChannelListener();
    private final ChannelRegistry.Listener eventListener = createEventListener();

    public KeepAliveManager(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    /**
     * Mirrors registry changes: new channels get the channel listener and removed channels lose
     * it, so channels created after attach are watched too.
     */
    private ChannelRegistry.Listener createEventListener() {
        ChannelRegistry.Listener eventListener = new ChannelRegistry.Listener() {
            @Override
            public void onChannelRemoved(ConnChannel channel) {
                removeChannelListener(channel);
            }

            @Override
            public void onChannelAdded(ConnChannel channel) {
                addChannelListener(channel);
            }
        };
        return eventListener;
    }

    /**
     * Any data event triggers a connection check. Timeout and handshake-error events instead close
     * the named channel and reconnect it.
     */
    private ChannelEventListener createChannelListener() {
        ChannelEventListener channelListener = new ChannelEventListener() {
            @Override
            public void onData(DataEvent event) {
                checkConnection();
            }

            @Override
            public void onEvent(Object event) {
                boolean isTimeoutEvent = event instanceof TimeoutEvent;
                boolean isHandshakeErrorEvent = event instanceof HandshakeErrorEvent;
                boolean isRetryTimeout = isTimeoutEvent | isHandshakeErrorEvent;
                if (isRetryTimeout) {
                    String type;
                    if (isTimeoutEvent) {
                        type = ((TimeoutEvent) event).type;
                    } else {
                        type = ((HandshakeErrorEvent) event).type;
                    }
                    // Local copy because clearConnection may null the field from another thread
                    // while this callback runs.
                    Connection conn = connection;
                    if (conn == null || conn.isShutdown()) {
                        return;
                    }
                    ConnLog.debug("KeepConnectionActive", String.format("❗️❗️ watch event: %s, close and try reconnect %s ...", event, type));
                    ConnChannel channel = conn.getObservers().getChannel(type);
                    // Only an existing, active channel is acted on here; a missing or inactive one
                    // is left to the periodic check.
                    if (channel != null && channel.isActive()) {
                        // For quic, a forwarding listener is added before the close so it sees
                        // events fired during closing. Only its onData calls reconnectFor; all
                        // other callbacks are passed on through EventHelper.
                        if ("quic".equalsIgnoreCase(type)) {
                            // 对于 quic 通道，先关闭，由监听回调触发重连
                            channel.addListener(new EventListener() {
                                @Override
                                public void onEvent(Object event) {
                                    EventHelper.dispatchObject(this, event);
                                }

                                @Override
                                public void onError(ErrorEvent error) {
                                    EventHelper.dispatchError(this, error);
                                }

                                @Override
                                public void onConnect(ConnectedEvent connect) {
                                    EventHelper.dispatchConnect(this, connect);
                                }

                                @Override
                                public void onData(DataEvent frame) {
                                    conn.reconnectFor(type);
                                }
                            });
                            channel.close();
                        } else {
                            // Other types are closed, then reconnected right away on this thread.
                            channel.close();
                            conn.reconnectFor(type);
                        }
                    }
                }
            }
        };
        return channelListener;
    }

    /**
     * Only the move to foreground triggers a check; going to background does nothing.
     */
    private ForegroundListener createNetworkListener() {
        ForegroundListener networkListener = new ForegroundListener() {
            @Override
            public void onForeground() {
                checkConnection();
            }

            @Override
            public void onBackground() {

            }
        };
        return networkListener;
    }

    /**
     * Cancelling first means repeated starts never stack ticks. The first check runs after one
     * second, then every second at a fixed rate.
     */
    private void startKeepAlive() {
        synchronized (lock) {
            ByteUtils.cancel(scheduledTick);
            // 每秒检查一次连接状态
            scheduledTick = executor.scheduleAtFixedRate(() -> checkConnection(), 1L, 1L, TimeUnit.SECONDS);
        }
    }

    /**
     * ForegroundTracker is a singleton, and the same networkListener instance is added here and
     * removed in unregisterNetworkListener.
     */
    private void registerNetworkListener() {
        ForegroundTracker manager = ForegroundTracker.getInstance();
        manager.addListener(networkListener);
    }

    private void unregisterNetworkListener() {
        ForegroundTracker manager = ForegroundTracker.getInstance();
        manager.removeListener(networkListener);
    }

    private void stopKeepAlive() {
        synchronized (lock) {
            ByteUtils.cancel(scheduledTick);
        }
    }

    /**
     * The registry listener is removed first, so no onChannelAdded callback can re-add the channel
     * listener while the existing ones are being removed. The tick and the foreground listener are
     * stopped after that.
     */
    private void detachConnection(Connection connection) {
        ChannelRegistry registry = connection.getObservers();
        Collection<ConnChannel> channels = registry.getChannelMap().values();
        removeEventListener(registry);
        removeChannelListeners(channels);
        stopKeepAlive();
        unregisterNetworkListener();
    }

    /**
     * Attaching the same connection again does nothing. A different one first fully detaches the
     * previous connection, so at most one connection is watched at a time.
     */
    public synchronized void attachConnection(Connection connection) {
        Connection previous = this.connection;
        if (previous == connection) {
            return;
        }
        if (previous != null) {
            detachConnection(previous);
        }

        // The field is set before listeners are added, so callbacks that fire during attach see
        // the new connection.
        this.connection = connection;
        ChannelRegistry registry = connection.getObservers();
        Collection<ConnChannel> channels = registry.getChannelMap().values();
        addEventListener(registry);
        addChannelListeners(channels);
        startKeepAlive();
        registerNetworkListener();
    }

    /**
     * The field is nulled before detaching, so channel callbacks that race with detach return
     * early.
     */
    public synchronized void clearConnection() {
        Connection connection = this.connection;
        if (connection == null) {
            return;
        }
        this.connection = null;
        detachConnection(connection);
    }

    /**
     * Synchronized with attach and clear, so a check never sees a half-switched connection.
     * Example: factories tcp and quic, the registry holds only an active tcp channel, and quic has
     * an IP. Then reconnectFor("quic") is called. If no channel is active, one full connect with
     * the last params replaces the per-type pass.
     */
    private synchronized void checkConnection() {
        Connection conn = connection;
        if (conn == null) {
            return;
        }
        if (conn.isShutdown()) {
            return;
        }
        if (!conn.hasActiveChannels()) {
            UInt64 params = conn.getLastParams();
            // With no stored params, for example before any connect, nothing is retried.
            if (params != null) {
                ConnLog.info("KeepConnectionActive", "all channels are inactive, now try to reconnect");
                conn.connect(params);
            }
            return;
        }

        Map<String, ConnChannel> channels = conn.getObservers().getChannelMap();
        // Loops over every registered factory type, not the registry map, so types that never got
        // a channel are also reconnected.
        for (String type : ChannelFactoryLoader.getAll().keySet()) {
            if (TextUtils.isEmpty(type)) {
                continue;
            }
            ConnChannel channel = channels.get(type);
            if (channel == null || !channel.isActive()) {
                // Types for which IpAddressManager.hasNoIp returns true are skipped instead of
                // reconnected.
                if (IpAddressManager.hasNoIp(type)) {
                    continue;
                }
                ConnLog.info("KeepConnectionActive", String.format("%s channel is inactive, now reconnect", type));
                conn.reconnectFor(type);
            }
        }
    }

    private void addEventListener(ChannelRegistry registry) {
        // Registries are identified only by their hashCode string.
        String registryHash = String.valueOf(registry.hashCode());
        synchronized (eventHashes) {
            if (eventHashes.contains(registryHash)) {
                return;
            }
            eventHashes.add(registryHash);
        }
        // Added outside the set lock; the set check above already keeps a second add from
        // happening.
        registry.addListener(eventListener);
    }

    private void addChannelListeners(Collection<ConnChannel> channels) {
        for (ConnChannel channel : channels) {
            if (channel == null) {
                continue;
            }
            addChannelListener(channel);
        }
    }

    /**
     * The id is freed after removal, so a later add for the same id registers the listener again.
     */
    private void removeChannelListener(ConnChannel channel) {
        String channelHash = channel.getId();
        channel.removeListener(channelListener);
        synchronized (channelIds) {
            channelIds.remove(channelHash);
        }
    }

    /**
     * Deduplication is by channel id, so a new channel object reusing a tracked id does not get
     * the listener.
     */
    private void addChannelListener(ConnChannel channel) {
        String channelHash = channel.getId();
        synchronized (channelIds) {
            if (channelIds.contains(channelHash)) {
                return;
            }
            channelIds.add(channelHash);
        }
        channel.addListener(channelListener);
    }

    private void removeChannelListeners(Collection<ConnChannel> channels) {
        for (ConnChannel channel : channels) {
            if (channel == null) {
                continue;
            }
            channel.removeListener(channelListener);
        }
        // Every id is cleared, not just those in the given collection, since detach drops all
        // tracked channels.
        synchronized (channelIds) {
            channelIds.clear();
        }
    }

    private void removeEventListener(ChannelRegistry registry) {
        String registryHash = String.valueOf(registry.hashCode());
        registry.removeListener(eventListener);
        synchronized (eventHashes) {
            eventHashes.remove(registryHash);
        }
    }

}
