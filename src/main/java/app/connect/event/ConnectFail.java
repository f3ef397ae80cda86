/*
 * Immutable record of a failed connection attempt: channel type, address, the Throwable behind the
 * failure and time spent connecting. The constructor stamps the failure time from the system
 * clock.
 */
package app.connect.event;

import app.conn.address.Address;

public class ConnectFail {
    public final String type;
    public final Address address;
    public final Throwable cause;
    // cost time on connecting
    public final long cost;
    public final long failedTime;

    public ConnectFail(String type, Address address, Throwable cause, long cost) {
        this.type = type;
        this.address = address;
        this.cause = cause;
        this.cost = cost;
        // Milliseconds read at construction, so it marks when the record was built rather than
        // when the failure happened.
        this.failedTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "ConnectFail( type='" + type + "', address=" + address + ", cause=" + cause + ", cost=" + cost + ", failedTime=" + failedTime + " )";
    }
}
