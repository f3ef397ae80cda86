/*
 * Extends the shared ping settings with body_size, the POST payload length in bytes, and prints
 * every field in toString.
 */
package app.ping.http

import app.radar.base.BasePingConfig

class HttpPingConfig(
    open: Boolean,
    total: Long,
    interval: Long,
    val body_size: Long,
    hosts: List<String>
) : BasePingConfig(open, total, interval, hosts) {
    override fun toString(): String {
        return "HttpPingConfigModel(open=$open, total=$total, interval=$interval, " +
                " hosts=$hosts, body_size=$body_size)"
    }
}
