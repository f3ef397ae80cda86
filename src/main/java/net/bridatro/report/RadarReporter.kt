/*
 * Hands each filled DialRadarInfo record to the tracker singleton through trackObject.
 */
package net.bridatro.report

import app.tracker.IkTracker

object RadarReporter {
    fun report(info: DialRadarInfo) {
        IkTracker.getInstance().trackObject(info)
    }
}
