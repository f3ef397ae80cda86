/*
 * Decides whether a received message is the reply to a given request.
 */
package app.conn.send;

import app.conn.message.ConnMessage;

/**
 * 负责消息匹配的接口，子类根据自己的具体情况匹配。
 */
public interface MessageMatcher {
    boolean matches(ConnMessage request, ConnMessage response);
}
