/*
 * Immutable record of a successful connection: channel type, address and time spent connecting.
 * The constructor stamps successTime from the system clock.
 */
package app.connect.event;

import app.conn.address.Address;

public class ConnectSuccess {
    public final String type;
    public final Address address;

    //cost time on connecting
    public final long cost;
    public final long successTime;

    public ConnectSuccess(String type, Address address, long cost) {
        this.type = type;
        this.address = address;
        this.cost = cost;
        // Taken at construction, not passed in by the caller.
        this.successTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "ConnectSuccess( type='" + type + "', address=" + address + ", cost=" + cost + ", successTime=" + successTime + " )";
    }
}
