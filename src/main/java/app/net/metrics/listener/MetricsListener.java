/*
 * Declares one method per OkHttp EventListener event, each taking the Call first so one
 * implementation can tell calls apart. ListenerFactory builds a listener for each call, so a
 * listener's fields can hold the state of a single call.
 */
package app.net.metrics.listener;

import java.io.IOException;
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
 * Receives the events of one call, fanned out by MetricsEventListener. The callbacks are OkHttp's
 * EventListener callbacks; MetricsListenerDefaults holds their no-op bodies.
 */
public interface MetricsListener {

    void callStart(Call call);

    void dnsStart(Call call, String domainName);

    void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList);

    void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy);

    void secureConnectStart(Call call);

    void secureConnectEnd(Call call, Handshake handshake);

    void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol);

    /**
     * After a failure OkHttp may try another route, so connectStart can come again for the same
     * call.
     */
    void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe);

    /**
     * When OkHttp takes a pooled connection, this comes without any dns or connect events before
     * it.
     */
    void connectionAcquired(Call call, Connection connection);

    void connectionReleased(Call call, Connection connection);

    void requestHeadersStart(Call call);

    void requestHeadersEnd(Call call, Request request);

    void requestBodyStart(Call call);

    void requestBodyEnd(Call call, long byteCount);

    void responseHeadersStart(Call call);

    void responseHeadersEnd(Call call, Response response);

    void responseBodyStart(Call call);

    void responseBodyEnd(Call call, long byteCount);

    /**
     * OkHttp ends each call with either callEnd or callFailed, so a per-call record is complete
     * after whichever of the two arrives.
     */
    void callEnd(Call call);

    void callFailed(Call call, IOException ioe);

    /**
     * Creates the listener of one call; it may return null to skip that call.
     */
    interface ListenerFactory {
        MetricsListener create(Call call);
    }
}
