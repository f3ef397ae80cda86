/*
 * Collects per-request network timing and connection details for OkHttp calls and feeds them into
 * request metrics, RTT statistics and optional per-call sub-listeners. FACTORY builds one instance
 * per call, so all the timestamp fields and the RequestMetrics object belong to a single call.
 * Each event callback records a System.nanoTime() timestamp, derives millisecond durations from
 * earlier timestamps, and then forwards the event to the sub-listeners. callEnd or callFailed
 * closes the flow: it computes overall costs, may add a sample to RttStats, copies the current
 * channel scores, and hands the metrics to MetricsManager. The static factory list and DNS checker
 * are shared by every call.
 */
package app.net.metrics;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import app.net.metrics.dns.DnsOptimizer;
import app.net.metrics.listener.MetricsListener;
import app.net.metrics.listener.MetricsListener.ListenerFactory;
import app.net.metrics.manager.MetricsManager;
import app.net.metrics.manager.RequestMetrics;
import app.net.metrics.util.ExidGenerator;
import app.net.metrics.util.SystemProxyResolver;
import app.rtt.RttStats;
import app.sdk.rtt.model.ChannelInfo;
import app.sdk.rtt.model.NetworkSample;
import app.tracker.AppInfo;
import app.tracker.IkTracker;

public class MetricsEventListener extends EventListener {
    /**
     * Shared factory to install on an OkHttpClient. Each call refreshes MetricsManager, takes the
     * next id from a counter that starts at 1, and gathers one sub-listener from each registered
     * factory. Null factories and null listeners are skipped, so the list it builds contains no
     * null entries.
     */
    public final static EventListener.Factory FACTORY = new EventListener.Factory() {
        final AtomicLong idGenerator = new AtomicLong(1L);
        @Override public EventListener create(Call call) {

            MetricsManager.getInstance().refresh();

            final long callId = idGenerator.getAndIncrement();

            ArrayList<MetricsListener> listeners = new ArrayList<>();

            // globalFactories is a CopyOnWriteArrayList, so this loop walks a snapshot. A factory
            // added or removed while the loop runs does not change this call's list.
            for (ListenerFactory factory : globalFactories) {
                MetricsListener listener= null;
                if(factory != null)
                    listener = factory.create(call);

                if(listener != null) {
                    listeners.add(listener);
                }
            }

            return new MetricsEventListener(callId, call.request().url(), System.nanoTime(), listeners);
        }
    };

    /**
     * Shared by every call. Set through setDnsChecker and read in connectionAcquired to fill
     * dnsOptimize.
     */
    private static DnsOptimizer dnsChecker;
    /**
     * Factories registered for all future calls. A call that has already been created keeps the
     * listeners it was given.
     */
    private static CopyOnWriteArrayList<ListenerFactory> globalFactories = new CopyOnWriteArrayList<>();
    /**
     * Sub-listeners for this call only. Every callback forwards to them after its own bookkeeping,
     * and the loop stops at the first null entry.
     */
    private ArrayList<MetricsListener> listeners;

    private Uri uri;
    /**
     * Each timestamp comes from System.nanoTime() and stays 0 until its event fires. callEnd and
     * callFailed use the zero values of the DNS, connect and acquire timestamps to decide whether
     * the call is recorded.
     */
    private long callStartNanos;
    private long dnsStartNanos;
    private long dnsEndNanos;
    private long connectStartNanos;
    private long secureConnectStartNanos;
    private long secureConnectEndNanos;
    private long connectEndNanos;
    private long connectFailedNanos;
    private long connectionAcquiredNanos;
    private long requestHeadersStartNanos;
    private long requestBodyEndNanos;
    private long responseHeadersStartNanos;
    private long responseHeadersEndNanos;
    private long responseBodyEndNanos;
    private long callEndNanos;
    private long callFailedNanos;

    /**
     * Set only when OkHttp opens a new connection. It chooses which start point callEnd and
     * callFailed use for cost, and whether requestHeadersStart computes block.
     */
    private boolean connectStarted;

    private RequestMetrics metrics = new RequestMetrics();

    public MetricsEventListener(long callId,
                                HttpUrl request,
                                long nanoTime,
                                ArrayList<MetricsListener> listeners) {

        // The URL is parsed into an android Uri. recordRequestInfo takes host, path and scheme
        // from it, and responseHeadersEnd reads the xid query parameter from it.
        this.uri = Uri.parse(request.toString());

        this.listeners = listeners;

        this.recordRequestInfo();
    }

