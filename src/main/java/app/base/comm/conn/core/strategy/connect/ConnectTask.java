/*
 * Runnable that carries everything one connection attempt to one address needs and, when a pool
 * thread runs it, passes it all unchanged to ParallelConnectStrategy.connectChannel. All tasks of
 * one type's round share the same cancelled flag and remaining counter, and the callbacks use
 * these to decide which attempt wins.
 */
package app.base.comm.conn.core.strategy.connect;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.connection.config.ConnConfig;
import app.conn.address.Address;
import app.connection.Connection;
import app.channel.ChannelBuilder;
import tech.fenmeria.comm.conn.core.uint.UInt64;

public final class
ConnectTask
    implements Runnable
{
    private final ParallelConnectStrategy strategy;

    private final ChannelBuilder     factory;

    private final ConnConfig                      bootstrap;

    private final Address                      address;

    private final UInt64                       channelArgs;

    private final Connection                   listener;

    /**
     * Shared by every task of one type's round; the first successful attempt sets it, and after
     * that later failures and cancels are ignored.
     */
    private final AtomicBoolean                cancelled;

    /**
     * Starts at the number of addresses in the round and counts down as attempts settle; reaching
     * zero marks the last one.
     */
    private final AtomicInteger                remaining;

    private final String                       type;




    public ConnectTask(ParallelConnectStrategy strategy, ChannelBuilder factory, ConnConfig bootstrap, Address address,
                       UInt64 channelArgs, Connection listener, AtomicBoolean cancelled, AtomicInteger remaining, String type)
    {
        this.strategy       = strategy;
        this.factory        = factory;
        this.bootstrap        = bootstrap;
        this.address        = address;
        this.channelArgs    = channelArgs;
        this.listener       = listener;
        this.cancelled      = cancelled;
        this.remaining      = remaining;
        this.type = type;
    }


    @Override public final void run() {
        this.strategy.connectChannel(
            this.factory,
            bootstrap,
            this.address,
            this.channelArgs,
            this.listener,
            this.cancelled,
            this.remaining,
            this.type
        );
    }
}
