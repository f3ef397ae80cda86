/*
 * Plain mutable holder for one channel type's score and its IPv4 and IPv6 endpoint lists, with a
 * toString that spells out every field.
 */
package p.a.e.a.config;

import java.util.List;

public class ChannelConfig {

    public String type;

    /**
     * Defaults to 100 when nothing assigns it; getChannelConfig in the refresh executor overwrites
     * it with the quic score.
     */
    public int score = 100;

    public List<Address> ipv4;

    public List<Address> ipv6;

    public ChannelConfig() {
    }

    @Override
    public String toString() {
        return "ChannelConfig{" +
                "type='" + type + '\'' +
                ", score=" + score +
                ", ipv4=" + ipv4 +
                ", ipv6=" + ipv6 +
                '}';
    }

    public static class Address {

        public String ip;
        public String port;

        @Override
        public String toString() {
            return "Address{" +
                    "ip='" + ip + '\'' +
                    ", port='" + port + '\'' +
                    '}';
        }
    }
}
