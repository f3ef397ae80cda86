/*
 * Chooses between two strategies, Single and Many, and under Many watches failed calls to retire
 * bad cached addresses. setStrategy swaps a metrics listener factory in or out of
 * MetricsEventListener; the factory creates one listener per call, which remembers the last
 * address the call connected to or failed to connect to. When the call then fails with a timeout
 * or connect error and DnsCache still holds that address for the host, the address is removed and
 * pooled connections to it are barred from new streams. Every other event is forwarded to
 * MetricsListenerDefaults.
 */
package app.httpdns;

import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.util.Deque;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.ConnectionPool;
import okhttp3.Handshake;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.connection.RealConnection;

import app.net.metrics.MetricsEventListener;
import app.net.metrics.listener.MetricsListener;
import app.net.metrics.listener.MetricsListenerDefaults;

public class DnsStrategyHelper {
    private static final DnsStrategyHelper INSTANCE = new DnsStrategyHelper();
    /**
     * Starts at 0, which is neither Single nor Many, so no listener exists until setStrategy is
     * called with a valid value.
     */
    private volatile int strategy;
    private MetricsListener.ListenerFactory listener;

    private DnsStrategyHelper() {

    }

    /**
     * Only Many has a registered factory, so only leaving Many removes one; the field is then
     * cleared because that factory is no longer registered.
     */
    private void unregisterListener(int lastStrategy) {
        if(lastStrategy == Many) {
            MetricsEventListener.removeFactory(listener);
            listener = null;
        }
    }

