/*
 * Immutable record of one subscribe reply on one channel, built by ChannelDispatcher from the
 * reply's code and the channel's details.
 */
package app.sdk.comm.core.subscribe.event;

import tech.fenmeria.comm.conn.core.uint.UInt16;

/** The server's answer to a subscribe, resubscribe or unsubscribe on one channel. */
public class SubscribeResultEvent {
    public final UInt16 action;
    public final boolean success;
    public final UInt16 code;
    /**
     * Time from just before the send to the reply, taken as the difference of two ByteUtils.now
     * readings.
     */
    public final long cost;
    public final String subscribeId;
    public final String type;
    public final String ip;
    /**
     * Kept as text; ChannelDispatcher fills it with String.valueOf of the address port, and
     * toString prints it as ip:port.
     */
    public final String port;

    public SubscribeResultEvent(UInt16 action, boolean success, UInt16 code, long cost, String subscribeId,
                                String type, String ip, String port) {
        this.action = action;
        this.success = success;
        this.code = code;
        this.cost = cost;
        this.subscribeId = subscribeId;
        this.type = type;
        this.ip = ip;
        this.port = port;
    }

    @Override
    public String toString() {
        return "SubscribeResultEvent{action=" + action + ", success=" + success + ", code=" + code
                + ", cost=" + cost + ", subscribeId='" + subscribeId + "', type='" + type + "', address="
                + ip + ":" + port + '}';
    }
}
