/*
 * Applies a supplied byte transform to an outgoing message body in place and returns the same
 * instance, skipping commands in ConnSettings.noEncryptTypes and empty bodies. A transform failure
 * is logged and wrapped in the unchecked ConnException, so encrypt declares no checked exception.
 * The nested event type only bundles a cause, a message and a type string for reporting.
 */
package app.conn.codec;

import androidx.annotation.NonNull;

import app.protocol.constants.ConnSettings;
import app.conn.error.ConnException;
import app.conn.message.ConnMessage;
import app.conn.util.ByteUtils;
import app.conn.util.ConnLog;

import java.util.function.Function;

public class EncryptHelper {

    @NonNull
    private final Function<byte[], byte[]> transform;

    public EncryptHelper(@NonNull Function<byte[], byte[]> transform) {
        this.transform = transform;
    }

    @NonNull
    public ConnMessage encrypt(@NonNull ConnMessage cm) {
        // The command check comes before the body check here, the reverse of DecryptHelper; both
        // orders give the same result.
        if (ConnSettings.noEncryptTypes.contains(cm.cmd)) {
            return cm;
        }
        byte[] body = cm.getBody();
        if (ByteUtils.isEmpty(body)) {
            return cm;
        }
        byte[] encrypted;
        try {
            encrypted = transform.apply(body);
            cm.setBody(encrypted, true);
        } catch (Exception e) {
            ConnLog.error("EncryptBodyHelper", "encrypt", e);
            throw new ConnException(e);
        }
        return cm;
    }

    public static class EncryptFailEvent {
        public final Throwable cause;
        public final ConnMessage message;
        public final String type;

        public EncryptFailEvent(Throwable cause, ConnMessage message, String type) {
            this.cause = cause;
            this.message = message;
            this.type = type;
        }

        @Override
        public String toString() {
            return "EncryptFailEvent{"
                + "cause="
                + cause
                + ", "
                + "msg="
                + message
                + ", "
                + "type='"
                + type
                + '\''
                + '}';
        }
    }
}
