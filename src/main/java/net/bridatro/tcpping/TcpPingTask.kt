/*
 * Runs one TCP ping probe per address and reports it as a DialRadarInfo record. ping parses the
 * address; for a valid one startPing creates a TcpPingClient, connects with the user's uid, pings,
 * and hands the resulting PingReport to saveRecord before calling onFinish. An invalid address is
 * recorded at once with code 500 and never reaches the client. Each callback path in startPing
 * calls finish once and then closes the client.
 */
package net.bridatro.tcpping

import android.text.TextUtils
import app.atom.model.AtomSdk
import app.log.Logger
import app.radar.base.BasePingTask
import app.base.network.util.AppContextProvider
import app.radar.data.RadarDataUtils
import app.tcpping.TcpPingClient
import app.tcpping.conn.PingConnectionListener
import app.tcpping.report.PingCallback
import app.tcpping.report.PingReport
import app.tcpping.util.SocketAddressUtils
import net.bridatro.report.DialRadarInfo
import net.bridatro.report.RadarReporter
import java.util.concurrent.ScheduledExecutorService

class TcpPingTask(config: TcpPingConfig, dialRadarName: String, scheduler: ScheduledExecutorService) :
    BasePingTask<TcpPingConfig>(config, dialRadarName, scheduler) {
    override val mode: String
        get() = "tcpping"

    override fun ping(address: String, config: TcpPingConfig, parentTaskTag: String, onFinish: () -> Unit) {
        val packetSize = config.packet_size
        val session = config.session
        val info = SocketAddressUtils.parse(address)
        if (SocketAddressUtils.isValid(info)) {
            // The non-null assertion relies on isValid having accepted info.
            val host = info!!.hostName
            val port = info.port
            // Taken before connecting, so the recorded duration covers connection setup as well as
            // the ping.
            val startTime = System.currentTimeMillis()
            startPing(host, port, session, packetSize) { report ->
                val endTime = System.currentTimeMillis()
                saveRecord(parentTaskTag, address, startTime, endTime, report)
                Logger.info(logTag, "Tcp Ping 拨测结果 $report")
                onFinish()
            }
        } else {
            // Start and end use the same timestamp, so an invalid address is recorded with zero
            // duration.
            val currentTime = System.currentTimeMillis()
            val report = PingReport().apply {
                success = false
                errorCode = 500
                errorMsg = "invalid address: $address"
            }
            saveRecord(parentTaskTag, address, currentTime, currentTime, report)
            onFinish()
        }
    }

    private fun saveRecord(
        parentTaskId: String?,
        host: String,
        startTime: Long,
        endTime: Long,
        report: PingReport
    ) {
        RadarReporter.report(DialRadarInfo().apply {
            // The id combines the parent tag, the base task's taskIndex and the mode "tcpping".
            task_id = RadarDataUtils.makeTaskId(parentTaskId, taskIndex, this@TcpPingTask.mode)
            this.dial_radar_name = dialRadarName
            this.mode = this@TcpPingTask.mode
            this.start_time = startTime
            this.end_time = endTime
            this.host = host
            // On success this is whatever error code the client left in its report; no code is
            // forced here.
            this.resp_code = report.errorCode
            this.resp_error_msg = report.errorMsg
            this.radar_data = RadarDataUtils.toRadarData(report.data)
        })
    }

    private fun startPing(
        host: String,
        port: Int,
        session: Long,
        packetSize: Long,
        finish: (report: PingReport) -> Unit
    ) {
        val context = AppContextProvider.getContext()
        val client = TcpPingClient(context, host, port, session, 10)

        // Stays 0 when the uid is null or empty; a non-empty uid that is not numeric makes toLong
        // throw.
        var uid: Long = 0
        AtomSdk.getInstance().atomModel.uid?.let { uidStr ->
            if (!TextUtils.isEmpty(uidStr)) {
                uid = uidStr.toLong()
            }
        }
        // A local helper, so every callback closes the same client after reporting.
        fun close() = client.close()
        client.connect(uid, object : PingConnectionListener {
            override fun onSuccess(time: Long) {
                // Pinging starts only after the connection succeeds; both ping outcomes pass the
                // client's report through unchanged, so a failed ping still reports its data.
                client.ping(packetSize, 10, object : PingCallback {
                    override fun onSuccess(report: PingReport) {
                        finish(report)
                        close()
                    }

                    override fun onFailure(code: Int, errorMsg: String, e: Throwable?, report: PingReport) {
                        finish(report)
                        close()
                    }
                })
            }

            // A connect failure has no client report, so one is built from the listener's code and
            // the throwable's text; the duration is not recorded.
            override fun onFailure(code: Int, throwable: Throwable, duration: Long) {
                val report = PingReport().apply {
                    success = false
                    errorCode = code
                    errorMsg = throwable.toString()
                }
                finish(report)
                close()
            }
        })
    }

}
