/*
 * Address variant whose text form matches the base ip:port:createTime layout but which equals only
 * another PlainAddress with the same ip and port, never an Address or an Ipv6Address.
 */
package app.conn.address;

import java.util.Objects;

public class PlainAddress extends Address {

    public PlainAddress(String ip, int port, long createTime) {
        super(ip, port, createTime);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || PlainAddress.class != o.getClass()) {
            return false;
        }
        PlainAddress address = (PlainAddress) o;
        return port == address.port && Objects.equals(ip, address.ip);
    }

    @Override
    public String toString() {
        return "" + ip + ":" + port + ":" + createTime;
    }
}
