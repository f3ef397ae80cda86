/*
 * Timeout event for login: it passes the fixed code 1, the elapsed cost, the channel type and the
 * address to TimeoutEvent. LoginController passes the timer's delay as the cost.
 */
package app.login.event;

import app.conn.address.Address;
import app.retry.TimeoutEvent;

public class LoginTimeoutEvent extends TimeoutEvent {

  public LoginTimeoutEvent(long cost, String type, Address address) {
    super(1, cost, type, address);
  }

  @Override
  public String toString() {
    return "LoginTimeoutEvent{" +
        "code=" + code +
        ", cost=" + cost +
        ", type='" + type + '\'' +
        ", address=" + address +
        '}';
  }
}
