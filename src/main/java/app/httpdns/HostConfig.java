/*
 * One host's name with its IPv4 and IPv6 address lists to ping.
 */
package app.httpdns;

import java.util.ArrayList;

public class HostConfig {
    public String hostname;
    public ArrayList<String> ip;
    public ArrayList<String> ipv6;
}
