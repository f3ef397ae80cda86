/*
 * An RttReport whose type label is chosen by the caller.
 */
package app.sdk.rtt.model;

/** A long-link heartbeat round trip. */
public class RttEvent extends RttReport {
    public RttEvent(double rtt, String type) {
        super(rtt, type);
    }
}
