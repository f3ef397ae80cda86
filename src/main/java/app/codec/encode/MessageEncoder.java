package app.codec.encode;

import app.conn.message.ConnMessage;
import app.protocol.constants.EncryptFlags;
import app.transport.AHChannel;
import app.transport.codec.CodecPipeline;

import tech.fenmeria.comm.conn.core.uint.UInt8;

/**
 * First outbound stage: a message that carries an extension header gets the flag bit that makes
 * MessageCodec write it.
 */
public class MessageEncoder implements CodecPipeline.Stage {
    @Override
    public Object apply(AHChannel<?> channel, Object input) {
        ConnMessage msg = (ConnMessage) input;
        if (msg.getExtHeader() != null && !EncryptFlags.hasExtHeader(msg.flags.getValue())) {
            msg.flags = UInt8.of(msg.flags.getValue() | 0x80);
        }
        return msg;
    }
}
