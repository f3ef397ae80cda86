/*
 * Gives empty static bodies for seventeen of MetricsListener's callbacks, each taking the listener
 * as its first argument, so an implementation forwards an event it ignores with a single call.
 * connectFailed, connectionAcquired and callFailed have no body here, so every listener must
 * implement those three itself.
 */
package app.net.metrics.listener;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The default bodies of MetricsListener's callbacks: a listener that has nothing to do for an
 * event passes it here, and nothing happens.
 */
public final class MetricsListenerDefaults {

    /**
     * There are only static methods, so the private constructor keeps the class from being
     * instantiated.
     */
    private MetricsListenerDefaults() {
    }

    /**
     * Every method here ignores its arguments and changes nothing, so forwarding to one any number
     * of times, from any thread, has no effect.
     */
    public static void callStart(MetricsListener listener, Call call) {
    }

    public static void dnsStart(MetricsListener listener, Call call, String domainName) {
    }

    public static void dnsEnd(MetricsListener listener, Call call, String domainName, List<InetAddress> inetAddressList) {
    }

    public static void connectStart(MetricsListener listener, Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
    }

    public static void secureConnectStart(MetricsListener listener, Call call) {
    }

    public static void secureConnectEnd(MetricsListener listener, Call call, Handshake handshake) {
    }

    public static void connectEnd(MetricsListener listener, Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
    }

    public static void connectionReleased(MetricsListener listener, Call call, Connection connection) {
    }

    public static void requestHeadersStart(MetricsListener listener, Call call) {
    }

    public static void requestHeadersEnd(MetricsListener listener, Call call, Request request) {
    }

    public static void requestBodyStart(MetricsListener listener, Call call) {
    }

    public static void requestBodyEnd(MetricsListener listener, Call call, long byteCount) {
    }

    public static void responseHeadersStart(MetricsListener listener, Call call) {
    }

    public static void responseHeadersEnd(MetricsListener listener, Call call, Response response) {
    }

    public static void responseBodyStart(MetricsListener listener, Call call) {
    }

    public static void responseBodyEnd(MetricsListener listener, Call call, long byteCount) {
    }

    /**
     * Empty like the rest, so a listener that reports its record at the end of a call must
     * override callEnd rather than forward it.
     */
    public static void callEnd(MetricsListener listener, Call call) {
    }
}
