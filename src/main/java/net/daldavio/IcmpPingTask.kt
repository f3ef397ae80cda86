/*
 * Runs one ICMP probe per call by launching the system ping, or ping6 for IPv6 addresses, as a
 * child process and then reporting the result. ping gets the command's full output through
 * PingRunner, times the run, classifies the text with PingOutcome and stamps the configured packet
 * size onto the parsed entity. It then fills a DialRadarInfo with mode, task id, host, timing,
 * code and error message and hands it to RadarReporter. onFinish is called last, after report
 * returns. PingRunner guards its process handle with a lock, and its finally block always ends the
 * process.
 */
package net.daldavio

import app.log.Logger
import app.radar.base.BasePingTask
import net.valteren.IpAddressUtils
import net.bridatro.report.DialRadarInfo
import net.bridatro.report.RadarReporter
import app.radar.data.RadarDataUtils
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.ScheduledExecutorService

/**
 * 通过 ping 命令来检测
 */
class IcmpPingTask(
    params: IcmpPingConfigModel,
    dialRadarName: String,
    scheduler: ScheduledExecutorService
) : BasePingTask<IcmpPingConfigModel>(params, dialRadarName, scheduler) {

    override val mode: String = "icmpping"

    override fun ping(
        address: String,
        params: IcmpPingConfigModel,
        parentTaskTag: String,
        onFinish: () -> Unit
    ) {
        // A new runner per call, so concurrent pings never share a process handle.
        val pinger = PingRunner()
        val start = System.currentTimeMillis()
        // Blocks until the process exits; gives empty text for a rejected address, or whatever was
        // read if the run failed.
        val pingStr = pinger.runPing(address, params.packet_cnt_per, params.packet_size)
        val end = System.currentTimeMillis()
        val parseResult = PingOutcome.fromOutput(pingStr)
        // Null-safe, though fromOutput as shown always sets an entity.
        parseResult.entity?.packet_size = params.packet_size
        Logger.i(logTag, "Icmp Ping 拨测结果 $pingStr")

        val dialRadarInfo = DialRadarInfo()
        dialRadarInfo.mode = mode
        dialRadarInfo.task_id =
            RadarDataUtils.makeTaskId(parentTaskTag, taskIndex, mode)
        dialRadarInfo.dial_radar_name = dialRadarName
        dialRadarInfo.start_time = start
        dialRadarInfo.end_time = end
        dialRadarInfo.host = address
        dialRadarInfo.resp_code = parseResult.code
        dialRadarInfo.resp_error_msg = parseResult.errorMsg
        dialRadarInfo.radar_data = RadarDataUtils.toRadarData(parseResult.entity)

        RadarReporter.report(dialRadarInfo)
        onFinish()
    }

    private class PingRunner {
        @Volatile
        private var process: Process? = null
        fun runPing(address: String, count: Long, packetSize: Long): String {
            val sb = StringBuilder()
            // An address starting with '-' would be read by ping as an option, so it is refused;
            // the empty result later becomes code 500.
            if (address.startsWith("-")) {
                Logger.i("Icmp Ping", "ping 地址无效: $address")
                return sb.toString()
            }
            val program = if (IpAddressUtils.isIpv6Address(address)) {
                "ping6"
            } else {
                "ping"
            }
            // Arguments go as an array, not a shell string, e.g. ping -c 4 -s 56 10.0.0.1.
            val cmd = arrayOf(program, "-c", count.toString(), "-s", packetSize.toString(), address)
            var reader: BufferedReader? = null
            try {
                synchronized(this) {
                    process = Runtime.getRuntime().exec(cmd)
                }
                reader = BufferedReader(InputStreamReader(process!!.inputStream))
                // forEachLine strips line endings, so each is added back to keep the output
                // line-based for the regexes.
                reader.forEachLine {
                    sb.append(it).append("\n")
                }
                process!!.waitFor()
            } catch (e: Throwable) {
                Logger.i("Icmp Ping", "ping 任务异常中断，cmd: ${cmd.joinToString(" ")}")
                e.printStackTrace()
            } finally {
                reader?.let {
                    try {
                        it.close()
                    } catch (ignore: Exception) {

                    }
                }
                // Runs even after a normal exit, so the handle is always cleared.
                destroyProcess()
            }
            return sb.toString()
        }

        fun destroyProcess() {
            synchronized(this) {
                process?.destroy()
                process = null
            }
        }
    }

}
