/*
 * Drops repeated messages. Each message is checked by a UniqueIdHelper built over the given
 * recent-records store; a duplicate is logged and replaced by null.
 */
package app.connect.filter;

import app.conn.message.ConnMessage;
import app.conn.unique.UniqueIdHelper;
import p.a.e.c.e.h.k.RecentRecords;
import app.log.Logger;

public class MsgDedupFilter {

    private final UniqueIdHelper dedupFilter;

    public MsgDedupFilter(RecentRecords downContentRecorder) {
        dedupFilter = new UniqueIdHelper(downContentRecorder);
    }

    /**
     * Synchronized so concurrent callers check duplicates one at a time. A null return means the
     * message must be discarded.
     */
    synchronized public ConnMessage filterDuplicate(ConnMessage msg) {
        boolean isDuplicate = dedupFilter.checkDuplicate(msg);
        if (isDuplicate) {
            // The log line says a duplicate message arrived; the id is printed as null when none
            // can be extracted.
            Logger.error("ReceivedMsgFilter", "收到重复的消息 msg-id=" + String.valueOf(UniqueIdHelper.extractMsgId(msg).orElse(null)));
            return null;
        }

        return msg;
    }
}
