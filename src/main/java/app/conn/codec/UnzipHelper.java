/*
 * Gunzips a message body in place with Okio, unless the body is empty or the command is in
 * ConnSettings.noUnzipTypes, and returns the same instance.
 */
package app.conn.codec;

import androidx.annotation.NonNull;

import app.protocol.constants.ConnSettings;
import app.conn.message.ConnMessage;
import app.conn.util.ByteUtils;
import app.conn.util.ConnLog;
import okio.Buffer;
import okio.GzipSource;
import okio.Okio;

public class UnzipHelper {

    @NonNull
    public ConnMessage unzip(@NonNull ConnMessage cm) throws Exception {
        byte[] compressed = cm.getBody();
        if (ByteUtils.isEmpty(compressed)) {
            return cm;
        }
        if (!ConnSettings.noUnzipTypes.contains(cm.cmd)) {
            try {
                // Reads the whole decompressed stream at once; input that is not valid gzip throws
                // an IOException, which is logged and rethrown.
                byte[] unzipped = Okio.buffer(new GzipSource(new Buffer().write(compressed))).readByteArray();
                cm.setBody(unzipped, true);
            } catch (Exception e) {
                ConnLog.error("UnzipBodyHelper", "unzip failed", e);
                throw e;
            }
        }
        return cm;
    }
}
