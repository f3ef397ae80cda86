/*
 * Payload that TraceRouteTask converts into radar_data: packet settings plus traceroute text.
 */
package net.bridatro.traceroute

class TraceRouteDetail(val packet_size: Long,val packet_cnt_per: Long,val detail: String)
