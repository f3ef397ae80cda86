/*
 * Traceroute settings: the base ping fields plus probes per hop, packet size and maximum hop
 * count, which TraceRouteTask turns into traceroute arguments.
 */
package net.bridatro.traceroute

import app.radar.base.BasePingConfig

class TraceRouteConfig(
    open: Boolean,
    total: Long,
    interval: Long,
    val packet_cnt_per: Long,
    val packet_size: Long,
    val hops: Long,
    hosts: List<String>
) : BasePingConfig(open, total, interval, hosts) {
    override fun toString(): String {
        return "TraceRouteConfigModel(open=$open, total=$total, interval=$interval, packet_cnt_per=$packet_cnt_per, packet_size=$packet_size, hops=$hops)"
    }
}
