/*
 * A mutable record of one dial-radar probe result, annotated as a normal-priority, non-real-time
 * Quality tracker event; TcpPingTask and TraceRouteTask fill one per address and pass it to
 * RadarReporter.
 */
package net.bridatro.report

import app.tracker.annotation.Event
import app.tracker.constant.EventType
import app.tracker.event.Priority

@Event(md_etype = EventType.Quality, md_eid = "luban_dial_radar", md_priority = Priority.Normal, isRealTime = false)
class DialRadarInfo {
    var mode: String = ""
    var task_id: String = ""
    var dial_radar_name: String = ""
    var start_time: Long = 0
    var end_time: Long = 0
    var host: String = ""
    var resp_code: Int = 0
    var resp_error_msg: String = ""
    /**
     * This is the only nullable field; both tasks set it from RadarDataUtils.toRadarData.
     */
    var radar_data: String? = null
}
