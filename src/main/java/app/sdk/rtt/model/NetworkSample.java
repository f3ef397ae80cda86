/*
 * An RttReport of type "http"; statusCode is its only mutable field and stays 0 unless set after
 * construction.
 */
package app.sdk.rtt.model;

/** An HTTP exchange: total time, response size and the time spent waiting before the request. */
public class NetworkSample extends RttReport {
    public final double sizeInKB;
    public final double waitTime;
    public int statusCode;

    public NetworkSample(double total, double sizeInKB, double waitTime) {
        super(total, "http");
        this.sizeInKB = sizeInKB;
        this.waitTime = waitTime;
    }
}
