/*
 * Receives the outcome of one channel's connect attempt and folds it into the shared state of its
 * ParallelConnectStrategy. The per-round cancelled flag and remaining counter, shared by every
 * attempt of the type, decide the result: the first success takes the flag and wins, while
 * failures and cancels count down until the last one finishes the type. The strategy's queues and
 * maps are updated only inside synchronized (strategy), the same monitor its synchronized methods
 * use, so results arriving on different pool threads are applied one at a time.
 */
package app.base.comm.conn.core.strategy.connect;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.conn.AppContext;
import app.conn.error.ConnException;
import app.conn.address.Address;
import app.conn.util.ByteUtils;
import app.conn.util.ConnLog;
import app.base.comm.conn.connect.Connector;
import app.connection.Connection;
import app.connection.ConnChannel;
import app.connect.event.ConnectCancel;
import app.connect.event.ConnectFail;
import app.connect.event.ConnectSuccess;
import app.timeconfig.net.NetworkUtil;

class
ParallelConnectCallback
    implements Connector.ConnectCallback
{
    final ParallelConnectStrategy strategy;

    final ConnChannel     channel;

    final Address                      address;

    final AtomicBoolean                cancelled;

    final AtomicInteger                remaining;

    final String                       type;

    final Connection                   listener;

    ParallelConnectCallback(ParallelConnectStrategy strategy, ConnChannel channel, Address addr,
                            AtomicBoolean cancelled, AtomicInteger remaining, String type,
                            Connection exponent)
    {
        this.strategy       = strategy;
        this.channel        = channel;
        this.address        = addr;
        this.cancelled      = cancelled;
        this.remaining      = remaining;
        this.type   = type;
        this.listener       = exponent;
    }

    @Override
    public void onFailed(long time_, Exception exception) {
        ConnLog.info("ParallelConnectStrategy", String.format("[%s] connect failed -> %s", this.channel.getId(), address));

        // Once a sibling attempt has won, a late failure is ignored and does not decrement
        // remaining.
        if (cancelled.get()) {
            return;
        }

        // Both values are read before taking the lock; bLast is true for the attempt whose
        // decrement brings the counter to zero or below. For example, three addresses give 2, 1,
        // 0, and only the third failure finishes the type.
        boolean bCancelled  = strategy.isCancelled();
        boolean bLast = (remaining.decrementAndGet() <= 0);
        synchronized (strategy) {
            // After a user cancel the failure is queued as a ConnectCancel that keeps the
            // exception text, not as a ConnectFail.
            if (bCancelled) {
                ParallelConnectStrategy strategy_ = this.strategy;
                String type = this.type;
                Address address_ = address;
                strategy_.runIfActive(() -> {
                    strategy.pendingFailures
                        .add(
                            new          ConnectCancel(
                            type,
                            address_,
                            "user cancel: original exp=" + exception,
                            time_
                        )
                        )
                    ;
                });
            } else {
                // The error becomes NoNetworkException when either the connectivity check or the
                // availability check reports no network; otherwise it is a plain ConnException
                // wrapping the cause.
                boolean hasnet = ByteUtils.isNetworkConnected(AppContext.getContext())
                        && NetworkUtil.isNetworkAvailable(AppContext.getContext(), true);
                ConnectFail connFail;
                connFail = new ConnectFail(
                    type,
                    address,
                    hasnet ? new ConnException(exception) : new ConnException.NoNetworkException(exception),
                    time_
                );

                strategy.runIfActive(() -> {
                    strategy.pendingResults.add(connFail);
                });
            }

            // The last attempt clears the in-flight flag and finishes the type; if that empties
            // the round, the queued failures or cancels are flushed to the listener.
            if (bLast) {
                strategy.connectingMap.put(this.type, false);
                Connection exponent_    = this.listener;
                boolean isCancelled     = bCancelled;
                strategy.finishType(this.type, () -> {
                    strategy.flushPending(exponent_, isCancelled);
                });
                strategy.notifyResults(this.listener, this.type, strategy.pendingResults);
            }
        }
    }

    @Override
    public void onCancelled(long time_, String reason) {
        ConnLog.info("ParallelConnectStrategy", String.format("[%s] connect cancel -> %s", this.channel.getId(), address));

        if (cancelled.get()) {
            return;
        }

        synchronized (strategy) {
            ParallelConnectStrategy strategy_ = this.strategy;
            String type = this.type;
            Address address_ = address;
            strategy_.runIfActive(() -> {
                strategy.pendingFailures.add(
                    new ConnectCancel(
                        type,
                        address_,
                        reason,
                        time_
                    )
                );
            });

            // Here the cancel is queued before the countdown, so it is already pending when the
            // last attempt flushes.
            boolean last = (remaining.decrementAndGet() <= 0);
            if (last) {
                strategy.connectingMap.put(this.type, false);
                Connection exponent_    = this.listener;
                ParallelConnectStrategy currentStrategy = this.strategy;
                strategy.finishType(this.type, () -> {
                    strategy.flushPending(exponent_, currentStrategy.isCancelled());
                });
            }
        }
    }

    @Override
    public void onSuccess(long time_) 
    {
        ConnLog.info("ParallelConnectStrategy", String.format("[%s] connect success -> %s", this.channel.getId(), address));

        // compareAndSet lets only one success take the flag. A success that loses still
        // decrements, and it also counts as won if that decrement reaches zero.
        boolean won = cancelled.compareAndSet(false, true) || (remaining.decrementAndGet() <= 0);
        synchronized (strategy) {
            // A strategy-level cancel overrides the win: the new channel is closed, a cancel is
            // queued, and only the winner finishes the type with a cancelled flush.
            if (strategy.isCancelled()) {
                channel.close();
                strategy.runIfActive(() -> strategy.pendingFailures.add(
                    new          ConnectCancel(
                        type,
                        address,
                        "user cancel: close channel",
                        time_
                    )
                ));
                if (won) {
                    ParallelConnectStrategy strategy_ = strategy;
                    String type = this.type;
                    Connection exponent = this.listener;
                    strategy.finishType(type, () -> strategy_.flushPending(exponent, true));
                }
                return;
            }
            if (won) {
                strategy.connectingMap.put(this.type, false);
                ConnectSuccess connSuccess = new ConnectSuccess(
                    type,
                    address,
                    time_
                );
                // replaceChannel registers the channel, then notifyChannelReady sends the success
                // together with this type's queued failures. clearPending has to come after both,
                // because it empties that queue and ends the whole round.
                strategy.replaceChannel(this.listener, this.channel,connSuccess);
                strategy.notifyChannelReady(this.listener, this.type, connSuccess, strategy.pendingResults);
                strategy.clearPending();
            } else {
                // A slower attempt's channel is closed so that only the winner's stays open.
                channel.close();
                ConnLog.info("ParallelConnectStrategy", String.format("[%s] connection canceled: because already has faster one -> %s", this.channel.getId(), address));
            }
        }
    }
}
