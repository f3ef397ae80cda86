/*
 * Immutable record of a subscribe that got no reply in time, identified by the request's sequence
 * number and the channel's type and address; toString formats all three.
 */
package app.sdk.comm.core.subscribe.event;

import app.conn.address.Address;

/** A subscribe request got no answer in time. */
public class SubscribeTimeoutEvent {
    public final long sequence;
    public final String type;
    public final Address address;

    public SubscribeTimeoutEvent(long sequence, String type, Address address) {
        this.sequence = sequence;
        this.type = type;
        this.address = address;
    }

    @Override
    public String toString() {
        return "SubscribeTimeoutEvent{sequence=" + sequence + ", type='" + type + "', address=" + address + '}';
    }
}
