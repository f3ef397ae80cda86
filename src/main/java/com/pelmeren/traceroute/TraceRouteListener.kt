/*
 * Receives trace route progress text, a final result, or a failure code and reason.
 */
package com.pelmeren.traceroute

interface TraceRouteListener {
    fun onFailed(code: Int, reason: String)
    fun onSuccess(traceRouteResult: TraceRouteResult)
    fun onUpdate(text: String)
}
