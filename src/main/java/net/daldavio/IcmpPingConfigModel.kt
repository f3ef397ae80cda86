/*
 * Holds ICMP ping settings: the base open, total, interval and hosts values go to BasePingConfig,
 * plus a per-host packet count and a packet size.
 */
package net.daldavio

import app.radar.base.BasePingConfig

class IcmpPingConfigModel(
    open: Boolean,
    total: Long,
    interval: Long,
    /**
     * 平均每个域名的 ping 数量
     */
    val packet_cnt_per: Long,
    /**
     * ping包的大小
     */
    val packet_size: Long,
    hosts: MutableList<String>
) : BasePingConfig(open, total, interval, hosts) {

    /**
     * Prints the base-class fields first, then the two ICMP-specific ones.
     */
    override fun toString(): String {
        return "IcmpPingConfigModel(" +
                "open=$open, " +
                "total=$total, " +
                "interval=$interval, " +
                "hosts=$hosts, " +
                "packet_cnt_per=$packet_cnt_per, " +
                "packet_size=$packet_size" +
                ")"
    }
}
