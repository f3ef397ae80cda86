package sdk.core.comm.setup.handler;

import java.util.ArrayList;
import java.util.List;

import app.conn.AppContext;
import app.conn.address.Address;
import app.conn.address.Ipv6Address;
import app.conn.address.PlainAddress;
import app.conn.strategy.ScoreStore;
import app.conn.util.ConnLog;
import app.connection.config.ConnConfig;
import app.connection2.IpAddressManager;
import app.connection2.QosTimeoutConfig;
import app.connection2.SessionConfig;
import app.link.quality.event.PrimeRefreshFailEvent;
import app.sdk.link.refresh.config.event.ConfigEvent;
import app.sdk.link.session.config.ConnectionConfig;
import app.tracker.IkTracker;
import comm.facade.ConnectionManager;
import p.a.e.a.config.ChannelConfig;
import p.a.e.c.d.state.ConnStateListener;

import tech.fenmeria.comm.conn.core.uint.UInt32;

/**
 * Applies the time config that ConnConfigRefreshExecutor publishes on the connection: addresses
 * per channel type, timeouts, the link session and the QoS settings. A failed refresh is tracked
 * as PrimeRefreshFailEvent.
 */
public class ConfigHandler implements ConnStateListener {
    private static final String TAG = "ConfigHandler";

    private final ConnectionManager manager;

    public ConfigHandler(ConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void onDispatch(Object event) {
        if (event instanceof ConnectionConfig) {
            apply((ConnectionConfig) event);
        } else if (event instanceof ConfigEvent) {
            ConfigEvent configEvent = (ConfigEvent) event;
            PrimeRefreshFailEvent failEvent = new PrimeRefreshFailEvent();
            failEvent.status_code = configEvent.statusCode;
            failEvent.error_code = configEvent.dmError;
            failEvent.failed_cause = configEvent.errorMsg;
            failEvent.failed_code = configEvent.errorCode;
            IkTracker.getInstance().trackObject(failEvent);
        }
    }

    public void apply(ConnectionConfig config) {
        ConnLog.info(TAG, "apply " + config);
        List<Address> tcp = new ArrayList<>();
        if (config.ipv6Addresses != null) {
            tcp.addAll(config.ipv6Addresses);
        }
        if (config.singleIps != null) {
            tcp.addAll(config.singleIps);
        }
        if (!tcp.isEmpty()) {
            IpAddressManager.updateIpList("tcp", tcp);
        }
        if (config.channelConfigs != null) {
            for (ChannelConfig channelConfig : config.channelConfigs) {
                applyChannel(channelConfig);
            }
        }

        ConnConfig connConfig = AppContext.getConfig();
        connConfig.setHandshakeTimeout(config.handshakeTimeout * 1000L);
        connConfig.setLoginTimeout(config.loginTimeout * 1000L);
        if (config.heartbeatInterval > 0) {
            connConfig.heartbeatInterval = config.heartbeatInterval;
        }
        if (config.connectTimeout > 0) {
            connConfig.priority = config.connectTimeout * 1000;
        }
        if (config.subscribeTimeout > 0) {
            connConfig.subscribeTimeout = config.subscribeTimeout * 1000L;
        }
        if (config.linkSession != 0) {
            SessionConfig.setSessionId(config.linkSession);
            AppContext.getInstance().appId = UInt32.of(config.linkSession & 0xffffffffL);
        }
        QosTimeoutConfig.setCacheTimeout(config.qosCacheTimeout);
        QosTimeoutConfig.setAckInterval(config.qosAckInterval);
    }

    private void applyChannel(ChannelConfig channelConfig) {
        if (channelConfig == null || channelConfig.type == null) {
            return;
        }
        ScoreStore.getInstance().putScore(channelConfig.type, channelConfig.score);
        long now = System.currentTimeMillis();
        List<Address> addresses = new ArrayList<>();
        try {
            if (channelConfig.ipv6 != null) {
                for (ChannelConfig.Address a : channelConfig.ipv6) {
                    addresses.add(new Ipv6Address(a.ip, Integer.parseInt(a.port), now));
                }
            }
            if (channelConfig.ipv4 != null) {
                for (ChannelConfig.Address a : channelConfig.ipv4) {
                    addresses.add(new PlainAddress(a.ip, Integer.parseInt(a.port), now));
                }
            }
        } catch (NumberFormatException e) {
            ConnLog.error(TAG, "wrong address in " + channelConfig, e);
        }
        if (!addresses.isEmpty()) {
            IpAddressManager.updateIpList(channelConfig.type, addresses);
        }
    }
}
