/*
 * Keeps, per hostname, the fastest reachable IPv4 and IPv6 address found by pinging the addresses
 * a configuration lists. update starts a background thread that pings every host in turn through
 * pingAll and selectFastestIp, writing the two concurrent maps. HttpDnsResolver reads the maps
 * through getIpCache and getIpv6Cache, and DnsStrategyHelper drops an address through containsIp
 * and removeIp after a failed call. A listener, if set, hears each ping and the end of the pass.
 */
package app.httpdns;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.log.Logger;

/**
 * 域名解析缓存
 */
public class DnsCache {

    private static final DnsCache INSTANCE = new DnsCache();
    /**
     * Hysteresis in milliseconds: a cached address is replaced only when the new best is faster by
     * more than this. It defaults to 2 and is changed only by a positive configured value.
     */
    private volatile int buffer = 2;
    private final Map<String, CachedIp> ipCache;
    private final Map<String, CachedIp> ipv6Cache;
    private DnsListener listener;

    private DnsCache() {
        this.ipCache = new ConcurrentHashMap<>();
        this.ipv6Cache = new ConcurrentHashMap<>();
    }

    public static DnsCache getInstance() {
        return INSTANCE;
    }

    /**
     * 更新缓存，通过ping确定域名的最优ip
     */
    public void update(HttpDnsConfig dnsConfig) {
        if (dnsConfig.httpdns_hostnames != null && dnsConfig.httpdns_hostnames.size() > 0) {
            if(dnsConfig.httpdns_buffer > 0) {
                buffer = dnsConfig.httpdns_buffer;
            }
            // Pinging blocks on external processes, so each update runs on a fresh thread; two
            // quick updates can therefore ping the same hosts at the same time.
            new Thread(()-> pingAll(dnsConfig.httpdns_hostnames)).start();
        }
    }

    private void pingAll(ArrayList<HostConfig> httpdns_hostnames) {
        if (httpdns_hostnames == null) {
            return;
        }
        for (HostConfig host : httpdns_hostnames) {
            if (!isValid(host)) {
                continue;
            }
            cacheIpv4(host);
            cacheIpv6(host);
        }
        if (listener != null) {
            listener.onComplete();
        }
    }

    private void cacheIpv6(HostConfig host) {
        if (host.ipv6 != null && !host.ipv6.isEmpty()) {
            selectFastestIp(host.hostname, host.ipv6, ipv6Cache);
        }
    }

    private void cacheIpv4(HostConfig host) {
        if (host.ip != null && !host.ip.isEmpty()) {
            selectFastestIp(host.hostname, host.ip, ipCache);
        }
    }

    Map<String, CachedIp> getIpv6Cache() {
        return ipv6Cache;
    }

    /**
     * Pings each address in ipList and picks the lowest ping strictly between 0 and 300 ms, with
     * ties keeping the earlier address. It replaces the cached entry when the cached address was
     * not pinged or failed, or is slower than the best by more than buffer. Example with buffer 2:
     * cached 50 ms and best 47 ms gives 3 > 2, so it is replaced; cached 48 ms keeps the old
     * entry.
     */
    private void selectFastestIp(String host, List<String> ipList, Map<String, CachedIp> ipCache) {
        CachedIp cachedIp = ipCache.get(host);
        String cachedIpString = cachedIp != null? cachedIp.ip: null;
        int cachedIpRtt = -1;

        int size = ipList.size();
        String fastestRttIp = null;
        int fastestRtt = Integer.MAX_VALUE;
        for (int i = 0; i < size; i++) {
            String ip = ipList.get(i);
            if(TextUtils.isEmpty(ip)) {
                continue;
            }
            //ping
            int rtt = Pinger.ping(ip);
            if (listener != null) {
                listener.onPing(host, ip, rtt);
            }
            Logger.debug("", String.format(Locale.US, "ping host=%s, ip=%s, rtt=%s", host, ip, String.valueOf(rtt)));
            if(rtt > 0 && rtt < 300 && rtt < fastestRtt){
                fastestRtt = rtt;
                fastestRttIp = ip;
            }
            // When the cached address fails its ping (-1), it is removed right away, but only if
            // the map still holds that same address, since removeIp on another thread may have
            // changed the entry meanwhile.
            if (TextUtils.equals(ip, cachedIpString)) {
                cachedIpRtt = rtt;
                if (cachedIpRtt == -1) {
                    CachedIp currentCachedIp = ipCache.get(host);
                    if (currentCachedIp != null && currentCachedIp.ip.equals(cachedIpString)) {
                        ipCache.remove(host);
                        Logger.info("Dns", String.format(Locale.US, "remove unusable ip=%s from host=%s", cachedIpString, host));
                    }
                }
            }
        }
        // An entry is written only when some address answered within range; if none did, a cached
        // address that was not in the list stays as it was.
        if (!TextUtils.isEmpty(fastestRttIp) && (cachedIpRtt == -1 || cachedIpRtt - fastestRtt > buffer)) {
            ipCache.put(host, new CachedIp(fastestRttIp, fastestRtt));
            Logger.info("Dns", String.format(Locale.US, "", host, String.valueOf(cachedIpRtt), fastestRttIp));
        }
    }

    void removeIp(String host, String ip) {
        if(TextUtils.isEmpty(host) || TextUtils.isEmpty(ip)) {
            return;
        }
        CachedIp cachedIp = ipCache.get(host);
        if(cachedIp != null && ip.equals(cachedIp.ip)){
            ipCache.remove(host);
        }
        CachedIp cachedIpv6 = ipv6Cache.get(host);
        if(cachedIpv6 != null && ip.equals(cachedIpv6.ip)){
            ipv6Cache.remove(host);
        }
    }

    /**
     * A host needs a non-empty name and a non-empty IPv4 list; a host with only IPv6 addresses is
     * skipped, so its IPv6 list is never pinged.
     */
    private boolean isValid(HostConfig host) {
        if (host == null || TextUtils.isEmpty(host.hostname)) {
            return false;
        }
        return host.ip != null && host.ip.size() > 0;
    }

    Map<String, CachedIp> getIpCache() {
        return ipCache;
    }

    public void setListener(DnsListener listener) {
        this.listener = listener;
    }

    public boolean containsIp(String hostname, String ip) {
        if (TextUtils.isEmpty(hostname) || TextUtils.isEmpty(ip)) {
            return false;
        }
        CachedIp cachedIp = ipCache.get(hostname);
        if (cachedIp != null && ip.equals(cachedIp.ip)) {
            return true;
        }
        cachedIp = ipv6Cache.get(hostname);
        return cachedIp != null && ip.equals(cachedIp.ip);
    }
}
