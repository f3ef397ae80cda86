/*
 * Immutable value holding a timeout's code, cost, type label and the Address it concerns; toString
 * renders all four fields.
 */
package app.retry;

import app.conn.address.Address;

public class TimeoutEvent {
    public final int code;
    public final long cost;
    public final String type;
    public final Address address;

    public TimeoutEvent(int code, long cost, String type, Address address) {
        this.code = code;
        this.cost = cost;
        this.type = type;
        this.address = address;
    }

    @Override
    public String toString() {
        return "TimeoutEvent{" +
                "code=" + code +
                ", cost=" + cost +
                ", type='" + type + '\'' +
                ", address=" + address +
                '}';
    }
}
