/*
 * Contract for one probe kind: type names it, executeTask starts it under the run's start tag, and
 * stop ends it early.
 */
package app.sdk.radar.task.core

/**
 * One probe kind of a dial run. DialTester runs the tasks one after another; each tells its
 * callback once, when all its probes are done or when it was stopped.
 */
interface DialTask {
    val type: String

    fun executeTask(startTimeTag: String, callback: DialCallback)

    fun stop()
}
