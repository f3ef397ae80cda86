/*
 * Immutable record of a closed channel that gives its id, type, address and cause to
 * ChannelListener.onChannelClosed; toString prints every field for logs.
 */
package app.sdk.comm.core.link.event.state;

import app.conn.address.Address;

/** A channel went inactive. */
public class ChannelClosedEvent {
    public final String id;
    public final String type;
    public final Address address;
    public final String cause;

    public ChannelClosedEvent(String id, String type, Address address, String cause) {
        this.id = id;
        this.type = type;
        this.address = address;
        this.cause = cause;
    }

    @Override
    public String toString() {
        return "ChannelClosedEvent{id='" + id + "', type='" + type + "', address=" + address
                + ", cause='" + cause + "'}";
    }
}
