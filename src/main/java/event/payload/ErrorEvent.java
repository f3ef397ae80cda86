/*
 * Holds the address, timestamp, cause and message of an error event.
 */
package event.payload;

import app.conn.address.Address;

public class ErrorEvent
{
    public Address address;
    public long    timestamp;
    public Throwable cause;
    public String    message;

}
