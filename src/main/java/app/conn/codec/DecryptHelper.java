/*
 * Applies a supplied byte transform to a message body in place, unless the body is empty or the
 * command is listed in ConnSettings.noDecryptTypes. The same message instance is always returned,
 * and a failing transform is logged and rethrown unchanged.
 */
package app.conn.codec;

import androidx.annotation.NonNull;

import app.protocol.constants.ConnSettings;
import app.conn.message.ConnMessage;
import app.conn.util.ByteUtils;
import app.conn.util.ConnLog;

import java.util.function.Function;

public class DecryptHelper {

    @NonNull
    private final Function<byte[], byte[]> transform;

    public DecryptHelper(@NonNull Function<byte[], byte[]> transform) {
        this.transform = transform;
    }

    @NonNull
    public ConnMessage decrypt(@NonNull ConnMessage cm) throws Exception {
        byte[] encrypted = cm.getBody();
        if (ByteUtils.isEmpty(encrypted)) {
            return cm;
        }
        if (!ConnSettings.noDecryptTypes.contains(cm.cmd)) {
            try {
                byte[] decrypt = transform.apply(encrypted);
                cm.setBody(decrypt, true);
            } catch (Exception e) {
                // The failure is logged before it is rethrown, so the caller still receives the
                // original exception.
                ConnLog.error("DecryptBodyHelper", "r4c decrypt failed", e);
                throw e;
            }
        }
        return cm;
    }
}
