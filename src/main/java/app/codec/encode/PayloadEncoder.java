/*
 * Encrypts an outbound message body with the encryptor of the current ConnHelper.
 */
package app.codec.encode;

import java.util.function.Supplier;

import app.conn.codec.EncryptHelper;
import app.conn.message.ConnMessage;
import app.helper.ConnHelper;
import app.transport.AHChannel;
import app.transport.codec.CodecPipeline;

/**
 * Seals the body with the channel's session key (EncryptHelper skips the exempt commands).
 */
public class PayloadEncoder implements CodecPipeline.Stage {
    private final Supplier<ConnHelper> helper;

    public PayloadEncoder(Supplier<ConnHelper> helper) {
        this.helper = helper;
    }

    @Override
    public Object apply(AHChannel<?> channel, Object input) {
        // The supplier is read for each message, so a new session key takes effect from the next
        // message; a fresh EncryptHelper wraps the encryptor every time.
        return new EncryptHelper(helper.get().encryptor()).encrypt((ConnMessage) input);
    }
}
