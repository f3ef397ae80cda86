/*
 * Immutable network-quality result built by ScoreCalculator.
 */
package app.sdk.rtt.model;

/** The network's state from recent round trips: scores 0-100 and the mean rtt (ms). */
public class ChannelInfo {
    /**
     * ScoreCalculator stores the window's mean rtt here, truncated to whole milliseconds.
     */
    public final int rttThreshold;
    public final int delayScore;
    public final int stabilityScore;
    /**
     * One of good, normal, poor or unknown when built by ScoreCalculator.
     */
    private final String netStatus;

    public ChannelInfo(int rttThreshold, int delayScore, int stabilityScore, String netStatus) {
        this.rttThreshold = rttThreshold;
        this.delayScore = delayScore;
        this.stabilityScore = stabilityScore;
        this.netStatus = netStatus;
    }

    public String getNetStatus() {
        return netStatus;
    }
}
