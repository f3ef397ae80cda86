package tech.fenmeria.comm.conn.channel.factory;

import app.atom.conn.client.channel.Channel;
import app.conn.address.Address;
import app.atom.conn.client.core.config.channel.ChannelOptions;

/**
 * The setters return a factory, so configuration calls can be chained.
 */
public interface AHChannelFactory<T> {

    String getType();

    Channel<T> create(Address address);

    AHChannelFactory<T> setPriority(int priority);

    AHChannelFactory<T> setTimeout(long timeout);

    AHChannelFactory<T> setOptions(ChannelOptions options);

    AHChannelFactory<T> setRetryInterval(long interval);
}
