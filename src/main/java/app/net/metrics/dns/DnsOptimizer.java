/*
 * A single yes-or-no check on a host and the address a call connected to.
 */
package app.net.metrics.dns;

/**
 * Tells whether a call's host was connected through an address the HTTP-DNS cache chose.
 */
public interface DnsOptimizer {
    boolean shouldOptimize(String host, String ip);
}
