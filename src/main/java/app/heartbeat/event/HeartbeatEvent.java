/*
 * Immutable value holding one heartbeat's round-trip time and the channel type; note the
 * constructor takes rtt before type.
 */
package app.heartbeat.event;

public class HeartbeatEvent {

  public final String type;
  public final long rtt;

  public HeartbeatEvent(long rtt, String type) {
    this.rtt = rtt;
    this.type = type;
  }

  @Override
  public String toString() {
    return "HeartbeatEvent{" +
        "type=" + type +
        ", rtt=" + rtt +
        '}';
  }
}
