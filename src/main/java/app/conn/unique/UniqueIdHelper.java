/*
 * Tracks message ids for duplicate detection over a RecentRecords store. Incoming messages go
 * through checkDuplicate, which reads the header's msg-id and records it. Outgoing headers get the
 * store's latest id as max-id through attachMaxId or fillMaxId.
 */
package app.conn.unique;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import app.conn.message.ConnMessage;
import p.a.e.c.e.h.k.RecentRecords;
import app.conn.util.ConnLog;

import java.util.Optional;

public class UniqueIdHelper {

    @NonNull
    private final RecentRecords connector;

    public UniqueIdHelper(@NonNull RecentRecords connector) {
        this.connector = connector;
    }

    @NonNull
    public static Optional<Long> extractMsgId(@Nullable ConnMessage cm) {
        // A null message or a non-numeric msg-id throws inside the try and yields an empty
        // Optional after logging.
        try {
            JSONObject jo = cm.getHeader();
            if (jo != null && jo.has("msg-id")) {
                return Optional.of(Long.valueOf(jo.getLong("msg-id")));
            } else {
                return Optional.empty();
            }
        } catch (Exception e) {
            ConnLog.error("UniqueHelper", "获取 msgId failed", e);
            return Optional.empty();
        }
    }

    public void attachMaxId(@NonNull JSONObject header) {
        connector.latest()
                .ifPresent(maxId -> {
                    try {
                        header.put("max-id", maxId);
                    } catch (Exception e) {
                        ConnLog.error("UniqueHelper", "添加max-id发生异常", e);
                    }
                });
    }

    public boolean checkDuplicate(@NonNull ConnMessage cm) {
        Optional<Long> optional = extractMsgId(cm);
        Long msgId = optional.isPresent() ? optional.get() : null;
        // Membership is tested before recording, because recording first would make every id look
        // like a duplicate. Messages without a msg-id are never recorded and always report false.
        boolean contains = msgId != null && connector.contains(msgId);
        if (msgId != null) {
            connector.record(msgId);
        }
        return contains;
    }

    public void fillMaxId(@NonNull ConnMessage message) {
        connector.latest()
                .ifPresent(maxId -> {
                    try {
                        JSONObject header = message.getHeader();
                        // A missing header is created and set back on the message, so max-id is
                        // added even to messages that had no header.
                        if (null == header) {
                            header = new JSONObject();
                        }
                        header.put("max-id", maxId);
                        message.setHeader(header);
                    } catch (Exception e) {
                        ConnLog.error("UniqueHelper", "添加max-id发生异常", e);
                    }
                });
    }
}
