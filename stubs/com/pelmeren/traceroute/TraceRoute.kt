package com.pelmeren.traceroute

import android.os.Handler
import android.os.Looper

/**
 * Stands in for the traceroute library's JNI core (com.wandroid:traceroute, renamed here), whose
 * native code cannot load on a JVM. It runs the system `traceroute` with the same arguments
 * (args[0] is the program name, as for the native main) and, like the library, posts each output
 * line, then the result or the failure, to the main thread. The callback is global.
 */
object TraceRoute {

    private val handler by lazy { Handler(Looper.getMainLooper()) }

    @Volatile
    private var callback: TraceRouteListener? = null

    fun setCallback(block: TraceRouteDispatcher.() -> Unit) {
        callback = TraceRouteDispatcher().apply(block)
    }

    @Synchronized
    fun traceRoute(args: Array<String>): TraceRouteResult {
        val output = StringBuilder()
        val result = try {
            val cmd = arrayOf("traceroute") + args.copyOfRange(1, args.size)
            val process = ProcessBuilder(*cmd).redirectErrorStream(true).start()
            process.inputStream.bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    output.append(line).append('\n')
                    val text = line + "\n"
                    handler.post { callback?.onUpdate(text) }
                }
            }
            TraceRouteResult(process.waitFor(), output.toString())
        } catch (e: Exception) {
            TraceRouteResult(-1, e.toString())
        }
        val listener = callback
        handler.post {
            if (result.code == 0) {
                listener?.onSuccess(result)
            } else {
                listener?.onFailed(result.code, result.message)
            }
        }
        return result
    }
}
