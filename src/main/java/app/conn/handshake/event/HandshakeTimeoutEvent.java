/*
 * Posted when no handshake reply arrives in time. The code passed up is always 0, and cost is the
 * timer's configured delay, not a measured time.
 */
package app.conn.handshake.event;

import app.conn.address.Address;
import app.retry.TimeoutEvent;

public class HandshakeTimeoutEvent extends TimeoutEvent {

    public HandshakeTimeoutEvent(long cost, String type, Address address) {
        super(0, cost, type, address);
    }

    @Override
    public String toString() {
        return "HandshakeTimeoutEvent{" +
                "code=" + code +
                ", cost=" + cost +
                ", type='" + type + '\'' +
                ", address=" + address +
                '}';
    }
}
