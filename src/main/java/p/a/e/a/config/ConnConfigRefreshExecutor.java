/*
 * Turns time configs fetched through TimeConfigManager into ConnectionConfig objects and publishes
 * them, or error ConfigEvents, to a stored ConnectionManager. start stores that manager,
 * initialises the fetch manager if needed and registers one shared FetchListener for pushed
 * updates; stop unregisters it. refreshConfig asks for a one-off fetch and also reports the
 * outcome to a caller's ConfigListener. Both paths reject a config that has neither IPv4 nor IPv6
 * addresses, and otherwise build the connection config through buildConfig and its fill helpers.
 */
package p.a.e.a.config;

import android.app.Application;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import comm.facade.ConnectionManager;
import app.conn.address.Ipv6Address;
import app.conn.address.PlainAddress;
import app.conn.util.ConnLog;
import app.channel.ChannelFactoryLoader;
import app.sdk.link.refresh.config.event.ConfigEvent;
import app.link.quality.limit.FrequencyLimiter;
import app.sdk.link.session.config.ConnectionConfig;
import app.connection2.IpAddressManager;
import app.log.Logger;
import p.a.serviceinfo.ConfigStore;
import app.timeconfig.TimeConfigManager;
import app.timeconfig.fetch.FetchCallback;
import app.timeconfig.fetch.FetchListener;
import app.timeconfig.model.TimeConfig;

public class ConnConfigRefreshExecutor {

    /**
     * Created eagerly at class load; the private constructor makes this the only instance.
     */
    private final static ConnConfigRefreshExecutor instance = new ConnConfigRefreshExecutor();
    /**
     * One fixed callback object, so stop can remove exactly the reference that start added.
     */
    private final FetchListener networkCallback = createNetworkCallback();

    private ConnConfigRefreshExecutor() {
    }

    /**
     * Handles pushed fetch results; it reads the listener field at callback time, so it publishes
     * to whatever manager the latest start stored.
     */
    private FetchListener createNetworkCallback() {
        return new FetchListener() {
            @Override
            public void onSuccess(TimeConfig timeConfig) {
                TimeConfig remoteConfig = timeConfig;
                if (remoteConfig != null) {
                    // The merge interval is applied before validation, so it takes effect even
                    // when the config is then rejected.
                    FrequencyLimiter.setIntervalSeconds(remoteConfig.maidian_merge_interval);
                }
                // && binds tighter than ||, so this rejects only a null config or one where both
                // single_ips and link_ipv6s are null or empty; e.g. empty single_ips with one IPv6
                // entry passes.
                if (remoteConfig == null || (remoteConfig.single_ips == null || remoteConfig.single_ips.isEmpty())
                    && (remoteConfig.link_ipv6s == null || remoteConfig.link_ipv6s.isEmpty())) {
                    // A missing config or a dm_error of 0 gives 1003 and a non-zero dm_error gives
                    // -1, while dmError itself becomes -1 only when the config is null.
                    int errorCode = remoteConfig == null || remoteConfig.dm_error == 0 ? 1003 : -1;
                    int dmError = remoteConfig == null ? -1 : remoteConfig.dm_error;
                    String remoteError = remoteConfig == null ? "parse failed" : remoteConfig.error_msg;
                    String errorMsg = String.format("dm_error=%s, error_msg=%s ", dmError, remoteError);
                    // Status 200 separates this case from fetch failures, which reportError sends
                    // with status -1.
                    reportResult(errorCode, 200, dmError, errorMsg);
                    return;
                }
                ConnectionConfig config = buildConfig(remoteConfig);
                // Reads the field once so the null check and the publish use the same manager.
                ConnectionManager listener = ConnConfigRefreshExecutor.this.listener;
                if (listener != null) {
                    listener.publish(config);
                }
            }

            @Override
            public void onFailure(int errorCode, String msg, Throwable e) {
                String format = String.format("IKBaseNetwork errorCode=%s, msg=%s, e=%s",
                    errorCode, msg, e);
                // A fetch failure only produces a ConfigEvent, and only under reportResult's
                // conditions; no config is published.
                reportError(errorCode, format);
            }
        };
    }

    /**
     * Set by start and read by both callbacks and reportResult; stop does not clear it.
     */
    private ConnectionManager listener;

    public static ConnConfigRefreshExecutor getInstance() {
        return instance;
    }

    // Results are only reported to the listener when this returns true.
    private boolean isDebug() {
        return IpAddressManager.isCacheEmpty();
    }

    /**
     * Replaces ipv6Addresses with a new list even when link_ipv6s is null, so the result is empty
     * rather than null.
     */
    private void fillIpv6Addresses(TimeConfig remoteConfig, long ts, ConnectionConfig timeConfig) {
        timeConfig.ipv6Addresses = new ArrayList<>();
        if (remoteConfig.link_ipv6s != null) {
            for (TimeConfig.Ipv6Entry entry : remoteConfig.link_ipv6s) {
                if (entry == null) {
                    continue;
                }
                try {
                    String ipv6 = entry.ipv6;
                    // The port is parsed before the address is checked, so a null or non-numeric
                    // port is logged and the entry dropped even when ipv6 is empty.
                    int port = Integer.parseInt(entry.port);
                    if (!TextUtils.isEmpty(ipv6)) {
                        timeConfig.ipv6Addresses.add(new Ipv6Address(ipv6, port, ts));
                    }
                } catch (NumberFormatException e) {
                    Logger.error("ConnConfigRefreshExecutor", "find wrong conn address: " + entry);
                }
            }
        }
    }