    private void registerListener(final int strategy) {
        if(strategy == Many) {
            //注册域名解析监听器
            listener = new MetricsListener.ListenerFactory() {
                @Override
                public MetricsListener create(Call call) {
                    return new MetricsListener(){
                        // Per-call state: create builds a fresh listener for each Call, so lastIp
                        // belongs only to that call's most recent connection or failed connect
                        // attempt.
                        private String lastIp;

                        private String hostOf(Call call) {
                            if(call == null || call.request() == null || call.request().url() == null) {
                                return null;
                            }
                            return call.request().url().host();
                        }

                        @Override
                        public void connectionAcquired(Call call, Connection connection) {
                            // Both the enabled flag and the current strategy are read again at
                            // event time, since they can change while a listener created under
                            // Many is still alive.
                            if(DnsConfigHelper.getInstance().isEnabled() && DnsStrategyHelper.this.strategy == Many) {
                                lastIp = ipOf(connection);
                            }
                        }

                        @Override
                        public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
                            if(DnsConfigHelper.getInstance().isEnabled() && DnsStrategyHelper.this.strategy == Many) {
                                // A failed connect also records its address, so a call that never
                                // acquired a connection can still blame the address it tried.
                                lastIp = ipOf(inetSocketAddress);
                            }
                        }

                        @Override
                        public void callFailed(Call call, IOException ioe) {
                            if (!DnsConfigHelper.getInstance().isEnabled() || DnsStrategyHelper.this.strategy != Many) {
                                return;
                            }
                            // Only timeouts and connect failures count against the address; other
                            // IOExceptions leave the cache alone. containsIp returns false for an
                            // empty host or address, so a call that recorded no address does
                            // nothing.
                            if(ioe instanceof SocketTimeoutException || ioe instanceof ConnectException) {
                                //try close
                                String hostname = hostOf(call);
                                DnsCache dnsCache = DnsCache.getInstance();
                                // Checking the cache first means only an address still cached for
                                // this host is removed, and only then are connections pruned; an
                                // address that came from system DNS is ignored.
                                if(dnsCache.containsIp(hostname, lastIp)) {
                                    //删除有问题的ip
                                    dnsCache.removeIp(hostname, lastIp);
                                    //关闭所有与该ip有关的连接
                                    evictConnections(lastIp);
                                }
                            }
                        }

                        // Reads the pool's private connections deque by reflection and sets
                        // noNewStreams on each connection whose remote address equals brokenIp, so
                        // the pool stops giving it to new calls while calls already on it finish.
                        // Any failure, such as a missing field or a type mismatch, falls back to
                        // evictAll on the whole pool.
                        private void evictConnections(String brokenIp) {
                            DnsConfigHelper instance = DnsConfigHelper.getInstance();
                            // The client comes from DnsConfigHelper.init; before that call it is
                            // null and nothing is pruned.
                            OkHttpClient client = instance.getClient();
                            if (client == null) {
                                return;
                            }
                            ConnectionPool pool = client.connectionPool();
                            if (pool == null) {
                                return;
                            }

                            try {
                                Field field = pool.getClass().getDeclaredField("connections");
                                field.setAccessible(true);
                                Deque<RealConnection> connections = (Deque<RealConnection>) field.get(pool);
                                for (RealConnection conn : connections) {
                                    if (conn == null) {
                                        continue;
                                    }
                                    String connIp = ipOf(conn);
                                    if (connIp == null || !connIp.equals(brokenIp)) {
                                        continue;
                                    }
                                    Field noNewStreamsField = conn.getClass().getDeclaredField("noNewStreams");
                                    noNewStreamsField.setAccessible(true);
                                    noNewStreamsField.set(conn, true);
                                }
                            } catch (Throwable e) {
                                pool.evictAll();
                                e.printStackTrace();
                            }
                        }

                        private String ipOf(Connection connection) {
                            // A connection without a route yields null, which matches no cached
                            // address.
                            if (connection.route() == null) {
                                return null;
                            }
                            return ipOf(connection.route().socketAddress());
                        }

                        private String ipOf(InetSocketAddress inetSocketAddress) {
                            if (inetSocketAddress == null || inetSocketAddress.getAddress() == null) {
                                return null;
                            }
                            // getHostAddress gives the literal address text without a hostname,
                            // which is what containsIp compares against the cached strings.
                            return inetSocketAddress.getAddress().getHostAddress();
                        }

                        @Override
                        public void callStart(Call call) {
                            // The remaining callbacks add nothing of their own here; each passes
                            // this listener and its arguments to MetricsListenerDefaults.
                            MetricsListenerDefaults.callStart(this, call);
                        }

                        @Override
                        public void requestBodyEnd(Call call, long byteCount) {
                            MetricsListenerDefaults.requestBodyEnd(this,call, byteCount);
                        }

                        @Override
                        public void dnsStart(Call call, String domainName) {
                            MetricsListenerDefaults.dnsStart(this,call, domainName);
                        }

                        @Override
                        public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
                            MetricsListenerDefaults.dnsEnd(this,call, domainName, inetAddressList);
                        }

                        @Override
                        public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
                            MetricsListenerDefaults.connectStart(this,call, inetSocketAddress, proxy);
                        }

                        @Override
                        public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
                            MetricsListenerDefaults.connectEnd(this,call, inetSocketAddress, proxy, protocol);
                        }

                        @Override
                        public void responseHeadersEnd(Call call, Response response) {
                            MetricsListenerDefaults.responseHeadersEnd(this,call, response);
                        }

                        @Override
                        public void secureConnectEnd(Call call, Handshake handshake) {
                            MetricsListenerDefaults.secureConnectEnd(this,call, handshake);
                        }

                        @Override
                        public void requestHeadersEnd(Call call, Request request) {
                            MetricsListenerDefaults.requestHeadersEnd(this,call, request);
                        }

                        @Override
                        public void secureConnectStart(Call call) {
                            MetricsListenerDefaults.secureConnectStart(this,call);
                        }

                        @Override
                        public void responseBodyEnd(Call call, long byteCount) {
                            MetricsListenerDefaults.responseBodyEnd(this,call, byteCount);
                        }

                        @Override
                        public void connectionReleased(Call call, Connection connection) {
                            MetricsListenerDefaults.connectionReleased(this,call, connection);
                        }

                        @Override
                        public void requestHeadersStart(Call call) {
                            MetricsListenerDefaults.requestHeadersStart(this,call);
                        }

                        @Override
                        public void requestBodyStart(Call call) {
                            MetricsListenerDefaults.requestBodyStart(this,call);
                        }

                        @Override
                        public void responseHeadersStart(Call call) {
                            MetricsListenerDefaults.responseHeadersStart(this,call);
                        }

                        @Override
                        public void responseBodyStart(Call call) {
                            MetricsListenerDefaults.responseBodyStart(this,call);
                        }

                        @Override
                        public void callEnd(Call call) {
                            MetricsListenerDefaults.callEnd(this,call);
                        }
                    };
                }
            };
            // Registering publishes the factory to MetricsEventListener; unregisterListener later
            // removes the same instance.
            MetricsEventListener.addFactory(listener);
        }
    }


    public static DnsStrategyHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Rejects anything but Single or Many with a log line and ignores a repeat of the current
     * value. Otherwise it removes the old factory before storing and registering the new one, so
     * switching from Many to Single removes the factory and switching from Single to Many adds a
     * new one.
     */
    public void setStrategy(int strategy) {
        if(!isValidStrategy(strategy)) {
            Log.e("DnsStrategyHelper", "no such strategy, your strategy: " + strategy);
            return;
        }
        if(this.strategy == strategy) {
            return;
        }
        unregisterListener(this.strategy);
        this.strategy = strategy;
        registerListener(this.strategy);
    }

    private boolean isValidStrategy(int strategy) {
        return strategy == Single || strategy == Many;
    }

    /**
     * Single installs nothing; Many installs the failure-driven cache pruning.
     */
    public static final int Single = 1;
    public static final int Many = 2;
}
