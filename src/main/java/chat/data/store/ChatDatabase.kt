/*
 * A singleton store for chat contacts and messages, using DAOs fetched from the ChatDatabase2
 * session on each call. Every public method is synchronized on the object, so calls from different
 * threads run one at a time, and methods that call each other re-enter the same lock. Saves act as
 * upserts: the insert and update variants all go through saveContact or saveMessage, which look up
 * the existing row's id before insertOrReplace.
 */
package chat.data.store

import com.ralmevia.chatdata.db.ChatContactDao
import com.ralmevia.chatdata.db.ChatMessageDao
import com.ralmevia.chatdata.entity.ChatContact
import com.ralmevia.chatdata.entity.ChatMessage
import com.ralmevia.chatdata.entity.IChatMessage

/**
 * 聊天数据库读写
 *
 * 职责：
 * - 联系人、消息的增删改查（基于 ChatDatabase2 的会话）
 *
 * Rows are matched by peer_id (contacts) and by peer_id with seq_id or msg_id (messages), since
 * callers pass fresh objects without a local id. Every read detaches the session's cached
 * entities first, so callers get rows as stored, not objects another thread changed.
 */
object ChatDatabase {

    /**
     * The session is fetched on every call rather than kept, so each DAO comes from whatever
     * session ChatDatabase2 returns at that moment.
     */
    private fun contactDao(): ChatContactDao = ChatDatabase2.getSession().chatContactDao

    private fun messageDao(): ChatMessageDao = ChatDatabase2.getSession().chatMessageDao

    // ==================== 联系人 ====================

    @Synchronized
    fun loadContacts(): MutableList<ChatContact>? {
        val dao = contactDao()
        dao.detachAll()
        // Newest version_id first, the same order from which latestContact takes its single row.
        return dao.queryBuilder().orderDesc(ChatContactDao.Properties.Version_id).list()
    }

    @Synchronized
    fun insertContacts(list: List<ChatContact>) {
        for (contact in list) {
            saveContact(contact)
        }
    }

    @Synchronized
    fun updateContacts(list: List<ChatContact>) {
        // Takes the same path as insert: saveContact replaces the peer's row when one exists, so
        // an update never adds a second row for that peer.
        insertContacts(list)
    }

    @Synchronized
    fun deleteContacts(list: List<ChatContact>) {
        for (contact in list) {
            deleteContact(contact.peer_id)
        }
    }

    @Synchronized
    fun insertContact(contact: ChatContact?): Long {
        return saveContact(contact)
    }

    /**
     * Writes the contact into the row of its peer (or a new row) and returns the row id; 0 for a
     * null contact.
     */
    @Synchronized
    fun saveContact(contact: ChatContact?): Long {
        if (contact == null) {
            return 0
        }
        // Any id the caller set is overwritten. For example, a fresh contact for peer 42, whose
        // stored row has id 7, gets id 7, replaces that row and returns 7. With no stored row, the
        // id is null and a new row id is returned.
        contact.id = findContact(contact.peer_id)?.id
        return contactDao().insertOrReplace(contact)
    }

    @Synchronized
    fun updateContact(contact: ChatContact) {
        saveContact(contact)
    }

    @Synchronized
    fun getContact(peerId: Long): ChatContact? {
        contactDao().detachAll()
        return findContact(peerId)
    }

    @Synchronized
    fun deleteContact(peerId: Long) {
        contactDao().queryBuilder().where(ChatContactDao.Properties.Peer_id.eq(peerId))
                .buildDelete().executeDeleteWithoutDetachingEntities()
        contactDao().detachAll()
    }

    /**
     * The contact with the highest version_id.
     */
    @Synchronized
    fun latestContact(): ChatContact? {
        val dao = contactDao()
        dao.detachAll()
        return dao.queryBuilder().orderDesc(ChatContactDao.Properties.Version_id).limit(1).list().firstOrNull()
    }

    private fun findContact(peerId: Long): ChatContact? {
        // Reads without detaching, because saveContact uses only the id, which a cached entity
        // holds as well.
        return contactDao().queryBuilder().where(ChatContactDao.Properties.Peer_id.eq(peerId))
                .limit(1).list().firstOrNull()
    }

    // ==================== 消息 ====================

    /**
     * The peer's newest rows, newest first.
     */
    @Synchronized
    fun loadFirstMessages(count: Int, peerId: Long): MutableList<ChatMessage>? {
        val dao = messageDao()
        dao.detachAll()
        return dao.queryBuilder().where(ChatMessageDao.Properties.Peer_id.eq(peerId))
                .orderDesc(ChatMessageDao.Properties.Msgid, ChatMessageDao.Properties.Id)
                .limit(count).list()
    }

    /**
     * Up to count rows with minMsgId <= msg_id < beforeMsgId, newest first (a block's minimum is a
     * stored message).
     */
    @Synchronized
    fun loadHistoryMessages(count: Int, peerId: Long, minMsgId: Long, beforeMsgId: Long): MutableList<ChatMessage>? {
        val dao = messageDao()
        dao.detachAll()
        // For example, minMsgId 100, beforeMsgId 150 and count 20 give up to 20 rows with msg_id
        // 100 to 149, highest first.
        return dao.queryBuilder().where(ChatMessageDao.Properties.Peer_id.eq(peerId),
                ChatMessageDao.Properties.Msgid.ge(minMsgId),
                ChatMessageDao.Properties.Msgid.lt(beforeMsgId))
                .orderDesc(ChatMessageDao.Properties.Msgid)
                .limit(count).list()
    }

