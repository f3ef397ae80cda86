/*
 * Empty marker interface implemented by this channel's Netty pipeline handlers.
 */
package tech.fenmeria.comm.conn.tcp_channel.handler;

public interface TcpHandler {
}
