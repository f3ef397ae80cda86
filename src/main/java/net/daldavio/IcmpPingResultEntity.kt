/*
 * Turns the text printed by a ping command into numeric statistics: packet counts, loss fraction,
 * first TTL seen and round-trip min/avg/max/deviation. parse runs one lookaround regex per figure
 * over the whole output, so each field takes the first match anywhere in the text. The raw text is
 * kept in origin_data. The timing fields are set only when a summary line with exactly four
 * slash-separated numbers is found; otherwise they stay 0.
 */
package net.daldavio

import android.util.Log
import app.radar.data.toFloatOrDefault
import app.radar.data.toIntOrDefault

class IcmpPingResultEntity {
    /**
     * 发送包数量
     */
    var transmitted: Int = 0

    /**
     * 收到包数量
     */
    var received: Int = 0

    /**
     * 丢包率(0.0为不丢包,1.0为全部丢失)
     */
    var lossrate: Float = 1f

    /**
     * 当前的 ttl
     */
    var ttl_current: Int = 0

    /**
     * ping包的大小
     */
    var packet_size: Long = 0

    /**
     * 包往返时间最小值(单位毫秒)
     */
    var rttmin: Int = 0

    /**
     * 包往返时间平均值(单位毫秒)
     */
    var rttavg: Int = 0

    /**
     * 包往返时间最大值(单位毫秒)
     */
    var rttmax: Int = 0

    /**
     * 源数据
     */
    var origin_data: String = ""

    /**
     * 包往返时间的标准偏差
     */
    var stddev: Int = 0

    companion object {
        // TOTAL
        private const val MATCH_TRANSMITTED = "[0-9]+(?= *packets transmitted)"

        // RECEIVED
        private const val MATCH_RECEIVED = "[0-9]+(?= *(packets )?received)"

        // LOSS
        private const val MATCH_LOSS = "[0-9.]+(?=% *packet loss)"

        // TTL 显示网络包的存活时间
        private const val MATCH_TTL = "(?<=ttl=)[0-9]+(?=\\b)"

        // 统计
        private const val MATCH_STATIC = "(?<=min/avg/max/((stddev)|(mdev)) = )[0-9./]+"

        /**
         * Never throws on missing figures; each absent match falls back to 0.
         */
        fun parse(pingResultStr: String): IcmpPingResultEntity {
            val pingResultModel = IcmpPingResultEntity()
            pingResultModel.transmitted =
                Regex(MATCH_TRANSMITTED).find(pingResultStr)?.value?.toIntOrDefault() ?: 0
            pingResultModel.received =
                Regex(MATCH_RECEIVED).find(pingResultStr)?.value?.toIntOrDefault() ?: 0
            val lossRate = Regex(MATCH_LOSS).find(pingResultStr)?.value?.toFloatOrDefault() ?: 0f
            // The regex captures the percent, e.g. 25.0 from "25.0% packet loss", so this stores
            // 0.25; with no match it stores 0, not the field's default of 1.
            pingResultModel.lossrate = lossRate / 100

            pingResultModel.ttl_current =
                Regex(MATCH_TTL).find(pingResultStr)?.value?.toIntOrDefault(0) ?: 0
            pingResultModel.origin_data = pingResultStr

            // The lookbehind accepts either label, so "min/avg/max/mdev = 1.2/3.4/5.6/0.7 ms"
            // yields "1.2/3.4/5.6/0.7".
            val staticResultStr = Regex(MATCH_STATIC).find(pingResultStr)?.value
            if (staticResultStr.isNullOrBlank()) {
                return pingResultModel
            }

            // min/avg/max/stddev
            val split = staticResultStr.split('/')
            // Any other count means the numbers cannot be mapped to min/avg/max/stddev, so the
            // timing fields stay 0.
            if (split.size != 4) {
                Log.d("IcmpPingResultEntity", "static data parse error")
                return pingResultModel
            }

            // toInt truncates toward zero, so 3.9 ms is stored as 3.
            pingResultModel.rttmin = split[0].toFloatOrDefault().toInt()
            pingResultModel.rttavg = split[1].toFloatOrDefault().toInt()
            pingResultModel.rttmax = split[2].toFloatOrDefault().toInt()
            pingResultModel.stddev = split[3].toFloatOrDefault().toInt()
            return pingResultModel
        }
    }
}
