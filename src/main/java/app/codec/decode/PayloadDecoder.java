/*
 * Turns raw inbound frame bytes into a ConnMessage in three steps: parse the frame, decrypt the
 * body, then unzip it.
 */
package app.codec.decode;

import java.util.function.Supplier;

import app.conn.codec.DecryptHelper;
import app.conn.codec.MessageCodec;
import app.conn.codec.UnzipHelper;
import app.conn.message.ConnMessage;
import app.helper.ConnHelper;
import app.transport.AHChannel;
import app.transport.codec.CodecPipeline;

/**
 * First inbound stage: frame bytes to a message, its body opened with the session key and then
 * gunzipped (each skipped for the exempt commands).
 */
public class PayloadDecoder implements CodecPipeline.Stage {
    private final Supplier<ConnHelper> helper;

    public PayloadDecoder(Supplier<ConnHelper> helper) {
        this.helper = helper;
    }

    @Override
    public Object apply(AHChannel<?> channel, Object input) throws Exception {
        ConnMessage msg = MessageCodec.decodeBytes((byte[]) input);
        // The supplier is asked on every message, so the decryptor in use is whichever ConnHelper
        // it yields at that moment. Decryption comes before unzipping because the body can be
        // gunzipped only once it is opened.
        msg = new DecryptHelper(helper.get().decryptor()).decrypt(msg);
        return new UnzipHelper().unzip(msg);
    }
}
