/*
 * Contract for factories that build AHChannel instances for an Address. Its fluent setters for
 * priority, timeout, frame decoding options and retry interval return the factory for chaining.
 */
package tech.fenmeria.comm.conn.channel.factory;

import app.transport.AHChannel;
import app.conn.address.Address;
import sdk.comm.conn.base.common.codec.frame.LengthDecoder;

public interface AHChannelFactory<T> {

    String getType();

    AHChannel<T> create(Address address);

    AHChannelFactory<T> setPriority(int priority);

    AHChannelFactory<T> setTimeout(long timeout);

    AHChannelFactory<T> setOptions(LengthDecoder options);

    AHChannelFactory<T> setRetryInterval(long interval);
}
