/*
 * Keeps the extension-header flag bit of an outbound message consistent with whether an extension
 * header is attached. It changes flags in place and returns the same message.
 */
package app.codec.encode;

import app.conn.message.ConnMessage;
import app.protocol.constants.EncryptFlags;
import app.transport.AHChannel;
import app.transport.codec.CodecPipeline;

import tech.fenmeria.comm.conn.core.uint.UInt8;

/**
 * First outbound stage: the flag bit 0x80 is set exactly when the message carries an extension
 * header, so MessageCodec writes it and the receiver expects no header that is not there.
 */
public class MessageEncoder implements CodecPipeline.Stage {
    @Override
    public Object apply(AHChannel<?> channel, Object input) {
        ConnMessage msg = (ConnMessage) input;
        boolean announced = EncryptFlags.hasExtHeader(msg.flags.getValue());
        // Only a mismatch changes flags, and only bit 0x80. For example, flags 0x05 with a header
        // become 0x85, and flags 0x85 without one become 0x05; all other bits are kept.
        if (msg.getExtHeader() != null && !announced) {
            msg.flags = UInt8.of(msg.flags.getValue() | 0x80);
        } else if (msg.getExtHeader() == null && announced) {
            msg.flags = UInt8.of(msg.flags.getValue() & 0x7f);
        }
        return msg;
    }
}