    /**
     * Registers a factory whose listener is created for every call.
     */
    public static void addFactory(ListenerFactory factory) {
        globalFactories.add(factory);
    }

    /**
     * Removes a factory from the global list of factories.
     */
    public static void removeFactory(ListenerFactory factory) {
        globalFactories.remove(factory);
    }

    private void recordRequestInfo() {
        // fetchStart is a wall-clock time in milliseconds taken when the listener is created,
        // which happens before callStart.
        metrics.fetchStart = String.valueOf(System.currentTimeMillis());
        metrics.reqHost   = uri.getHost();
        metrics.reqPath   = uri.getPath();
        metrics.reqScheme = uri.getScheme();
    }

    public static void setDnsChecker(DnsOptimizer dnsChecker) {
        MetricsEventListener.dnsChecker = dnsChecker;
    }

    //记录log
    private void logNetworkInfo(String action) {
        // Only the two terminal events log anything, and only when tracker config exists and is
        // enabled. Calls from every other event do nothing.
        if (action.equalsIgnoreCase("callEnd") || action.equalsIgnoreCase("callFailed")) {
            AppInfo config = IkTracker.getInstance().getConfig();
            if (config != null && config.isEnabled()) {
                Log.i("NetworkQuality", "Network info: " + metrics.toString());
            }
        }
    }

