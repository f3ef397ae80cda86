package net.bridatro.tcpping

import app.radar.base.BasePingConfig

/**
 * TCP ping settings: the base ping fields plus a packet size and a session value, which
 * TcpPingTask passes to TcpPingClient for each address.
 */
class TcpPingConfig(
    open: Boolean,
    total: Long,
    interval: Long,
    val packet_size: Long,
    val session: Long,
    hosts: List<String>
) : BasePingConfig(open, total, interval, hosts) {
    override fun toString(): String {
        return "TcpPingConfigModel(open=$open, total=$total, interval=$interval, hosts=$hosts, packet_size=$packet_size, session=$session)"
    }
}
