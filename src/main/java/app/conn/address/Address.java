/*
 * Holds a host string, a port and a creation time, with Gson field names for serialization.
 * Equality and hashing use only ip and port and require the exact same runtime class, so a
 * subclass instance never equals a plain Address.
 */
package app.conn.address;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class Address {

    public static final long DEFAULT_UPDATE_TIME = 0L;

    /**
     * Has an empty ip and port 0, so isValidAddress rejects it.
     */
    public static final Address emptyAddress = new Address("", 0);

    @SerializedName("ip")
    public String ip;

    @SerializedName("port")
    public int port;

    @SerializedName("createTime")
    public final long createTime;

    public Address(String ip, int port) {
        this(ip, port, 0L);
    }

    public Address(String ip, int port, long createTime) {
        this.ip = ip;
        this.port = port;
        this.createTime = createTime;
    }

    public static boolean isValidAddress(Address address) {
        return address != null && !TextUtils.isEmpty(address.ip) && address.port > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Address address = (Address) o;
        return port == address.port && Objects.equals(ip, address.ip);
    }

    @Override
    public int hashCode() {
        String key = getClass().getSimpleName() + ip + ":" + port;
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "" + ip + ":" + port + ":" + createTime;
    }
}