    /**
     * Stores the manager before registering the callback, so a result delivered right after
     * addListener finds it. The URL argument is used only when TimeConfigManager is not yet
     * initialised, and an empty one falls back to the URL stored under CONNECT_CONFIG_REFRESH.
     */
    public void start(Application context, ConnectionManager listener, String releaseUrl) {
        this.listener = listener;
        if (!TimeConfigManager.getInstance().isInitialized()) {
            releaseUrl = !TextUtils.isEmpty(releaseUrl) ? releaseUrl : ConfigStore.getInstance()
                .getUrl("CONNECT_CONFIG_REFRESH");
            TimeConfigManager.getInstance().init(context, releaseUrl);
        }
        TimeConfigManager.getInstance().setEnabled("ConnConfigRefreshExecutor", true);
        TimeConfigManager.getInstance().addListener(networkCallback);
        Logger.info("ConnConfigRefreshExecutor", "startRefreshConfig");
    }

    /**
     * Disables fetching under this class's tag and unregisters the shared callback; the stored
     * manager stays, so refreshConfig still publishes to it.
     */
    public void stop() {
        TimeConfigManager.getInstance().setEnabled("ConnConfigRefreshExecutor", false);
        TimeConfigManager.getInstance().removeListener(networkCallback);
        Logger.info("ConnConfigRefreshExecutor", "stopRefreshConfig");
    }

    /**
     * Requests one fetch; on success the built config goes first to the stored manager and then to
     * the given listener, either of which may be null.
     */
    public void refreshConfig(ConfigListener listener) {
        TimeConfigManager.getInstance().fetch(new FetchCallback() {
            @Override
            public void onSuccess(TimeConfig timeConfig) {
                TimeConfig remoteConfig = timeConfig;
                if (remoteConfig != null) {
                    FrequencyLimiter.setIntervalSeconds(remoteConfig.maidian_merge_interval);
                }
                if (remoteConfig == null || (remoteConfig.single_ips == null || remoteConfig.single_ips.isEmpty())
                    && (remoteConfig.link_ipv6s == null || remoteConfig.link_ipv6s.isEmpty())) {
                    int errorCode = remoteConfig == null || remoteConfig.dm_error == 0 ? 1003 : -1;
                    int dmError = remoteConfig == null ? -1 : remoteConfig.dm_error;
                    String remoteError = remoteConfig == null ? "parse failed" : remoteConfig.error_msg;
                    String errorMsg = String.format("dm_error=%s, error_msg=%s ", dmError, remoteError);
                    reportResult(errorCode, 200, dmError, errorMsg);
                    if (listener != null) {
                        // Listener codes differ from the event code: a non-zero dm_error gives
                        // 1002 here but -1 in the event, and every other rejection gives 1003.
                        if (remoteConfig != null && remoteConfig.dm_error != 0) {
                            listener.onError(1002, String.format("dm_error=%s, error_msg=%s", dmError, remoteError));
                        } else {
                            listener.onError(1003, String.format("single_ips=null or empty,  error_msg=%s", remoteError));
                        }
                    }
                    return;
                }
                ConnectionConfig config = buildConfig(remoteConfig);
                ConnectionManager manager = ConnConfigRefreshExecutor.this.listener;
                if (manager != null) {
                    manager.publish(config);
                }
                if (listener != null) {
                    listener.onSuccess(config);
                }
            }

            @Override
            public void onFailure(int ikError, String msg, Throwable e) {
                msg = String.format("IKBaseNetwork errorCode=%s, msg=%s, e=%s",  ikError, msg, e);
                reportError(ikError, msg);
                if (listener != null) {
                    // 1001, 1002 and 1003 pass through unchanged, and any other fetch error code
                    // reaches the listener as 1001; e.g. 500 becomes 1001 while the event keeps
                    // 500.
                    if (ikError == 1001) {
                        listener.onError(1001, msg);
                    } else if (ikError == 1002) {
                        listener.onError(1002, msg);
                    } else if (ikError == 1003) {
                        listener.onError(1003, msg);
                    } else {
                        listener.onError(1001, msg);
                    }
                }
            }
        });
    }

    /**
     * Builds a ConfigEvent from the four values and publishes it to the manager; with no manager
     * stored, the result is dropped.
     */
    private void reportResult(int errorCode, int statusCode, int dmError, String errorMsg) {
        if (isDebug()) {
            ConnectionManager optRemoteConfigListener = listener;
            if (optRemoteConfigListener != null) {
                ConfigEvent event = new ConfigEvent();
                event.errorCode = errorCode;
                event.errorMsg = errorMsg;
                event.statusCode = statusCode;
                event.dmError = dmError;
                optRemoteConfigListener.publish(event);
            }
        }
    }

