/*
 * Per-ping holder of millisecond phase costs, sent body size and resolved IP, filled by
 * MetricsEventListener and read after the call.
 */
package app.ping.http

class HttpPingMetrics {
    var dns_cost = 0L
    var tcp_connect_cost = 0L
    var ssl_handshake_cost = 0L
    var http_wrote_head_cost = 0L
    var http_wrote_requst_cost = 0L

    var http_first_rsp_cost = 0L
    var http_read_body_cost = 0L
    var http_request_cost = 0L
    var body_size = 0L //Bytes
    var address = "" //dns解析地址
}
