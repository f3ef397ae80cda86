/*
 * Turns OkHttp call events into per-phase durations. Each callback stamps System.currentTimeMillis
 * into a private field, and each end callback subtracts its matching start. The difference goes
 * into the HttpPingMetrics passed in, which HttpPingTask reads after the call returns or throws.
 * The arithmetic relies on OkHttp's event order: DNS, then connect with the TLS handshake nested
 * inside it, request headers and body, response headers and body, and finally callEnd or
 * callFailed. A phase whose callbacks never fire keeps its metric at 0, and the fields are never
 * reset, so one listener fits one call.
 */
package app.ping.http

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

/**
 * Stats the request time consumption.
 */
class MetricsEventListener(metricModel: HttpPingMetrics) : EventListener() {
    /**
     * Epoch milliseconds of each event; a field stays 0 until its callback fires.
     */
    private var requestStartTime = 0L
    private var dnsStartTime = 0L
    private var dnsEndTime = 0L
    private var connectStartTime = 0L
    private var secureConnectStartTime = 0L
    private var secureConnectEndTime = 0L
    private var connectEndTime = 0L
    private var requestHeadersStartTime = 0L
    private var requestHeadersEndTime = 0L
    private var requestBodyStartTime = 0L
    private var requestBodyEndTime = 0L
    private var responseHeadersStartTime = 0L
    private var responseBodyEndTime = 0L
    private var callEndTime = 0L
    private var requestFailedTime = 0L

    private val metrics = metricModel
    
    override fun callStart(call: Call) {
        super.callStart(call)
        requestStartTime = System.currentTimeMillis()
    }

    override fun dnsStart(call: Call, domainName: String) {
        super.dnsStart(call, domainName)
        dnsStartTime = System.currentTimeMillis()
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>?) {
        super.dnsEnd(call, domainName, inetAddressList)
        dnsEndTime = System.currentTimeMillis()
        metrics.dns_cost = dnsEndTime - dnsStartTime
        // Only the first resolved address is kept; a null or empty list leaves address empty.
        metrics.address = inetAddressList?.firstOrNull()?.hostAddress ?: ""
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        super.connectStart(call, inetSocketAddress, proxy)
        connectStartTime = System.currentTimeMillis()
    }

    override fun connectEnd(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy?, protocol: Protocol?
    ) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol)
        connectEndTime = System.currentTimeMillis()
        // OkHttp reports secureConnectEnd before connectEnd, so the connect span includes the TLS
        // handshake, and subtracting it leaves TCP alone. Example: a connect from 100 to 180 with
        // a 50 ms handshake gives 30. On plain HTTP the handshake cost is 0 and the whole span
        // counts.
        metrics.tcp_connect_cost = connectEndTime - connectStartTime - metrics.ssl_handshake_cost
    }

    override fun connectFailed(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy?, protocol: Protocol?, ioe: IOException?
    ) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        val connectFailedTime = System.currentTimeMillis()
    }

    override fun connectionAcquired(call: Call, connection: Connection) {
        super.connectionAcquired(call, connection)
        val connectionAcquiredTime = System.currentTimeMillis()
    }

    override fun connectionReleased(call: Call, connection: Connection) {
        super.connectionReleased(call, connection)
        val connectionReleasedTime = System.currentTimeMillis()
    }

    override fun requestHeadersStart(call: Call) {
        super.requestHeadersStart(call)
        requestHeadersStartTime = System.currentTimeMillis()
    }

    override fun requestHeadersEnd(call: Call, request: Request) {
        super.requestHeadersEnd(call, request)
        requestHeadersEndTime = System.currentTimeMillis()
        metrics.http_wrote_head_cost = requestHeadersEndTime - requestHeadersStartTime
    }

    override fun requestBodyStart(call: Call) {
        super.requestBodyStart(call)
        requestBodyStartTime = System.currentTimeMillis()
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        super.requestBodyEnd(call, byteCount)
        requestBodyEndTime = System.currentTimeMillis()
        metrics.http_wrote_requst_cost = requestBodyEndTime - requestBodyStartTime
        // Records the number of request body bytes actually written.
        metrics.body_size = byteCount
    }

    override fun secureConnectStart(call: Call) {
        super.secureConnectStart(call)
        secureConnectStartTime = System.currentTimeMillis()
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        super.secureConnectEnd(call, handshake)
        secureConnectEndTime = System.currentTimeMillis()
        metrics.ssl_handshake_cost = secureConnectEndTime - secureConnectStartTime
    }

    override fun responseHeadersStart(call: Call) {
        super.responseHeadersStart(call)
        responseHeadersStartTime = System.currentTimeMillis()
        // Waiting time counts from the last byte sent, taken as the later of headers end and body
        // end, because a request without a body leaves body end at 0. Example: headers end 200,
        // body end 210 and response headers start 260 give 50.
        metrics.http_first_rsp_cost = responseHeadersStartTime - maxOf(requestHeadersEndTime, requestBodyEndTime)
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        super.responseHeadersEnd(call, response)
        val responseHeadersEndTime = System.currentTimeMillis()
    }

    override fun responseBodyStart(call: Call) {
        super.responseBodyStart(call)
        val responseBodyStartTime = System.currentTimeMillis()
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        super.responseBodyEnd(call, byteCount)
        responseBodyEndTime = System.currentTimeMillis()
        // Measured from the start of the response headers, so this includes reading the headers as
        // well as the body.
        metrics.http_read_body_cost = responseBodyEndTime - responseHeadersStartTime
    }

    override fun callEnd(call: Call) {
        super.callEnd(call)
        callEndTime = System.currentTimeMillis()
        // Whole-call time from callStart; when the call fails, callFailed writes this metric
        // instead.
        metrics.http_request_cost = callEndTime - requestStartTime
    }

    override fun callFailed(call: Call, ioe: IOException) {
        super.callFailed(call, ioe)
        requestFailedTime = System.currentTimeMillis()
        // On failure, the cost is the time from callStart until the error.
        metrics.http_request_cost = requestFailedTime - requestStartTime
    }
}
