package net.bridatro.report

import app.tracker.EventTracker

object RadarReporter {
    /**
     * Passes the record straight to the event tracker; nothing is filtered or batched here.
     */
    fun report(info: DialRadarInfo) {
        EventTracker.getInstance().trackObject(info)
    }
}
