package app.core.tcpping.conn.handler;

/**
 * Marks the TCP ping pipeline's handlers, which TcpPingUtils.removeTcpPingHandlers takes out
 * before the channel is closed.
 */
public interface ConnHandler {
}
