/*
 * Classifies ping output: null, blank, unknown or inaccessible host, or no statistics section
 * gives code 500 with the raw text and an empty entity; otherwise code 0 with a parsed entity.
 */
package net.daldavio

class PingOutcome {
    var code: Int = 0
    var entity: IcmpPingResultEntity? = null
    var errorMsg: String = ""

    companion object Factory {
        fun fromOutput(pingStr: String?): PingOutcome {
            if (pingStr.isNullOrBlank() ||
                pingStr.contains("unknown host", true) ||
                pingStr.contains("inaccessible", true) ||
                !pingStr.contains("ping statistics", true)
            ) {
                val pingResultModel = PingOutcome()
                pingResultModel.code = 500
                // The fallback text applies only to null; blank output keeps a blank message.
                pingResultModel.errorMsg = pingStr ?: "ping 执行失败"
                pingResultModel.entity = IcmpPingResultEntity()
                return pingResultModel
            }
            val pingResultModel = PingOutcome()
            pingResultModel.code = 0
            pingResultModel.entity = IcmpPingResultEntity.parse(pingStr)
            return pingResultModel
        }
    }
}
