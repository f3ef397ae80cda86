/*
 * Value holder whose equality and hash depend only on code and message; empty() gives code -1 with
 * an empty message.
 */
package com.pelmeren.traceroute

class TraceRouteResult constructor(
    var code: Int,
    var message: String,
) {


    override fun equals(other: Any?): Boolean {
        return this === other || (other is TraceRouteResult && this.code == other.code && this.message == other.message)
    }

    override fun hashCode(): Int {
        // Standard 31-multiplier combination, e.g. code 2 gives 62 plus the message hash.
        var i = this.code
        i = i * 31 + this.message.hashCode()
        return i
    }

    override fun toString(): String {
        return "TraceRouteResult(code=${this.code}, message=${this.message})"
    }

    companion object {
        fun empty(): TraceRouteResult {
            return TraceRouteResult(-1, "")
        }
    }
}