    @Override
    public void callStart(Call call) {
        super.callStart(call);

        callStartNanos = System.nanoTime();
        metrics.reqMethod = call.request().method();

        logNetworkInfo("callStart");

        if(listeners != null) {
            for (MetricsListener listener : listeners) {
                if(listener == null) return;
                listener.callStart(call);
            }
        }
    }
    @Override
    public void callEnd(Call call) {
        super.callEnd(call);

        callEndNanos = System.nanoTime();

        if (connectStarted) {
            if(!TextUtils.isEmpty(metrics.dns)){
                // Cost runs from the first network step of a fresh connection to the end: from
                // dnsStart when DNS was measured, otherwise from connectStart. With a pooled
                // connection it runs from requestHeadersStart. Example: dnsStart at 10 ms and
                // callEnd at 250 ms give cost "240.0".
                metrics.cost = String.valueOf((callEndNanos - dnsStartNanos)/1e6);
            } else {
                metrics.cost = String.valueOf((callEndNanos - connectStartNanos)/1e6);
            }
        } else {
            metrics.cost = String.valueOf((callEndNanos - requestHeadersStartNanos)/1e6);
        }

        metrics.ucost = metrics.cost;
        metrics.total = String.valueOf((callEndNanos - callStartNanos)/1e6);

        try {
            // If no response headers arrived, respCode is null. parseInt then throws, and the
            // catch below skips the RTT sample without affecting the rest of callEnd.
            int code = Integer.parseInt(metrics.respCode);
            // Only 4xx responses are kept out of the RTT samples; 1xx-3xx and 5xx and above are
            // added.
            if (code < 400 || 500 <= code) {
                // respSize is the Content-Length header. When the header is missing, parseLong
                // throws and this sample is dropped.
                double size = Long.parseLong(metrics.respSize) / 1024.0;
                double total = (responseHeadersEndNanos - requestHeadersStartNanos) / 1e6;
                // Setup time before sending, minus DNS and connect durations. Example: callStart
                // 0, DNS 0-20 ms, connect 20-80 ms, request headers start at 100 ms gives 100 - 20
                // - 60 = 20 ms. Unfired events count as 0 - 0.
                double dnsl_tcp = (requestHeadersStartNanos - callStartNanos - (dnsEndNanos - dnsStartNanos)
                        - (connectEndNanos - connectStartNanos)) / 1e6;
                NetworkSample ns = new NetworkSample(total, size, dnsl_tcp);
                ns.statusCode = code;
                RttStats.getInstance().addRttReport(ns);
            }
        } catch (Exception ignored) {
        }

        // Scores are copied into the metrics even when no sample was added, so they reflect the
        // shared RttStats state at the moment this call ends.
        ChannelInfo score = RttStats.getInstance().getResult();
        metrics.netStatus = score.getNetStatus();
        metrics.delayScore =  String.valueOf(score.delayScore);
        metrics.stabilityScore = String.valueOf(score.stabilityScore);
        metrics.waitScore = String.valueOf(RttStats.getInstance().getScore());

        logNetworkInfo("callEnd");

        // Only calls that did DNS, connected or acquired a connection are recorded; the log upload itself is skipped
        boolean isValidRequest = dnsStartNanos != 0 || connectStartNanos != 0 || connectionAcquiredNanos !=0 ;
        if(!TextUtils.equals(metrics.reqPath, "/log/upload") && isValidRequest){
            MetricsManager.getInstance().record(metrics);
        }

        if(listeners != null) {
            for (MetricsListener listener : listeners) {
                if(listener == null) return;
                listener.callEnd(call);
            }
        }
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        super.callFailed(call, ioe);

        // This runs first so that respCode holds the error code before it is parsed below. If the
        // exception matches no case, respCode keeps any HTTP code set earlier, or stays null.
        mapExceptionToCode(ioe);

        callFailedNanos = System.nanoTime();

        if (connectStarted) {
            if(!TextUtils.isEmpty(metrics.dns)){
                // Same choice of start point as in callEnd, measured up to the failure time
                // instead of the end time.
                metrics.cost = String.valueOf((callFailedNanos - dnsStartNanos)/1e6);
            } else {
                metrics.cost = String.valueOf((callFailedNanos - connectStartNanos)/1e6);
            }
        } else {
            metrics.cost = String.valueOf((callFailedNanos - requestHeadersStartNanos)/1e6);
        }

        metrics.ucost = metrics.cost;
        metrics.total = String.valueOf((callFailedNanos - callStartNanos)/1e6);


        try {
            int code = Integer.parseInt(metrics.respCode);
            // Only timeouts (1003) and unknown hosts (1004) feed the RTT stats, and they are
            // recorded with a fixed total of 1e4 ms. If respSize was never set, the size is 0.
            if (code == 1003 || code == 1004) {
                double size = TextUtils.isEmpty(metrics.respSize) ? 0 : Long.parseLong(metrics.respSize) / 1024.0;
                double dnsl_tcp = (requestHeadersStartNanos - callStartNanos - (dnsEndNanos - dnsStartNanos)
                        - (connectEndNanos - connectStartNanos)) / 1e6;
                NetworkSample ns = new NetworkSample(1e4, size, dnsl_tcp);
                ns.statusCode = code;
                RttStats.getInstance().addRttReport(ns);
            }
        } catch (Exception ignored) {
        }

        ChannelInfo score = RttStats.getInstance().getResult();
        metrics.netStatus = score.getNetStatus();
        metrics.delayScore =  String.valueOf(score.delayScore);
        metrics.stabilityScore = String.valueOf(score.stabilityScore);
        metrics.waitScore = String.valueOf(RttStats.getInstance().getScore());

        logNetworkInfo("callFailed");

        // Only calls that did DNS, connected or acquired a connection are recorded; the log upload itself is skipped
        boolean isValidRequest = dnsStartNanos != 0 || connectStartNanos != 0 || connectionAcquiredNanos !=0 ;
        if(!TextUtils.equals(metrics.reqPath, "/log/upload") && isValidRequest){
            MetricsManager.getInstance().record(metrics);
        }

        if(listeners != null) {
            for (MetricsListener listener : listeners) {
                if(listener == null) return;
                listener.callFailed(call, ioe);
            }
        }
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetAddress, Proxy proxy) {
        super.connectStart(call, inetAddress, proxy);

        connectStartNanos = System.nanoTime();

        if(TextUtils.isEmpty(metrics.task)) {
            // Only a fallback. dnsStart normally sets task, and this fills it when a connection
            // starts without a preceding dnsStart.
            metrics.task = formatCost(connectStartNanos - callStartNanos);
        }

        // A later connectStart on a retry overwrites connectStartNanos, so connect-based durations
        // measure only the last attempt.
        connectStarted = true;
        // Marks that this call opened a new connection rather than reusing one from the pool.
        metrics.conReused = "0";

        logNetworkInfo("connectStart");

        if(listeners != null) {
            for (MetricsListener listener : listeners) {
                if(listener == null) return;
                listener.connectStart(call, inetAddress, proxy);
            }
        }
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        super.connectFailed(call, inetAddress, proxy, protocol, ioe);

        // A failed connect attempt also sets respCode. If the call later succeeds,
        // responseHeadersEnd overwrites it with the HTTP status.
        mapExceptionToCode(ioe);

        connectFailedNanos = System.nanoTime();
        // Time from the attempt's connectStart to its failure. A following attempt's connectEnd
        // overwrites it.
        metrics.connect = formatCost(connectFailedNanos - connectStartNanos);
        logNetworkInfo("connectFailed");

        if(listeners != null) {
            for (MetricsListener listener : listeners) {
                if(listener == null) return;
                listener.connectFailed(call, inetAddress, proxy, protocol, ioe);
            }
        }
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetAddress, Proxy proxy, Protocol protocol) {
        super.connectEnd(call, inetAddress, proxy, protocol);

        connectEndNanos = System.nanoTime();
        metrics.connect = formatCost(connectEndNanos - connectStartNanos);
        logNetworkInfo("connectEnd");

        if(listeners != null) {
            for (MetricsListener listener : listeners) {
                if(listener == null) return;
                listener.connectEnd(call, inetAddress, proxy, protocol);
            }
        }
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        super.dnsStart(call, domainName);

        dnsStartNanos = System.nanoTime();
        // Time from callStart to DNS start. This always overwrites task; the other setters only
        // fill it when it is empty.
        metrics.task = formatCost(dnsStartNanos - callStartNanos);

        logNetworkInfo("dnsStart");

        if(listeners != null) {
            for (MetricsListener listener : listeners) {
                if(listener == null) return;
                listener.dnsStart(call, domainName);
            }
        }
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);

