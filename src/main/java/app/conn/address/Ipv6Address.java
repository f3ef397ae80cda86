/*
 * Address variant that brackets the host in its text form, e.g. "[::1]:443:0", and equals only
 * another Ipv6Address with the same ip and port; hashCode inherits the class-name prefix.
 */
package app.conn.address;

import java.util.Objects;

public class Ipv6Address extends Address {

    public Ipv6Address(String ip, int port, long createTime) {
        super(ip, port, createTime);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || Ipv6Address.class != o.getClass()) {
            return false;
        }
        Ipv6Address address = (Ipv6Address) o;
        return port == address.port && Objects.equals(ip, address.ip);
    }

    @Override
    public String toString() {
        return "[" + ip + "]:" + port + ":" + createTime;
    }
}
