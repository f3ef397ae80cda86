/*
 * Adapts the TraceRouteListener interface to lambdas: each setter replaces any earlier callback
 * for its event, and each listener method forwards to its stored callback. An event that arrives
 * before its callback is set is silently dropped.
 */
package com.pelmeren.traceroute

class TraceRouteDispatcher : TraceRouteListener {
    private var successCallback: ((TraceRouteResult) -> Unit)? = null

    fun setOnSuccess(
        success: (TraceRouteResult) -> Unit,
    ) {
        successCallback = success
    }

    private var updateCallback: ((String) -> Unit)? = null

    fun setOnUpdate(
        update: (String) -> Unit,
    ) {
        updateCallback= update
    }

    private var failedCallback: ((Int,String) -> Unit)? = null

    fun setOnFailed(
        failed: (Int,String) -> Unit,
    ) {
        failedCallback = failed
    }

    override fun onSuccess(traceRouteResult: TraceRouteResult) {
        successCallback?.invoke(traceRouteResult)
    }

    override fun onUpdate(text: String) {
        updateCallback?.invoke(text)
    }

    override fun onFailed(code: Int, reason: String) {
        failedCallback?.invoke(code, reason)
    }
}