    /**
     * Used for fetch failures, which carry no TimeConfig, so the status and dmError are both sent
     * as -1.
     */
    private void reportError(int errorCode, String errorMsg) {
        reportResult(errorCode, -1, -1, errorMsg);
    }

    /**
     * Copies the timeout, session and QoS fields straight across, then fills the address and
     * channel lists; all addresses from one build share the timestamp taken at its start.
     */
    private ConnectionConfig buildConfig(TimeConfig remoteConfig) {
        long currentTimeMillis = System.currentTimeMillis();
        ConnectionConfig timeConfig = new ConnectionConfig();
        timeConfig.connectTimeout = remoteConfig.connect_timeout;
        timeConfig.handshakeTimeout = remoteConfig.handshake_timeout;
        timeConfig.loginTimeout = remoteConfig.login_timeout;
        timeConfig.heartbeatInterval = remoteConfig.heartbeat_interval;
        timeConfig.subscribeTimeout = remoteConfig.subscribe_timeout;
        timeConfig.backupConnectTimeout = remoteConfig.backup_connect_timeout;
        timeConfig.backupReadTimeout = remoteConfig.backup_read_timeout;
        timeConfig.singleBackupUri = remoteConfig.single_backup_uri;
        timeConfig.linkSession = remoteConfig.link_session;
        timeConfig.qosCacheTimeout = remoteConfig.qos_cache_timeout;
        timeConfig.qosAckInterval = remoteConfig.qos_ack_interval;
        // Callers only get here after checking that at least one address list is non-empty, but
        // every entry may still be dropped as malformed, leaving both lists empty.
        fillSingleIps(remoteConfig, currentTimeMillis, timeConfig);
        fillIpv6Addresses(remoteConfig, currentTimeMillis, timeConfig);
        fillChannelConfigs(remoteConfig, timeConfig);
        ConnLog.log("ConnConfigRefreshExecutor", "TimeConfig = " + timeConfig);
        return timeConfig;
    }

    /**
     * Walks the protocol names known to ChannelFactoryLoader, skipping empty ones and keeping only
     * non-null results, so only names equal to quic in any letter case yield an entry.
     */
    private void fillChannelConfigs(TimeConfig remoteConfig, ConnectionConfig timeConfig) {
        final Set<String> protocols = ChannelFactoryLoader.names();
        timeConfig.channelConfigs = new ArrayList<>();
        for (final String protocol : protocols) {
            if (TextUtils.isEmpty(protocol)) {
                continue;
            }
            ChannelConfig channelConfig = getChannelConfig(remoteConfig, protocol);
            if (channelConfig != null) {
                timeConfig.channelConfigs.add(channelConfig);
            }
        }
    }

    /**
     * Accepts only entries of the form host:port; e.g. host:443 becomes PlainAddress(host, 443,
     * ts). A bare host, or an IPv6 literal, splits into other than two parts and is skipped
     * without a log, while a non-numeric port is logged.
     */
    private void fillSingleIps(TimeConfig remoteConfig, long ts, ConnectionConfig timeConfig) {
        timeConfig.singleIps = new ArrayList<>();
        if (remoteConfig.single_ips != null) {
            for (String ip : remoteConfig.single_ips) {
                if (TextUtils.isEmpty(ip)) {
                    continue;
                }
                String[] parts = ip.split(":");
                if (parts.length == 2) {
                    try {
                        timeConfig.singleIps.add(new PlainAddress(parts[0], Integer.parseInt(parts[1]), ts));
                    } catch (NumberFormatException e) {
                        Logger.error("ConnConfigRefreshExecutor", "find wrong conn address: " + ip);
                    }
                }
            }
        }
    }

    /**
     * The time config's entry for a channel type: only quic has one; other types give null.
     */
    private static ChannelConfig getChannelConfig(TimeConfig timeConfig, String type) {
        if (!"quic".equalsIgnoreCase(type) || timeConfig.quic == null) {
            return null;
        }
        ChannelConfig config = new ChannelConfig();
        // The type is stored as passed, so its letter case follows the ChannelFactoryLoader name.
        config.type = type;
        config.score = timeConfig.quic.score;
        config.ipv4 = toAddresses(timeConfig.quic.ipv4);
        config.ipv6 = toAddresses(timeConfig.quic.ipv6);
        return config;
    }

    /**
     * A null list gives null rather than an empty list, so ChannelConfig.ipv4 or ipv6 can be null;
     * ports are copied as strings without parsing.
     */
    private static List<ChannelConfig.Address> toAddresses(List<TimeConfig.QuicConfig.QuicEndpoint> endpoints) {
        if (endpoints == null) {
            return null;
        }
        List<ChannelConfig.Address> addresses = new ArrayList<>();
        for (TimeConfig.QuicConfig.QuicEndpoint endpoint : endpoints) {
            ChannelConfig.Address address = new ChannelConfig.Address();
            address.ip = endpoint.ip;
            address.port = endpoint.port;
            addresses.add(address);
        }
        return addresses;
    }
}
