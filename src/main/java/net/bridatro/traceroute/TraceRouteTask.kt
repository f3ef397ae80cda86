/*
 * Runs one traceroute per address through the TraceRoute library and reports each outcome as a
 * DialRadarInfo record. ping records the start time and launches TraceRouteLauncher with the
 * config's hops, probes per hop and packet size. Either callback builds a TraceRouteDetail, saves
 * a record and calls onFinish. Success records code 0 with the library's message; failure records
 * code 500, with the library's code and message in both the error text and the detail.
 */
package net.bridatro.traceroute

import app.log.Logger
import app.radar.base.BasePingTask
import app.radar.data.RadarDataUtils
import com.pelmeren.traceroute.TraceRoute
import com.pelmeren.traceroute.TraceRouteResult
import java.util.concurrent.ScheduledExecutorService
import net.bridatro.report.DialRadarInfo
import net.bridatro.report.RadarReporter

class TraceRouteTask(params: TraceRouteConfig, dialRadarName: String, scheduler: ScheduledExecutorService) :
    BasePingTask<TraceRouteConfig>(params, dialRadarName, scheduler) {

    override val mode: String
        get() = "tracert"

    override fun ping(address: String, params: TraceRouteConfig, parentTaskTag: String, onFinish: () -> Unit) {
        val hops = params.hops
        val packetCntPer = params.packet_cnt_per
        val packetSize = params.packet_size
        // Taken before launch, so the duration covers the whole trace.
        val startTime = System.currentTimeMillis()
        TraceRouteLauncher().launch(
            address,
            hops,
            packetCntPer,
            packetSize,
            { result ->
                val s = "traceroute 拨测结果：\n ${result.message}"
                Logger.debug(logTag, s)
                val endTime = System.currentTimeMillis()
                // The success text is the library's message followed by a "traceroute finish"
                // terminator line.
                val detail = TraceRouteDetail(params.packet_size, params.packet_cnt_per, "${result.message}traceroute finish\n")
                saveRecord(parentTaskTag, detail, startTime, endTime, address, 0)
                onFinish()
            },
            { code, errorMsg ->
                val s = "code: $code, error_msg: $errorMsg"
                Logger.debug(logTag, "traceroute 任务失败, $s")
                val endTime = System.currentTimeMillis()
                // The library's own failure code appears only in the text; resp_code is always 500
                // here.
                saveRecord(
                    parentTaskTag,
                    TraceRouteDetail(params.packet_size, params.packet_cnt_per, s),
                    startTime,
                    endTime,
                    address,
                    500,
                    s
                )
                onFinish()
            })
    }

    /**
     * respErrorMsg defaults to empty, so success records carry no error text.
     */
    private fun saveRecord(
        parentTaskId: String?,
        radarInfo: TraceRouteDetail,
        startTime: Long,
        endTime: Long,
        host: String,
        respCode: Int,
        respErrorMsg: String = ""
    ) {
        RadarReporter.report(DialRadarInfo().apply {
            // The id combines the parent tag, the base task's taskIndex and the mode "tracert".
            task_id = RadarDataUtils.makeTaskId(parentTaskId, taskIndex, this@TraceRouteTask.mode)
            this.dial_radar_name = dialRadarName
            this.mode = this@TraceRouteTask.mode
            this.start_time = startTime
            this.end_time = endTime
            this.host = host
            this.resp_code = respCode
            this.resp_error_msg = respErrorMsg
            this.radar_data = RadarDataUtils.toRadarData(radarInfo)
        })
    }


    /**
     * A thin wrapper that wires the two lambdas into TraceRoute's callback and builds the
     * command-line arguments.
     */
    private class TraceRouteLauncher {

        /**
         * 启动 traceroute 任务
         * @param address
         * @param maxHops 最大的hops
         * @param packetCntPer 每次traceroute包的数量
         * @param packetSize 每次traceroute 包的大小
         * @param onSuccess 任务完成回调
         */
        fun launch(
            address: String,
            maxHops: Long,
            packetCntPer: Long,
            packetSize: Long,
            onSuccess: (TraceRouteResult) -> Unit,
            onFailed: (code: Int, errorMsg: String) -> Unit
        ) {
            // The callback is set on TraceRoute itself, not on a per-call instance, and must be
            // installed before traceRoute runs so results reach this launch's lambdas.
            TraceRoute.apply {
                setCallback {
                    setOnSuccess { result -> onSuccess(result) }
                    setOnFailed { code, errorMsg -> onFailed(code, errorMsg) }
                    // Progress updates are ignored; only the final result or failure is reported.
                    setOnUpdate {}
                }
            }
            // Uses traceroute-style options: "-m" takes the maximum hops and "-q" the probes per
            // hop, followed by the address and then the packet size; for example, hops 30, count 3
            // and size 52 give ["tracert","-m","30","-q","3",address,"52"].
            val arguments = arrayOf(
                "tracert",
                "-m",
                maxHops.toString(),
                "-q",
                packetCntPer.toString(),
                address,
                packetSize.toString()
            )
            TraceRoute.traceRoute(arguments)
        }
    }

}
