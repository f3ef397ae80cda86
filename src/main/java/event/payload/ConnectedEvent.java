/*
 * Holds the address and timestamp of a connect event.
 */
package event.payload;

import app.conn.address.Address;

public class ConnectedEvent
{
    public Address address;
    public long    timestamp;
}
