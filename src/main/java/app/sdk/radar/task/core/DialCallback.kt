/*
 * Exactly one of these ends a DialTask: onComplete, or onInterrupted with a reason.
 */
package app.sdk.radar.task.core

interface DialCallback {
    fun onComplete()

    fun onInterrupted(msg: String)
}
