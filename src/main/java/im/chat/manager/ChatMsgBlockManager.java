/*
 * Keeps, per chat peer, the ranges of message ids that have been added, as MessageBlock min/max
 * pairs stored as JSON in one ChatBlock row. One cached entity holds the current peer's ranges.
 * switchPeer must load a peer before addMessages or findBlock, since both ignore any other peer.
 * addMessages turns a message batch into a range, merges it into the cache and writes the row
 * back; findBlock tells which range holds a message id. Database errors are logged and swallowed.
 */
package im.chat.manager;

import android.util.Log;

import com.ralmevia.chatdata.db.ChatBlockDao;
import com.ralmevia.chatdata.entity.ChatBlock;
import com.ralmevia.chatdata.entity.ChatMsgBlockEntity;
import com.ralmevia.chatdata.entity.IChatMessage;
import com.ralmevia.chatdata.entity.MessageBlock;
import com.ralmevia.chatdata.entity.MessageBlockSorter;
import com.ralmevia.chatdata.entity.MessageMsgIdSorter;

import chat.data.store.ChatDatabase2;
import im.chat.util.JsonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 消息区间同步帮助类
 */
public class ChatMsgBlockManager {
    private static ChatMsgBlockManager instance = new ChatMsgBlockManager();

    public static ChatMsgBlockManager getInstance() {
        return instance;
    }

    /**
     * Blocks for the current peer only; switchPeer replaces the whole entity.
     */
    private ChatMsgBlockEntity cache = new ChatMsgBlockEntity();

    /**
     * Returns the first ChatBlock row for the peer, or null when there is none or the query
     * throws.
     */
    private ChatBlock getChatBlockByPeer(long peer_id) {
        try {
            List<ChatBlock> chatBlocks = ChatDatabase2.getSession().getChatBlockDao().queryBuilder().where(ChatBlockDao.Properties.Peer_id.eq(peer_id)).build().list();
            if (chatBlocks != null && !chatBlocks.isEmpty()) {

                return chatBlocks.get(0);
            }
        } catch (Exception e) {
            Log.i("ChatMsgBlockManager", "getChatBlockByPeer: " + e.getMessage());
        }

        return null;
    }

    /**
     * With no stored row, only peer_id is set; empty or unreadable JSON gives null blocks.
     * addMessages treats null and empty blocks alike and inserts a new row.
     */
    private ChatMsgBlockEntity buildEntityByPeer(long peer_id) {
        ChatMsgBlockEntity entity = new ChatMsgBlockEntity();
        entity.peer_id = peer_id;
        ChatBlock chatBlock = getChatBlockByPeer(peer_id);
        if (chatBlock != null) {
            String content = chatBlock.getBlocks_content();
            List<MessageBlock> messageBlocks = JsonUtil.fromJson(content, MessageBlock.class);
            entity.mBlocks = messageBlocks;
            entity.db_id = chatBlock.getId();
        }
        return entity;
    }

    public void release() {
        cache.release();
    }

    /**
     * Sorts the batch in place and takes the first and last msgid as a new block. For the cached
     * peer only, it either inserts a first row or adds the block, merges and updates the row by
     * db_id. Example: a cached [1,5] plus a batch with ids 4 to 9 is stored as [1,9].
     */
    public void addMessages(long peer_id, List<? extends IChatMessage> seriesMessages) {
        // 对消息进行排序
        if (seriesMessages == null || seriesMessages.isEmpty()) {
            return;
        }
        this.sortMessages(seriesMessages);
        long min_msgid = seriesMessages.get(0).getMsgid();
        long max_msgid = seriesMessages.get(seriesMessages.size() - 1).getMsgid();
        MessageBlock newBlock = new MessageBlock(min_msgid, max_msgid);
        List<MessageBlock> messageBlocks = cache.mBlocks;
        if (messageBlocks == null || messageBlocks.isEmpty()) {
            if (peer_id != cache.peer_id) {
                return;
            }
            cache.mBlocks = new ArrayList<>();
            cache.mBlocks.add(newBlock);

            ChatBlock chatBlock = new ChatBlock();

            chatBlock.setPeer_id(peer_id);
            chatBlock.setBlocks_content(JsonUtil.toJson(cache.mBlocks));

            // insertBlock returns 0 on failure, so db_id is 0 then and later updates target that
            // id.
            cache.db_id = insertBlock(chatBlock);

        } else {
            if (peer_id != cache.peer_id) {
                return;
            }
            cache.mBlocks.add(newBlock);
            cache.mBlocks = mergeBlocks(cache.mBlocks);

            ChatBlock chatBlock = new ChatBlock();

            chatBlock.setPeer_id(peer_id);
            chatBlock.setId(cache.db_id);
            chatBlock.setBlocks_content(JsonUtil.toJson(cache.mBlocks));


            updateBlock(chatBlock);

        }
    }

