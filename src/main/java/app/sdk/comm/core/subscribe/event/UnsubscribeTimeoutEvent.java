/*
 * Immutable record of an unsubscribe that got no reply in time, identified by the request's
 * sequence number and the channel's type and address; toString formats all three for logs.
 */
package app.sdk.comm.core.subscribe.event;

import app.conn.address.Address;

/** A unsubscribe request got no answer in time. */
public class UnsubscribeTimeoutEvent {
    public final long sequence;
    public final String type;
    public final Address address;

    public UnsubscribeTimeoutEvent(long sequence, String type, Address address) {
        this.sequence = sequence;
        this.type = type;
        this.address = address;
    }

    @Override
    public String toString() {
        return "UnsubscribeTimeoutEvent{sequence=" + sequence + ", type='" + type + "', address=" + address + '}';
    }
}
