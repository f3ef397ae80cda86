/*
 * Writes a debug line with each outbound message's cmd and sequence value, then returns the same
 * message unaltered as its result.
 */
package app.handler.outbound;

import app.conn.message.ConnMessage;
import app.conn.util.ConnLog;
import app.transport.handler.HandlerPipeline;

/** Logs each outbound message. */
public class OutboundHandler implements HandlerPipeline.Handler<ConnMessage> {
    @Override
    public ConnMessage handle(ConnMessage message) {
        ConnLog.debug("OutboundHandler", "send " + message.cmd + " seq=" + message.sequence.getValue());
        return message;
    }
}
