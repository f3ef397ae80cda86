/*
 * Stamps each outgoing packet of one connection with a fresh sequence number and the version,
 * session and uid given at construction. It also serializes the JSON body as UTF-8 and records its
 * length. One factory per connection keeps the sequence numbers distinct within that connection.
 */
package app.tcpping.conn.core.message;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

import app.core.tcpping.conn.protocol.PingProtocol;
import tech.fenmeria.comm.conn.core.uint.UInt16;
import tech.fenmeria.comm.conn.core.uint.UInt32;

/**
 * Builds the packets of one connection: version, session and uid fixed, the seq counting up.
 */
public class MessageFactory {
    private final UInt16 version;
    private final UInt32 session;
    private final UInt32 uid;
    private final AtomicInteger seq = new AtomicInteger(0);

    public MessageFactory(UInt16 version, UInt32 session, long uid) {
        this.version = version;
        this.session = session;
        this.uid = UInt32.of(uid);
    }

    public PingProtocol create(UInt16 cmd, JSONObject body) {
        PingProtocol packet = new PingProtocol();
        packet.version = version;
        packet.cmd = cmd;
        // The seq is 16 bits and wraps, skipping 0.
        int next = seq.incrementAndGet() & 0xffff;
        if (next == 0) {
            next = seq.incrementAndGet() & 0xffff;
        }
        packet.seq = UInt16.of(next);
        packet.uid = uid;
        packet.session = session;
        packet.body = body == null ? PingProtocol.EMPTY_BYTES : body.toString().getBytes(PingProtocol.CHARSET_UTF8);
        packet.bodyLength = UInt16.of(packet.body.length);
        return packet;
    }
}
