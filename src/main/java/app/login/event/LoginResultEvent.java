/*
 * Records the outcome of one login attempt for listeners: whether it succeeded, the server or
 * send-failure code, a message text, the time since login started, and the channel type, user id
 * and address. Every field except text is final.
 */
package app.login.event;

import app.conn.address.Address;

import tech.fenmeria.comm.conn.core.uint.UInt16;

public class LoginResultEvent {

  /**
   * 是否成功
   */
  public final boolean success;
  /**
   * 响应码
   */
  public final UInt16 resCode;
  /**
   * 登录耗时
   */
  public final long cost;
  /**
   * 消息说明
   */
  public String text;
  public final String type;
  /**
   * 用户id
   */
  public final long uid;
  public final Address address;

  /**
   * Parameter order differs from field order: text comes before resCode here.
   */
  public LoginResultEvent(boolean success, String text, UInt16 resCode, long cost, String type, long uid, Address address) {
    this.success = success;
    this.resCode = resCode;
    this.cost = cost;
    this.text = text;
    this.type = type;
    this.uid = uid;
    this.address = address;
  }

  @Override
  public String toString() {
    return "LoginResultEvent{" +
        "success=" + success +
        ", resCode=" + resCode +
        ", text='" + text + '\'' +
        ", cost=" + cost +
        ", type='" + type + '\'' +
        ", uid=" + uid +
        ", address=" + address +
        '}';
  }
}
