/*
 * Casts the pipeline input to ConnMessage, logs it at debug level tagged with the channel id, and
 * returns the same object unchanged.
 */
package app.codec.decode;

import app.conn.message.ConnMessage;
import app.conn.util.ConnLog;
import app.transport.AHChannel;
import app.transport.codec.CodecPipeline;

/** Last inbound stage: logs the decoded message. */
public class MessageDecoder implements CodecPipeline.Stage {
    @Override
    public Object apply(AHChannel<?> channel, Object input) {
        ConnMessage msg = (ConnMessage) input;
        ConnLog.debug("MessageDecoder", String.format("[%s] receive %s", channel.getId(), msg));
        return msg;
    }
}
