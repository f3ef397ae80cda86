/*
 * Immutable record of a cancelled connection attempt: channel type, target address, reason text
 * and time spent connecting. The constructor stamps the cancel time from the clock.
 */
package app.connect.event;

import app.conn.address.Address;

public class ConnectCancel {
    public final String type;
    public final Address address;
    //cost time on connecting
    public final long cost;
    public final String cause;
    public final long cancelTime;

    public ConnectCancel(String type, Address address, String cause, long cost) {
        this.type = type;
        this.address = address;
        this.cost = cost;
        this.cause = cause;
        // Wall-clock millis read when the record is built, not a value passed in.
        this.cancelTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "ConnectCancel( type='" + type + "', address=" + address + ", cause='" + cause + "', cost=" + cost + ", cancelTime=" + cancelTime + " )";
    }
}
