/*
 * Immutable pairing of a cached address with its measured ping time in milliseconds.
 */
package app.httpdns;

class CachedIp {

    public final String ip;
    public final long rtt;

    CachedIp(String ip, long rtt) {
        this.ip = ip;
        this.rtt = rtt;
    }

}
