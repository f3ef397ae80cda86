/*
 * Each test builds entities by hand and calls the builder or sorter directly, with no database.
 * msg sets msgid, seq_id and a sort key equal to msgid, so only msgid and seq_id decide whether
 * two messages count as one in a merge.
 */
package chat.data.store;

import static org.junit.Assert.assertEquals;

import com.ralmevia.chatdata.entity.ChatContact;
import com.ralmevia.chatdata.entity.ChatMessage;
import com.ralmevia.chatdata.entity.ContactSorter;
import com.ralmevia.chatdata.entity.IChatMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Merge dedup and contact order, the rules the IM lists are built on. */
public class ChatRulesTest {

    private static ChatMessage msg(long msgid, long seq) {
        ChatMessage m = new ChatMessage();
        m.setMsgid(msgid);
        m.setSeq_id(seq);
        m.setSort_key(msgid);
        return m;
    }

    @Test
    public void mergeKeepsOneCopyOfAMessageBothListsHold() {
        List<ChatMessage> local = new ArrayList<>(Arrays.asList(msg(1, 0), msg(2, 7)));
        List<ChatMessage> server = new ArrayList<>(Arrays.asList(msg(2, 7), msg(3, 0)));
        List<IChatMessage> merged = ChatMessageBuilder.INSTANCE.mergeMessages(local, server);
        // msg(2, 7) is in both lists and is kept once, giving msgids 1, 2 and 3.
        assertEquals(3, merged.size());
        // Same msgid but another seq_id is another message.
        List<ChatMessage> other = new ArrayList<>(Arrays.asList(msg(2, 8)));
        // msg(2, 8) and msg(2, 7) share msgid 2 but not seq_id, so both are kept.
        assertEquals(2, ChatMessageBuilder.INSTANCE.mergeMessages(other, new ArrayList<>(Arrays.asList(msg(2, 7)))).size());
    }

    @Test
    public void pinnedContactsComeFirstThenNewest() {
        ChatContact pinned = new ChatContact();
        pinned.setTop_weight(1);
        pinned.setSort_key(1);
        ChatContact newer = new ChatContact();
        newer.setSort_key(9);
        ChatContact older = new ChatContact();
        older.setSort_key(5);
        List<ChatContact> list = new ArrayList<>(Arrays.asList(older, newer, pinned));
        // The pinned contact, with top_weight 1, comes first even though its sort key 1 is the
        // lowest; the others follow by sort key from high to low, 9 then 5.
        list.sort(new ContactSorter());
        assertEquals(Arrays.asList(pinned, newer, older), list);
    }
}