        dnsEndNanos = System.nanoTime();
        // dns becoming non-empty here makes callEnd and callFailed measure cost from dnsStart.
        metrics.dns = formatCost(dnsEndNanos - dnsStartNanos);

        logNetworkInfo("dnsEnd");

        if(listeners != null) {
            for (MetricsListener listener : listeners) {
                if(listener == null) return;
                listener.dnsEnd(call, domainName, inetAddressList);
            }
        }
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        super.connectionAcquired(call, connection);

        connectionAcquiredNanos = System.nanoTime();

        try {
            // The remote IP of the socket actually used. A non-inet address or a null along the
            // chain throws, and the catch leaves ip and dnsOptimize as they were.
            metrics.ip = ((InetSocketAddress) connection.socket().getRemoteSocketAddress()).getAddress().getHostAddress();
            // "-1": no checker set, "1": checker accepts host and ip, "0": otherwise
            if (dnsChecker == null) {
                metrics.dnsOptimize = "-1";
            } else {
                boolean should = !TextUtils.isEmpty(metrics.reqHost) && !TextUtils.isEmpty(metrics.ip)
                        && dnsChecker.shouldOptimize(metrics.reqHost, metrics.ip);
                metrics.dnsOptimize = should ? "1" : "0";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // netProtocolName is the protocol's string form, such as "http/1.1" or "h2".
        metrics.netProtocolName = connection.protocol().toString();

        Handshake handshake = connection.handshake();
        // The system proxy setting is recorded separately from the proxy OkHttp chose for this
        // route.
        String proxy = SystemProxyResolver.resolve();
        metrics.sysProxy = proxy;
        Route route = connection.route();
        Proxy reqProxy = route == null ? null : route.proxy();
        // "custom" when there is no route or proxy, "no" for a direct route, "yes" for any other
        // proxy type.
        metrics.reqProxy = reqProxy == null ? "custom" : (reqProxy.type() == Proxy.Type.DIRECT ? "no" : "yes");
        // The handshake is null on plain-text connections, so TLS fields stay unset for http URLs.
        if (handshake != null){
            metrics.tlsProtocolVersion = handshake.tlsVersion().javaName();
            List<Certificate> certificates = handshake.peerCertificates();
            if (certificates != null && !certificates.isEmpty()){
                // Only the first peer certificate is read, which is the server's own certificate
                // in a normal chain. The issuer and subject become empty strings when either is
                // null.
                Certificate cert = certificates.get(0);
                if (cert instanceof X509Certificate) {
                    X509Certificate x509 = (X509Certificate) cert;
                    Principal issuerDN = x509.getIssuerDN();
                    Principal subjectDN = x509.getSubjectDN();
                    metrics.peerCertIssuer = issuerDN == null ? "" : issuerDN.getName();
                    metrics.peerCertSubject = subjectDN == null ? "" : subjectDN.getName();
                }
            }
        }

        logNetworkInfo("connectionAcquired");

        if(listeners != null) {
            for (MetricsListener listener : listeners) {
                if(listener == null) return;
                listener.connectionAcquired(call, connection);
            }
        }
    }

    @Override
    public void connectionReleased(Call call, Connection connection) {
        super.connectionReleased(call, connection);

        long connectionReleasedNanos = System.nanoTime();

        logNetworkInfo("connectionReleased");

        if(listeners != null) {
            for (MetricsListener listener : listeners) {
                if(listener == null) return;
                listener.connectionReleased(call, connection);
            }
        }
    }

    @Override
    public void requestHeadersStart(Call call) {
        super.requestHeadersStart(call);

        requestHeadersStartNanos = System.nanoTime();
        // block is the gap between finishing a new connection and starting to write the request.
        // It is skipped for pooled connections, where there is no connectEnd.
        if (connectStarted) {
            metrics.block = formatCost(requestHeadersStartNanos - connectEndNanos);
        }

        // Covers the pooled-connection case: with neither DNS nor connect fired, task becomes the
        // time from callStart to the first header write.
        if(TextUtils.isEmpty(metrics.task)) {
            metrics.task =  formatCost(requestHeadersStartNanos - callStartNanos);
        }

        // Wall-clock milliseconds. The nanosecond timestamps cannot be used as calendar times.
        metrics.reqStart = String.valueOf(System.currentTimeMillis());
        logNetworkInfo("requestHeadersStart");

        if(listeners != null) {
            for (MetricsListener listener : listeners) {
                if(listener == null) return;
                listener.requestHeadersStart(call);
            }
        }
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        super.requestHeadersEnd(call, request);

        long requestHeadersEndNanos = System.nanoTime();
        logNetworkInfo("requestHeadersEnd");

        if(listeners != null) {
            for (MetricsListener listener : listeners) {
                if(listener == null) return;
                listener.requestHeadersEnd(call, request);
            }
        }
    }

    @Override
    public void requestBodyStart(Call call) {
        super.requestBodyStart(call);

        long requestBodyStartNanos = System.nanoTime();
        logNetworkInfo("requestBodyStart");

        if(listeners != null) {
            for (MetricsListener listener : listeners) {
                if(listener == null) return;
                listener.requestBodyStart(call);
            }
        }
    }

    @Override
    public void requestBodyEnd(Call call, long bytesRead) {
        super.requestBodyEnd(call, bytesRead);

        requestBodyEndNanos = System.nanoTime();
        // Time spent writing headers and body. OkHttp sends no body events for a request without a
        // body, so reqCost then stays unset.
        metrics.reqCost = formatCost(requestBodyEndNanos - requestHeadersStartNanos);
        // bytesRead here is the number of body bytes written, as OkHttp reports it.
        metrics.totalBytesSent = String.valueOf(bytesRead);

        logNetworkInfo("requestBodyEnd");

        if(listeners != null) {
            for (MetricsListener listener : listeners) {
                if(listener == null) return;
                listener.requestBodyEnd(call, bytesRead);
            }
        }
    }

    @Override
    public void responseHeadersStart(Call call) {
        super.responseHeadersStart(call);

        responseHeadersStartNanos = System.nanoTime();

        logNetworkInfo("responseHeadersStart");

        if(listeners != null) {
            for (MetricsListener listener : listeners) {
                if(listener == null) return;
                listener.responseHeadersStart(call);
            }
        }
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        super.responseHeadersEnd(call, response);

        responseHeadersEndNanos = System.nanoTime();
        // Both values come from OkHttp's own wall-clock stamps for when the request was sent and
        // the response received.
        long reqTime  = response.sentRequestAtMillis();
        long respTime = response.receivedResponseAtMillis();
        metrics.reqTime = String.valueOf(reqTime);  //request time
        metrics.respTime = String.valueOf(respTime); //response time

        metrics.respCode = String.valueOf(response.code());

        Headers headers = response.headers();

        // Headers.get returns null when Content-Length is absent, for example with chunked
        // responses. callEnd then cannot parse a size and adds no RTT sample.
        metrics.respSize = (headers != null) ? headers.get("Content-Length") : "";

        try {
            String app_id = "";
            AppInfo config = IkTracker.getInstance().getConfig();
            if (config != null){
                app_id = config.getAppId();
            }
            // getQueryParameter returns null when the URL has no xid parameter. That null is
            // passed on to ExidGenerator, and any exception from it is only printed.
            String user_id = uri.getQueryParameter("xid");
            // The id is built from the request path, the configured app id, the xid value and the
            // request-sent time. It uses that sent time, not the listener's own timestamps.
            metrics.exid = ExidGenerator.generate(uri.getPath(), app_id, user_id, String.valueOf(reqTime));
        } catch (Exception e) {
            e.printStackTrace();
        }

        logNetworkInfo("responseHeadersEnd");

        if(listeners != null) {
            for (MetricsListener listener : listeners) {
                if(listener == null) return;
                listener.responseHeadersEnd(call, response);
            }
        }
    }

    @Override
    public void responseBodyStart(Call call) {
        super.responseBodyStart(call);

        long responseBodyStartNanos = System.nanoTime();
        logNetworkInfo("responseBodyStart");

        if(listeners != null) {
            for (MetricsListener listener : listeners) {
                if(listener == null) return;
                listener.responseBodyStart(call);
            }
        }
    }

    @Override
    public void responseBodyEnd(Call call, long bytesRead) {
        super.responseBodyEnd(call, bytesRead);

        responseBodyEndNanos = System.nanoTime();
        // resCost is the response time from the first header read to the last body byte. req is
        // the whole exchange, from the first request header write to the same point.
        metrics.resCost = formatCost(responseBodyEndNanos - responseHeadersStartNanos);
        metrics.req = formatCost(responseBodyEndNanos - requestHeadersStartNanos);
        metrics.totalBytesReceived = String.valueOf(bytesRead);

        logNetworkInfo("responseBodyEnd");

        if(listeners != null) {
            for (MetricsListener listener : listeners) {
                if(listener == null) return;
                listener.responseBodyEnd(call, bytesRead);
            }
        }
    }

    @Override
    public void secureConnectStart(Call call) {
        super.secureConnectStart(call);

        secureConnectStartNanos = System.nanoTime();
        logNetworkInfo("secureConnectStart");

        if(listeners != null) {
            for (MetricsListener listener : listeners) {
                if(listener == null) return;
                listener.secureConnectStart(call);
            }
        }
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        super.secureConnectEnd(call, handshake);

        secureConnectEndNanos = System.nanoTime();
        // Duration of the TLS handshake alone. It is part of the connect interval measured by
        // connectStart and connectEnd.
        metrics.secureConnect = formatCost(secureConnectEndNanos - secureConnectStartNanos);
        logNetworkInfo("secureConnectEnd");

        if(listeners != null) {
            for (MetricsListener listener : listeners) {
                if(listener == null) return;
                listener.secureConnectEnd(call, handshake);
            }
        }
    }

    /**
     * Converts nanoseconds to milliseconds with three decimals, for example 1,234,567 ns gives
     * "1.235". Locale.CHINA uses '.' as the decimal mark, so the output does not depend on the
     * device locale. If formatting throws, it returns "0".
     */
    private String formatCost(long nanos) {
        try {
            return String.format(Locale.CHINA, "%.3f", nanos / 1e6);
        } catch (Exception e) {
            return "0";
        }
    }

    // Maps an I/O failure to the custom error code stored as respCode
    private void mapExceptionToCode(IOException ioe) {
        // Order matters. ConnectException, PortUnreachableException, NoRouteToHostException and
        // BindException are all subclasses of SocketException, so they are tested before the
        // SocketException branch, which catches the remaining socket errors as 1002.
        if (ioe instanceof ConnectException) {
            metrics.respCode = String.valueOf(1010);
        } else if (ioe instanceof SocketTimeoutException) {
            metrics.respCode = String.valueOf(1003);
        } else if (ioe instanceof UnknownHostException) {
            metrics.respCode = String.valueOf(1004);
        } else if (ioe instanceof ProtocolException) {
            metrics.respCode = String.valueOf(1005);
        } else if (ioe instanceof PortUnreachableException) {
            metrics.respCode = String.valueOf(1006);
        } else if (ioe instanceof NoRouteToHostException) {
            metrics.respCode = String.valueOf(1007);
        } else if (ioe instanceof MalformedURLException) {
            metrics.respCode = String.valueOf(1008);
        } else if (ioe instanceof HttpRetryException) {
            metrics.respCode = String.valueOf(1009);
        } else if (ioe instanceof BindException) {
            metrics.respCode = String.valueOf(1011);
        } else if(ioe instanceof SocketException){
            metrics.respCode = String.valueOf(1002);
        } else if (ioe != null && !TextUtils.isEmpty(ioe.getMessage()) && ioe.getMessage().contains("Canceled")) {
            metrics.respCode = String.valueOf(1001);
        } else if (ioe != null && !TextUtils.isEmpty(ioe.getMessage()) && ioe.getMessage().contains("Invalid Response")) {
            metrics.respCode = String.valueOf(1012);
        } else if (ioe != null && !TextUtils.isEmpty(ioe.getMessage()) && ioe.getMessage().contains("Permission Denied Response")) {
            metrics.respCode = String.valueOf(1013);
        }
    }
}
