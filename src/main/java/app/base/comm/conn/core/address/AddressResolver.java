/*
 * A contract for supplying up to a given number of candidate addresses for a channel type.
 */
package app.base.comm.conn.core.address;

import java.util.List;

import app.conn.address.Address;

public interface AddressResolver {
    /** Up to max addresses of the channel type. */
    List<Address> resolve(String type, int max);
}
