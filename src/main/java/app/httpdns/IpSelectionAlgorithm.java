/*
 * Orders a host's cached IPv4 and IPv6 addresses into the list the resolver returns, using their
 * ping times. The leeway values come from remote configuration via DnsConfigHelper and decide how
 * much slower IPv6 may be and still go first.
 */
package app.httpdns;

import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import app.log.Logger;

class IpSelectionAlgorithm {

    private static long ipv6LeewayMs = 25;
    private static double ipv6LeewayPercent = 0.2;

    //暴露给后台配置  默认 25 ms
    static void setIpv6Leeway(long leewayMs) {
        if (ipv6LeewayMs != leewayMs) {
            ipv6LeewayMs = leewayMs;
            Logger.info(IpSelectionAlgorithm.class.getSimpleName(), String.format("setIpv6AcceptableLeeway = %s ms",leewayMs));
        }
    }

    //暴露给后台配置  默认 20%
    static void setIpv6LeewayPercent(double leewayPercent) {
        if (ipv6LeewayPercent != leewayPercent) {
            ipv6LeewayPercent = leewayPercent;
            Logger.info(IpSelectionAlgorithm.class.getSimpleName(), String.format("setIpv6AcceptableLeewayPercent = %s",leewayPercent));
        }

    }

    /**
     * With no entry the list is empty, and with one entry it holds that address alone. With both,
     * IPv6-first mode puts IPv6 ahead unless it is outside the leeway; otherwise the strictly
     * faster one goes first, and a tie puts IPv4 first.
     */
    static List<InetAddress> selectIps(CachedIp ipv4, CachedIp ipv6, boolean ipv6First) {
        List<InetAddress> addresses = new ArrayList<>();
        if (ipv4 == null && ipv6 == null) {
            return addresses;
        } else if (ipv4 == null) {
            addAddress(ipv6.ip, addresses);
            return addresses;
        } else if (ipv6 == null) {
            addAddress(ipv4.ip, addresses);
            return addresses;
        } else {
            if (ipv6First) {
                //ipv6优先
                if (isWithinLeeway(ipv6.rtt, ipv4.rtt)) {
                    //ipv6可接受 --> ipv6优先，ipv4 ===> ipv6 -> ipv4
                    addAddress(ipv6.ip, addresses);
                    addAddress(ipv4.ip, addresses);
                } else {
                    //ipv6不可接受 --> ipv4优先，ipv6 ===>  ipv4 -> ipv6
                    addAddress(ipv4.ip, addresses);
                    addAddress(ipv6.ip, addresses);
                }
            } else {
                if (isFaster(ipv6.rtt, ipv4.rtt)) {
                    addAddress(ipv6.ip, addresses);
                    addAddress(ipv4.ip, addresses);
                } else {
                    addAddress(ipv4.ip, addresses);
                    addAddress(ipv6.ip, addresses);
                }
            }
            return addresses;
        }
    }

    /**
     * The cached strings are literal addresses; one that cannot be converted is logged and left
     * out, so the result can be shorter than the number of cached entries.
     */
    private static void addAddress(String ipString, List<InetAddress> addresses) {
        if(TextUtils.isEmpty(ipString)) {
            return;
        }
        try {
            InetAddress address = InetAddress.getByName(ipString);
            if (address != null) {
                addresses.add(address);
            }
        } catch (UnknownHostException e) {
            Logger.error(IpSelectionAlgorithm.class.getSimpleName(), ipString + " convert to InetAddress UnknownHostException");
        } catch (SecurityException e) {
            Logger.error(IpSelectionAlgorithm.class.getSimpleName(), ipString + " convert to InetAddress SecurityException");
        }
    }


    /**
     * IPv6 is accepted when it is within the absolute or the relative allowance. With the defaults
     * of 25 ms and 0.2: IPv4 100 and IPv6 125 passes the first test; IPv4 200 and IPv6 235 fails
     * 225 but passes 240; IPv4 100 and IPv6 130 fails both, so IPv4 goes first.
     */
    private static boolean isWithinLeeway(long ipv6Rtt, long ipv4Rtt) {
        if (ipv6Rtt <= ipv6LeewayMs + ipv4Rtt) {
            return true;
        }
        return ipv6Rtt <= ipv4Rtt * (1 + ipv6LeewayPercent);
    }

    private static boolean isFaster(long rtt, long otherRtt) {
        return rtt < otherRtt;
    }
}
