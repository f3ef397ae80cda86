/*
 * An RttReport fixed to type "dns" that carries one DNS round-trip time.
 */
package app.sdk.rtt.model;

/** A DNS ping time. */
public class DnsReport extends RttReport {
    public DnsReport(double rtt) {
        super(rtt, "dns");
    }
}
