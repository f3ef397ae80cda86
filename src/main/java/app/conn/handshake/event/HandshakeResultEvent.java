/*
 * Holds the outcome of one handshake and is built for both success and failure. resCode is the
 * server's code, or the send error code when the request was never sent.
 */
package app.conn.handshake.event;

import app.conn.address.Address;

import tech.fenmeria.comm.conn.core.uint.UInt16;

public final class HandshakeResultEvent {

    public final boolean success;
    public final UInt16 resCode;
    /**
     * Time from the latest start() to the outcome, in ByteUtils.now() units.
     */
    public final long cost;
    public final String type;
    public final long uid;
    /**
     * A fixed success text, or the failure reason.
     */
    public final String detail;
    public final Address address;

    public HandshakeResultEvent(boolean success, UInt16 resCode, long cost, String type, long uid, String detail, Address address) {
        this.success = success;
        this.resCode = resCode;
        this.cost = cost;
        this.type = type;
        this.uid = uid;
        this.detail = detail;
        this.address = address;
    }

    @Override
    public String toString() {
        return "HandshakeResultEvent{" +
                "success=" + success +
                ", resCode=" + resCode +
                ", cost=" + cost +
                ", type='" + type + '\'' +
                ", uid=" + uid +
                ", detail='" + detail + '\'' +
                ", address='" + address + '\'' +
                '}';
    }
}
