/*
 * Receives the outcome of TcpPingChannel.connect: either a success with its elapsed time, or a
 * failure code with its cause.
 */
package app.tcpping.conn;

public interface PingConnectionListener {

    void onSuccess(long costMs);

    void onFailure(int code, Throwable cause, long costMs);

}
