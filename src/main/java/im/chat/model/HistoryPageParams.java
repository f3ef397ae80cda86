/*
 * Public paging fields for a history request, defaulting to zero or false.
 */
package im.chat.model;

public class HistoryPageParams {
    public long fromMsgId;
    public boolean hasMore = false;
    public long lastVersion;
    public long limit;
}