    /**
     * Drops the previous peer's cache and reloads ranges from the database for the new peer.
     */
    public void switchPeer(long peer_id) {
        cache.release();
        cache = buildEntityByPeer(peer_id);
    }

    private void updateBlock(ChatBlock block) {
        try {
            ChatDatabase2.getSession().getChatBlockDao().update(block);
        } catch (Exception e) {
            Log.i("ChatMsgBlockManager", "updateBlock: " + e.getMessage());

        }
    }

    private void sortBlocks(List<MessageBlock> mBlocks) {
        if (mBlocks != null) {
            Collections.sort(mBlocks, new MessageBlockSorter());
        }
    }

    private void sortMessages(List<? extends IChatMessage> seriesMessages) {
        if (seriesMessages != null) {
            Collections.sort(seriesMessages, new MessageMsgIdSorter());
        }
    }

    /**
     * Deletes the peer's rows in the database only; the cache keeps its blocks until switchPeer or
     * release.
     */
    public void deletePeerBlocks(long peer_id) {
        try {
            ChatDatabase2.getSession().getChatBlockDao().queryBuilder().where(ChatBlockDao.Properties.Peer_id.eq(peer_id)).buildDelete().executeDeleteWithoutDetachingEntities();
        } catch (Exception e) {
            Log.i("ChatMsgBlockManager", "deletePeerBlock: " + e.getMessage());

        }
    }

    /**
     * Clearing the id lets greenDAO assign a new row id, which is returned; 0 signals failure.
     */
    private long insertBlock(ChatBlock block) {
        if (block != null) {
            block.setId(null);
        }
        try {
            return ChatDatabase2.getSession().getChatBlockDao().insert(block);

        } catch (Exception e) {
            Log.i("ChatMsgBlockManager", "insetBlock: " + e.getMessage());
        }
        return 0L;
    }

    public MessageBlock findBlock(long peer_id, long msg_id) {
        if (this.cache == null || cache.peer_id != peer_id) {
            return null;
        }
        List<MessageBlock> messageBlocks = cache.mBlocks;
        if (messageBlocks == null || messageBlocks.isEmpty()) {
            return null;
        }
        return this.findBlockInList(cache.mBlocks, msg_id);

    }

    /**
     * The lower bound is exclusive: for a block [10,20], ids 11 through 20 match and 10 does not.
     * Returns the first matching block in list order.
     */
    private MessageBlock findBlockInList(List<MessageBlock> mBlocks, long msg_id) {
        if (mBlocks == null) {
            return null;
        }
        for (int i = 0; i < mBlocks.size(); i++) {
            MessageBlock messageBlock = mBlocks.get(i);
            if (msg_id > messageBlock.min_msg_id && msg_id <= messageBlock.max_msg_id) {
                return messageBlock;
            }
        }
        return null;
    }

    /**
     * Sorts the input in place, then folds each block into the previously kept one when they
     * overlap or touch (max + 1 == min), raising its max if needed; the kept block objects are
     * changed in place. Example: [1,5],[4,9],[10,12],[20,25] in that order give [1,12],[20,25].
     */
    private List<MessageBlock> mergeBlocks(List<MessageBlock> mBlocks) {
        List<MessageBlock> newList = new ArrayList<>();
        if (mBlocks == null || mBlocks.size() < 1) {
            return newList;
        }
        this.sortBlocks(mBlocks);

        // 合并重叠或相邻的区间
        MessageBlock tmpBlock = null;
        for (MessageBlock mBlock : mBlocks) {
            if (tmpBlock != null && (tmpBlock.max_msg_id >= mBlock.min_msg_id || tmpBlock.max_msg_id + 1 == mBlock.min_msg_id)) {
                if (tmpBlock.max_msg_id < mBlock.max_msg_id) {
                    tmpBlock.max_msg_id = mBlock.max_msg_id;
                }
                continue;
            }
            newList.add(mBlock);
            tmpBlock = mBlock;
        }
        return newList;
    }
}
