/*
 * Carries the HTTP DNS settings taken from a TimeConfig: host address lists, replacement buffer,
 * switch, IPv6 preference and IPv6 leeway as text. fromTimeConfig overwrites every field, so the
 * initial values apply only to instances made with the plain constructor.
 */
package app.httpdns;

import java.util.ArrayList;

import app.timeconfig.model.TimeConfig;

public class HttpDnsConfig {
    public ArrayList<HostConfig> httpdns_hostnames;
    public int httpdns_buffer;
    public int httpdns_refresh_timeout;
    public boolean httpdns_switch;
    public boolean httpdns_ipv6_first = true;
    public String httpdns_ipv6_leeway = String.valueOf(25L);
    public String httpdns_ipv6_leeway_percent = String.valueOf(0.2);

    static HttpDnsConfig fromTimeConfig(TimeConfig config) {
        HttpDnsConfig httpDnsConfig = new HttpDnsConfig();
        httpDnsConfig.httpdns_buffer = config.httpdns_buffer;
        httpDnsConfig.httpdns_switch = config.httpdns_switch;
        httpDnsConfig.httpdns_refresh_timeout = config.httpdns_refresh_timeout;
        httpDnsConfig.httpdns_ipv6_first = config.httpdns_ipv6_first;
        httpDnsConfig.httpdns_ipv6_leeway = config.httpdns_ipv6_leeway;
        httpDnsConfig.httpdns_ipv6_leeway_percent = config.httpdns_ipv6_leeway_percent;
        // The host list stays null when the source list is null or empty, and null host entries
        // are dropped; DnsCache.update ignores a null or empty list. The ip and ipv6 lists are
        // assigned, not copied, so they are the TimeConfig's own list objects.
        httpDnsConfig.httpdns_hostnames = null;
        ArrayList<TimeConfig.HttpDnsHost> httpdnsHosts = config.httpdns_hostnames;
        if (httpdnsHosts != null && !httpdnsHosts.isEmpty()) {
            httpDnsConfig.httpdns_hostnames = new ArrayList<>();
            for (TimeConfig.HttpDnsHost httpdnsHost : httpdnsHosts) {
                if (httpdnsHost == null) {
                    continue;
                }
                HostConfig hostConfig = new HostConfig();
                hostConfig.hostname = httpdnsHost.hostname;
                hostConfig.ip = httpdnsHost.ip;
                hostConfig.ipv6 = httpdnsHost.ipv6;
                httpDnsConfig.httpdns_hostnames.add(hostConfig);
            }
        }
        return httpDnsConfig;
    }
}
