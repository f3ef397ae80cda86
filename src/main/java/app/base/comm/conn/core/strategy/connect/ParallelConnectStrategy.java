/*
 * Connects each channel type by racing one attempt per resolved address on the shared connect pool
 * and keeping the first channel that succeeds. connectAll or connectType opens a round whose
 * pending types live in connectingTypes. The callbacks queue ConnectFail and ConnectCancel entries
 * in the two pending lists, and finishType removes each type as it settles, running flushPending
 * to report the queued entries once no type is left. A success instead registers the channel,
 * reports a ConnectRecord and ends the round through clearPending. Most methods are synchronized
 * on this object, and the callbacks lock it too.
 */
package app.base.comm.conn.core.strategy.connect;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.conn.AppContext;
import app.connection.config.ConnConfig;
import app.conn.error.ConnException;
import app.conn.address.Address;
import app.conn.util.ByteUtils;
import app.conn.util.ConnLog;
import app.connection.Connection;
import app.base.comm.conn.core.address.AddressResolver;
import app.connection.ConnChannel;
import app.channel.ChannelBuilder;
import app.channel.ChannelFactoryLoader;
import app.connection.registry.ChannelRegistry;
import app.connect.event.ConnectCancel;
import app.connect.event.ConnectEvent;
import app.connect.event.ConnectFail;
import app.connect.event.ConnectRecord;
import app.connect.event.ConnectSuccess;
import app.connect.event.EventBatch;
import com.app.common.thread.pool.ThreadPools;
import tech.fenmeria.comm.conn.core.uint.UInt64;

