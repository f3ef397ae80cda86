/*
 * Contract for starting channel connections for every registered type or for one type, asking
 * which types are still in progress, and cancelling.
 */
package app.base.comm.conn.core.strategy.connect;

import java.util.Set;

import app.connection.Connection;
import tech.fenmeria.comm.conn.core.uint.UInt64;

public interface
ConnectStrategy
{
    void connectAll(Connection exponent, UInt64 channelArgs);

    void connectType(Connection connection, UInt64 channelArgs, String type);

    boolean isConnecting();

    Set<String> getConnectingTypes();

    void cancel();
}
