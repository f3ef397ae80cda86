/*
 * Serializes the finished ConnMessage into frame bytes through MessageCodec; input of any other
 * type fails the cast.
 */
package app.codec.encode;

import app.conn.codec.MessageCodec;
import app.conn.message.ConnMessage;
import app.transport.AHChannel;
import app.transport.codec.CodecPipeline;

/** Last outbound stage: the frame bytes. */
public class PacketEncoder implements CodecPipeline.Stage {
    @Override
    public Object apply(AHChannel<?> channel, Object input) {
        return MessageCodec.encode((ConnMessage) input);
    }
}
