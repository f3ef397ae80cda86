/*
 * Base round-trip sample; time is read from the wall clock at construction, and ScoreCalculator
 * uses it to keep five-minute windows.
 */
package app.sdk.rtt.model;

/** One round-trip sample (ms) of a kind of traffic, stamped when taken. */
public class RttReport {
    public final double rtt;
    public final String type;
    public final long time = System.currentTimeMillis();

    public RttReport(double rtt, String type) {
        this.rtt = rtt;
        this.type = type;
    }
}
