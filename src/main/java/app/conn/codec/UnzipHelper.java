package app.conn.codec;

import androidx.annotation.NonNull;

import app.conn.config.ConnSettings;
import app.conn.message.ConnMessage;
import app.conn.util.ByteUtils;
import app.conn.util.ConnLog;
import app.conn.util.GzipUtils;

public class UnzipHelper {

    @NonNull
    public ConnMessage unzip(@NonNull ConnMessage cm) throws Exception {
        byte[] compressed = cm.getBody();
        if (ByteUtils.isEmpty(compressed)) {
            return cm;
        }
        if (!ConnSettings.noUnzipTypes.contains(cm.type)) {
            try {
                byte[] unzipped = GzipUtils.unzip(compressed);
                cm.setBody(unzipped, true);
            } catch (Exception e) {
                ConnLog.error("UnzipBodyHelper", "unzip failed", e);
                throw e;
            }
        }
        return cm;
    }
}
