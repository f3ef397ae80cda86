/*
 * Receives DnsCache progress: each ping result, -1 on failure, then the end of the pass.
 */
package app.httpdns;

public interface DnsListener {
    void onComplete();
    void onPing(String host, String ip, int time);
}
