/*
 * Timeout event for heartbeats: it passes the fixed code 4, the elapsed cost, the channel type and
 * the address to TimeoutEvent, and toString prints those inherited fields.
 */
package app.heartbeat.event;

import app.conn.address.Address;
import app.retry.TimeoutEvent;

public class HeartbeatTimeoutEvent extends TimeoutEvent {

  public HeartbeatTimeoutEvent(long cost, String type, Address address) {
    super(4, cost, type, address);
  }

  @Override
  public String toString() {
    return "HeartbeatTimeoutEvent{" +
        "code=" + code +
        ", cost=" + cost +
        ", type='" + type + '\'' +
        ", address=" + address +
        '}';
  }
}
