/*
 * Reads the uid from its supplier on every message, so each header gets the id current at send
 * time.
 */
package app.handler.uid;

import org.json.JSONObject;

import java.util.function.Supplier;

import app.conn.message.ConnMessage;
import app.conn.util.ConnLog;
import app.transport.handler.HandlerPipeline;

/**
 * An outbound extension header without the user's id gets it as long-uid, as the subscribe
 * packet writes it.
 */
public class UidHandler implements HandlerPipeline.Handler<ConnMessage> {
    private final Supplier<Long> uid;

    public UidHandler(Supplier<Long> uid) {
        this.uid = uid;
    }

    @Override
    public ConnMessage handle(ConnMessage message) {
        JSONObject header = message.getHeader();
        // A null header, or one that already has long-uid, is left alone; setHeader writes the
        // changed object back to the message.
        if (header != null && !header.has("long-uid")) {
            try {
                header.put("long-uid", uid.get());
                message.setHeader(header);
            } catch (Exception e) {
                ConnLog.error("UidHandler", "add long-uid failed", e);
            }
        }
        return message;
    }
}
