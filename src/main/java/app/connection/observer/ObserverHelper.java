/*
 * Offers a static entry point beside each connect, address and login-end callback of
 * ConnectObserver, taking the observer plus that callback's arguments; the class holds no state,
 * so the calls need no order.
 */
package app.connection.observer;

import app.conn.address.Address;
import app.connect.event.ConnectCancel;
import app.connect.event.ConnectFail;
import app.connect.event.ConnectSuccess;

/**
 * One static helper per ConnectObserver callback, taking the observer and its payload; each does
 * nothing (the pattern of event.EventHelper).
 */
public final class ObserverHelper {
    /**
     * Private so the class is never instantiated.
     */
    private ObserverHelper() {
    }

    public static void dispatchConnectFail(ConnectObserver observer, ConnectFail payload) {
    }

    public static void dispatchConnectSuccess(ConnectObserver observer, ConnectSuccess payload) {
    }

    public static void dispatchConnectCancel(ConnectObserver observer, ConnectCancel payload) {
    }

    public static void dispatchAddress(ConnectObserver observer, Address payload) {
    }

    public static void dispatchLoginEnd(ConnectObserver observer, long uid, Address address) {
    }
}
