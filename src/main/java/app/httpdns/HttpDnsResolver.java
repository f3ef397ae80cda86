/*
 * Resolves hostnames for OkHttp from the ping-ranked cache, falling back to system DNS. When HTTP
 * DNS is switched off or disabled, the system answer is returned as it is. Otherwise
 * IpSelectionAlgorithm orders the cached IPv4 and IPv6 entries, and the system lookup runs only if
 * that yields nothing, with IPv6 addresses moved ahead when IPv6 is preferred.
 */
package app.httpdns;

import android.text.TextUtils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Dns;

import app.log.Logger;

public class HttpDnsResolver implements Dns {

    /**
     * Set from the remote configuration through setIpv6First; decides the order of both cached and
     * system results.
     */
    private static boolean ipv6First = true;

    @Override
    public List<InetAddress> lookup(final String hostname) throws UnknownHostException {
        if (TextUtils.isEmpty(hostname)) {
            return Dns.SYSTEM.lookup(hostname);
        }
        DnsConfigHelper configHelper = DnsConfigHelper.getInstance();
        DnsCache dnsCache = DnsCache.getInstance();
        if(!configHelper.isHttpdnsSwitch() || !configHelper.isEnabled()) {
            return Dns.SYSTEM.lookup(hostname);
        } else {
        Map<String, CachedIp> cachedIpv4s = dnsCache.getIpCache();
        Map<String, CachedIp> cachedIpv6s = dnsCache.getIpv6Cache();
            List<InetAddress> httpDnsAddressList = IpSelectionAlgorithm.selectIps(cachedIpv4s.get(hostname), cachedIpv6s.get(hostname), ipv6First);
            if (!httpDnsAddressList.isEmpty()) {
                Logger.verbose("", hostname + "" + httpDnsAddressList);
                return httpDnsAddressList;
            }
            //系统dns
            List<InetAddress> systemDnsAddressList = Dns.SYSTEM.lookup(hostname);
            // The system list is copied into a new ArrayList so that the sort below never touches
            // the list the system lookup returned.
            List<InetAddress> resultList = null;
            if(systemDnsAddressList != null && !systemDnsAddressList.isEmpty()){
                resultList = new ArrayList<>(systemDnsAddressList);
            }else{
                resultList = new ArrayList<>();
            }
            //ipv6优先时，需要重新将系统dns排序
            if (ipv6First && !resultList.isEmpty()) {
                // Boolean.compare(addr2Ipv6, addr1Ipv6) is negative when only addr1 is IPv6, so
                // IPv6 sorts first; Collections.sort is stable, so each family keeps its system
                // order. Example: [v4a, v6a, v4b] becomes [v6a, v4a, v4b].
                Collections.sort(resultList, (addr1, addr2) -> {
                    boolean addr1Ipv6 = addr1 instanceof Inet6Address;
                    boolean addr2Ipv6 = addr2 instanceof Inet6Address;
                    //注意这里的compare
                    return Boolean.compare(addr2Ipv6, addr1Ipv6);
                });
            }
            if (!resultList.isEmpty()) {
                Logger.verbose("", hostname + "" + resultList);
            } else {
                Logger.error("", String.format("Can't found any ip of host[%s] from system dns!!", hostname));
            }
            // An empty list is returned, not an exception, when the system lookup yields no
            // address.
            return resultList;
        }
    }

    static void setIpv6First(boolean ipv6First) {
        if (HttpDnsResolver.ipv6First != ipv6First) {
            HttpDnsResolver.ipv6First = ipv6First;
            Logger.info("", String.format("%s",ipv6First));
        }
    }
}