public class
ParallelConnectStrategy
    implements ConnectStrategy
{
    /**
     * Types still pending in the current round. Null means no round is open; isConnecting reports
     * exactly that, and in that case runIfActive, runIfConnecting and finishType do nothing.
     */
    private volatile Set<String>                connectingTypes = null;

    /**
     * Per-type in-flight flag. It is set true just before attempts are submitted and false when
     * the last attempt settles or one wins; a missing key reads as false.
     */
    final ConcurrentHashMap<String, Boolean> connectingMap = new ConcurrentHashMap<>();

    /**
     * Strategy-wide user cancel. Nothing in this class clears it, so after cancel() every later
     * connectAll and connectType returns at once.
     */
    private final AtomicBoolean                 cancelled   = new AtomicBoolean(false);

    /**
     * Failures queued during a round, delivered through onConnectFailed on flush or attached to
     * the success record.
     */
    final CopyOnWriteArrayList<ConnectFail>    pendingResults  = new CopyOnWriteArrayList<>();

    final CopyOnWriteArrayList<ConnectCancel>   pendingFailures = new CopyOnWriteArrayList<>();

    private final AddressResolver factories;

    public ParallelConnectStrategy(AddressResolver called)
    {
        super();
        this.factories = called;
    }

    /**
     * 用户主动取消连接
     */
    @Override
    public void cancel() {
        this.cancelled.set(true);
    }

    private List<Address> resolveAddresses(String channelType) {
        return this.factories.resolve(channelType, 4);
    }

    private void notifyStart(Connection connection_, String type_, List<Address> addrs_) {
        connection_.dispatchConnectEvent(new ConnectEvent());
    }


    @Override
    public synchronized void connectAll(Connection exponent_, UInt64 args_) {
        if (isCancelled()) {
            return;
        }

        if (isConnecting()) {
            return;
        }

        Set<String> set = ChannelFactoryLoader.getAll().keySet();

        if (set.isEmpty()) {
            return;
        }

        ConnLog.debug("ParallelConnectStrategy", String.format("to connect all: %s", set));

        // The round is opened with every registered type before any of them starts, so a type that
        // settles early cannot empty the set while others are still to come.
        this.connectingTypes = new HashSet<>(set);
        for (String type_ : set) {
            // Types already in flight, already holding an active channel, or without a factory are
            // settled at once. If that settles the last pending type, the round is flushed.
            if (isConnectingType(type_) || hasActiveChannel(exponent_, type_) || ChannelFactoryLoader.get(type_) == null) {
                this.finishType(type_, () -> this.flushAll(exponent_));
                continue;
            }
            connectType(exponent_, args_, type_);
        }
    }

    private void notifyPendingResults(Connection connection_, List<ConnectFail> pendingResults) {
        // Copies before clearing, so the listener gets a list that later queueing cannot change.
        List<ConnectFail> builds = new ArrayList(pendingResults);
        pendingResults.clear();
        connection_.onConnectFailed(builds);
    }

    @Override
    public synchronized Set<String> getConnectingTypes() {
        // Returns a copy, empty when no round is open, so callers cannot change the round's set.
        return this.connectingTypes != null ? new HashSet<String>(this.connectingTypes) : new HashSet<String>();
    }

    /**
     * 连接指定类型的通道
     * */
    @Override
    public synchronized void connectType(Connection exponent_, UInt64 args_, String type_) {
        // The checks run in order: user cancel, type already in flight, active channel of this
        // type, then the factory lookup. Each one ends the call without reporting any failure.
        if (isCancelled()) {
            ConnLog.debug("ParallelConnectStrategy", String.format("connect %s is cancelled", type_));
            return;
        }

        if (isConnectingType(type_)) {
            ConnLog.debug("ParallelConnectStrategy", String.format("connect %s is connecting, so cancel", type_));
            return;
        }

        if (hasActiveChannel(exponent_, type_)) {
            ConnLog.debug("ParallelConnectStrategy", String.format("has %s type channel, so cancel this connecting", type_));
            return;
        }

        ChannelBuilder channelFactory = ChannelFactoryLoader.get(type_);
        if (channelFactory == null) {
            ConnLog.error("ParallelConnectStrategy", String.format("no channel factory, connect %s failed", type_));
            return;
        }
        // When connectType opens a round itself, connectingTypes is created only if this type is
        // the sole registered factory. With more factories it stays null, so the failures below
        // are not queued and only the direct notifyResults call reports them.
        if (this.connectingTypes == null) {
            Set<String> factories = ChannelFactoryLoader.names();
            if (factories.contains(type_) && factories.size() == 1) {
                CopyOnWriteArraySet<String> temp_ = new CopyOnWriteArraySet<>();
                temp_.add(type_);
                this.connectingTypes = temp_;
            }
        }

        ConnConfig bootstrap_ = AppContext.getEnv();
        List<Address> addrs_       = this.resolveAddresses(type_);
        this.notifyStart(exponent_, type_, addrs_);

        // With no network no attempt is made. It records one ConnectFail per resolved address, or
        // a single one against Address.emptyAddress when none resolved, each with time 0.
        if (!ByteUtils.isNetworkConnected(AppContext.getContext())) {
            ConnLog.info("ParallelConnectStrategy", String.format("网络未连接, connect %s failed", type_));

            if (addrs_.isEmpty()) {
                ConnectFail connFail = new ConnectFail(
                    type_,
                    Address.emptyAddress,
                    new ConnException.NoNetworkException(),
                    0
                );
                this.runIfConnecting(type_, () -> {
                    this.pendingResults.add(connFail);
                });
                final Connection connection = exponent_;
                // finishType runs before notifyResults, so the queued failure is flushed first if
                // this was the last pending type. The batch is built from the local value, so that
                // flush does not affect it.
                this.finishType(type_, () -> flushAll(connection));
                this.notifyResults(exponent_, type_, connFail);
            } else {
                List<ConnectFail> fails_ = new ArrayList<>();
                for (final Address address_ : addrs_) {
                    ConnectFail connFail = new ConnectFail(type_, address_, new ConnException.NoNetworkException(), 0);
                    fails_.add(connFail);
                    this.runIfConnecting(type_, () -> {
                        this.pendingResults.add(connFail);
                    });
                }
                final Connection exponent = exponent_;
                this.finishType(type_, () -> this.flushAll(exponent));
                this.notifyResults(exponent_, type_, fails_);
            }
            return;
        }

        // Resolving no address is reported the same way, but with a MessageException instead of
        // NoNetworkException.
        if (addrs_.isEmpty()) {
            ConnLog.info("ParallelConnectStrategy", String.format("empty addresses, connect %s failed", type_));
            ConnectFail connFail = new ConnectFail(
                type_,
                Address.emptyAddress,
                new ConnException.MessageException("empty addresses"),
                0
            );
            this.runIfConnecting(type_, () -> {
                this.pendingResults.add(connFail);
            });
            final Connection connection = exponent_;
            this.finishType(type_, () -> this.flushAll(connection));
            this.notifyResults(exponent_, type_, connFail);
            return;
        }

        // remaining and cancelled are created fresh for each round of this type and shared by all
        // its tasks; for example, three addresses start remaining at 3.
        AtomicInteger remaining = new AtomicInteger(addrs_.size());
        AtomicBoolean cancelled = new AtomicBoolean(false);
        final ThreadPoolExecutor executor = ThreadPools.connectPool.get();

        ConnLog.info("ParallelConnectStrategy", String.format("[%s] ready to connect -> %s", type_, addrs_));

        // Marked in flight before the first submit, so a repeated connectType for this type
        // returns early while the tasks run.
        this.connectingMap.put(type_, true);
        for (final Address addr : addrs_) {
            ThreadPoolExecutor currentExecutor = executor;
            currentExecutor.submit(
                new ConnectTask(
                    this,
                    channelFactory,
                    bootstrap_,
                    addr,
                    args_,
                    exponent_,
                    cancelled,
                    remaining,
                    type_
                ));
        }
    }

    public void connectChannel(ChannelBuilder factory_, ConnConfig env_, Address address_, UInt64 args_, Connection connection_, AtomicBoolean cancelled_, AtomicInteger remaining_, String type_) {
        // Runs on a pool thread, outside this object's lock; the callback takes the lock when the
        // result arrives.
        ConnChannel channel = factory_.build(
            env_,
            address_,
            args_,
            connection_.getProtocolId(),
            connection_::createProtocolId
        );

        ConnLog.info("ParallelConnectStrategy", String.format("[%s] start to connect -> %s", channel.getId(), address_));

        channel.connect(new ParallelConnectCallback(this, channel, address_, cancelled_, remaining_, type_, connection_));
    }

    /**
     * Sends one EventBatch holding only the non-null failures of type_. Entries for other types
     * are dropped, and an empty batch is still dispatched.
     */
    private synchronized void notifyResults(Connection connection_, String type_, ConnectFail... connFails_) {
        EventBatch results  = new EventBatch();
        results.events = new ArrayList<>();

        for (ConnectFail channelException : connFails_) {
            if (channelException == null) {
                continue;
            }

            if (!type_.equals(channelException.type)) {
                continue;
            }

            results.events.add(channelException);
        }

        connection_.dispatchEventBatch(results);
    }

    synchronized void notifyResults(Connection connection_, String type_, List<ConnectFail> connFails_) {
        EventBatch results  = new EventBatch();
        results.events = new ArrayList<>();

        for (ConnectFail channelException : connFails_) {
            if (channelException == null) {
                continue;
            }

            if (!type_.equals(channelException.type)) {
                continue;
            }

            results.events.add(channelException);
        }

        connection_.dispatchEventBatch(results);
    }

    /**
     * Builds the success record for type_ with the queued failures of that type, skipping nulls
     * and other types.
     */
    synchronized void notifyChannelReady(Connection connection_, String type_,  ConnectSuccess connSuccess_, List<ConnectFail> connFails_) {
        ConnectRecord result = new ConnectRecord();
        result.type = type_;
        result.success = connSuccess_;
        result.failures = new ArrayList<>();

        for (ConnectFail connFail : connFails_) {
            if (connFail == null) {
                continue;
            }

            if (!type_.equals(connFail.type)) {
                continue;
            }

            result.failures.add(connFail);
        }

        connection_.dispatchConnectRecord(result);
    }

    // 仅当该类型仍在本轮连接中时执行
    private synchronized void runIfConnecting(String type, Runnable runnable) {
        if (connectingTypes != null && connectingTypes.contains(type)) {
            runnable.run();
        }
    }

    synchronized void runIfActive(final Runnable r) {
        // Runs r whenever any round is open, whatever the type.
        if (connectingTypes != null) r.run();
    }

    // 移除已结束的类型，全部类型结束时执行回调
    synchronized void finishType(String type, Runnable onLast) {
        if (connectingTypes == null) return;
        // Example: with {a, b} pending, finishing a leaves {b} and runs nothing; finishing b
        // empties the set, closes the round and runs onLast. Finishing a type that is not in the
        // set never runs it.
        boolean allDone = connectingTypes.remove(type) && connectingTypes.isEmpty();
        if (allDone) {
            connectingTypes = null;
        }
        if (allDone) {
            onLast.run();
        }
    }

    synchronized void replaceChannel(Connection exponent, ConnChannel newChannel, ConnectSuccess connSuccess) {
        ChannelRegistry requester = exponent.getObservers();
        String type = newChannel.getType();

        ConnChannel existing = requester.findByType(type);
        // An active channel of the same type that is already registered wins: the new channel is
        // closed and no connected callback is sent.
        if (existing != null && existing.isActive()) {
            newChannel.close();
            ConnLog.info("ParallelConnectStrategy", String.format("channel pool has active %s channel, so close newer %s", type, newChannel.getId()));
            return;
        }

        // Whatever put returns is closed if it is still active.
        ConnChannel replaced = requester.put(newChannel);
        if (replaced != null && replaced.isActive()) {
            replaced.close();
        }

        // onChannelConnected gets a copy of the queued failures, and only while the channel's type
        // is still pending.
        this.runIfConnecting(type, () -> {
            exponent.onChannelConnected(connSuccess, new ArrayList<>(pendingResults));
        });
    }

    synchronized void flushPending(Connection connection_, boolean cancelled_) {
        // Closes the round first, so isConnecting reads false whatever is reported next.
        this.connectingTypes = null;

        CopyOnWriteArrayList<ConnectFail> pendingResults    = this.pendingResults;
        CopyOnWriteArrayList<ConnectCancel> pendingFailures = this.pendingFailures;

        // 连接取消
        if (cancelled_) {
            // When cancelled, only the queued cancels are delivered; queued failures are not
            // reported.
            if (!pendingFailures.isEmpty()) {
                this.notifyFailures(connection_, pendingFailures);
            }
            return;
        }

        // Otherwise failures take priority: cancels are delivered only when no failure is queued.
        // For example, two failures and one cancel give one onConnectFailed call with two entries.
        if (pendingResults
                .isEmpty() && !pendingFailures.isEmpty()) {
            this.notifyFailures(connection_, pendingFailures);
        }

        else if (!pendingResults
                .isEmpty()) {
            this.notifyPendingResults(connection_, pendingResults);
        }
    }

    private synchronized void flushAll(Connection exponent_) {
        this.flushPending(exponent_, false);
    }

    final synchronized void clearPending() {
        // Ends the round and drops everything queued; the success path calls this after the
        // failures were sent with the ConnectRecord.
        this.connectingTypes = null;
        this.pendingResults.clear();
        this.pendingFailures.clear();
    }

    final boolean isCancelled() {
        return this.cancelled.get();
    }

    private void notifyFailures(Connection connection_, List<ConnectCancel> failList_) {
        List<ConnectCancel> temp = new ArrayList<>(failList_);
        failList_.clear();
        connection_.onConnectCancelled(temp);
    }

    @Override
    public synchronized boolean isConnecting() {
        return this.connectingTypes != null;
    }

    public synchronized boolean isConnectingType(String type) {
        Boolean connecting = this.connectingMap.get(type);
        return connecting != null ? connecting : false;
    }

    /**
     * True only when the connection's registry holds a channel of this type that reports itself
     * active.
     */
    private boolean hasActiveChannel(Connection e, String type_) {
        ChannelRegistry requester = e.getObservers();
        ConnChannel channel = requester.findByType(type_);
        return channel != null && channel.isActive();
    }
}
