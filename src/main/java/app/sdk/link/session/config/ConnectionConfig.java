/*
 * Plain mutable holder of long-link settings: timeouts, heartbeat and subscribe intervals, backup
 * endpoints, qos timings, and the address and channel lists.
 */
package app.sdk.link.session.config;

import java.util.List;

import app.conn.address.Address;
import p.a.e.a.config.ChannelConfig;

/**
 * The long-link part of the time config, as ConnConfigRefreshExecutor builds it. Times are in
 * seconds.
 */
public class ConnectionConfig {
    /**
     * These are seconds, so a caller passing them to a millisecond API has to multiply by 1000.
     */
    public int connectTimeout;
    public int handshakeTimeout;
    public int loginTimeout;
    public int heartbeatInterval;
    public int subscribeTimeout;
    public int backupConnectTimeout;
    public int backupReadTimeout;
    public String[] singleBackupUri;
    public int linkSession;
    public long qosCacheTimeout;
    public long qosAckInterval;
    public List<Address> singleIps;
    public List<Address> ipv6Addresses;
    public List<ChannelConfig> channelConfigs;

    /**
     * Prints the main timeouts, linkSession, and the address and channel lists; the backup and qos
     * fields are left out.
     */
    @Override
    public String toString() {
        return "ConnectionConfig{connectTimeout=" + connectTimeout + ", handshakeTimeout=" + handshakeTimeout
                + ", loginTimeout=" + loginTimeout + ", heartbeatInterval=" + heartbeatInterval
                + ", subscribeTimeout=" + subscribeTimeout + ", linkSession=" + linkSession
                + ", singleIps=" + singleIps + ", ipv6Addresses=" + ipv6Addresses
                + ", channelConfigs=" + channelConfigs + '}';
    }
}