    /**
     * The peer's own messages that never reached the server (status 4 sending, 5 send-fail).
     */
    @Synchronized
    fun getMessagesByPeer(peerId: Long): MutableList<ChatMessage>? {
        val dao = messageDao()
        dao.detachAll()
        return dao.queryBuilder().where(ChatMessageDao.Properties.Peer_id.eq(peerId),
                ChatMessageDao.Properties.Is_sender.eq(true),
                ChatMessageDao.Properties.Status.`in`(4, 5))
                .orderAsc(ChatMessageDao.Properties.Id).list()
    }

    @Synchronized
    fun getLatestMessage(peerId: Long): ChatMessage? {
        val dao = messageDao()
        dao.detachAll()
        return dao.queryBuilder().where(ChatMessageDao.Properties.Peer_id.eq(peerId))
                .orderDesc(ChatMessageDao.Properties.Msgid, ChatMessageDao.Properties.Id)
                .limit(1).list().firstOrNull()
    }

    /**
     * The message by seq_id and msg_id; by msg_id alone when seqId is 0, by seq_id alone when
     * msgId is 0.
     */
    @Synchronized
    fun queryMessageBySeq(peerId: Long, seqId: Long, msgId: Long): ChatMessage? {
        val dao = messageDao()
        dao.detachAll()
        val qb = dao.queryBuilder().where(ChatMessageDao.Properties.Peer_id.eq(peerId))
        // Each where adds an AND condition. With both ids 0, only the peer filter remains, and the
        // peer's row with the highest id is returned.
        if (seqId != 0L) {
            qb.where(ChatMessageDao.Properties.Seq_id.eq(seqId))
        }
        if (msgId != 0L) {
            qb.where(ChatMessageDao.Properties.Msgid.eq(msgId))
        }
        return qb.orderDesc(ChatMessageDao.Properties.Id).limit(1).list().firstOrNull()
    }

    @Synchronized
    fun insertMessages(list: List<IChatMessage>?, peerId: Long) {
        if (list == null) {
            return
        }
        for (message in list) {
            // Items that are not ChatMessage are skipped without error.
            if (message is ChatMessage) {
                saveMessage(false, message, peerId)
            }
        }
    }

    @Synchronized
    fun updateMessages(list: List<ChatMessage>?, peerId: Long) {
        insertMessages(list, peerId)
    }

    /**
     * Writes the message into its stored row (found by id, own seq_id or msg_id) or a new one and
     * returns the row id.
     */
    @Synchronized
    fun saveMessage(resend: Boolean, message: IChatMessage, peerId: Long): Long {
        // The cast throws for any other IChatMessage type. The peerId argument overwrites the
        // message's own peer_id before the lookup.
        val chatMessage = message as ChatMessage
        chatMessage.peer_id = peerId
        // A set id is kept and its row replaced. Only a message without an id is matched through
        // findMessage, and no match means a new row.
        if (chatMessage.id == null) {
            chatMessage.id = findMessage(chatMessage)?.id
        }
        return messageDao().insertOrReplace(chatMessage)
    }

    @Synchronized
    fun updateMessage(message: ChatMessage?) {
        if (message != null) {
            saveMessage(false, message, message.peer_id)
        }
    }

    @Synchronized
    fun removeMessage(message: ChatMessage) {
        // Nothing is deleted when the message has no id and no stored match.
        val id = message.id ?: findMessage(message)?.id ?: return
        messageDao().deleteByKey(id)
    }

    @Synchronized
    fun deleteMessages(peerId: Long) {
        messageDao().queryBuilder().where(ChatMessageDao.Properties.Peer_id.eq(peerId))
                .buildDelete().executeDeleteWithoutDetachingEntities()
        messageDao().detachAll()
    }

    /**
     * Clears the peer's unread state: its messages count as read and its contact's unread count
     * goes to 0. The rows themselves stay.
     */
    @Synchronized
    fun clearPeerMessages(peerId: Long) {
        val db = ChatDatabase2.getSession().database
        // Raw SQL bypasses the DAOs, so cached entities keep the old has_read and unread_count
        // values until they are detached below.
        db.execSQL("UPDATE \"CHAT_MESSAGE\" SET \"has_read\" = 1 WHERE \"peer_id\" = ?", arrayOf<Any>(peerId))
        db.execSQL("UPDATE \"CHAT_CONTACT\" SET \"unread_count\" = 0 WHERE \"peer_id\" = ?", arrayOf<Any>(peerId))
        messageDao().detachAll()
        contactDao().detachAll()
    }

    private fun findMessage(message: ChatMessage): ChatMessage? {
        val qb = messageDao().queryBuilder().where(ChatMessageDao.Properties.Peer_id.eq(message.peer_id))
        // Own messages with a seq_id match on is_sender and seq_id. Other messages, and own ones
        // with seq_id 0, match on a nonzero msg_id. With neither key nothing is matched, so saving
        // adds a new row.
        if (message.is_sender && message.seq_id != 0L) {
            qb.where(ChatMessageDao.Properties.Is_sender.eq(true), ChatMessageDao.Properties.Seq_id.eq(message.seq_id))
        } else if (message.msgid != 0L) {
            qb.where(ChatMessageDao.Properties.Msgid.eq(message.msgid))
        } else {
            return null
        }
        return qb.limit(1).list().firstOrNull()
    }
}
