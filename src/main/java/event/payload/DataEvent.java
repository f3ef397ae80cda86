/*
 * Holds the address, timestamp and string payload of a data event.
 */
package event.payload;

import app.conn.address.Address;

public class DataEvent
{
    public Address address;
    public long    timestamp;
    public String  payload;
}
