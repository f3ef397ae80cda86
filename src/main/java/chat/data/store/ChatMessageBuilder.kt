/*
 * Builds and reconciles chat entities: it creates outgoing messages and contact rows, sorts
 * message lists with ChatManager's comparators, and removes duplicates between lists.
 * mergeMessages and mergeNewMessages both rely on findMatch and change their list arguments in
 * place instead of copying them. buildContact takes its preview text from
 * ChatManager.listener.summarize, so the listener decides the summary that is shown.
 */
package chat.data.store

import app.chat.send2.MessageSender
import im.chat.util.ImLog
import com.ralmevia.chatdata.entity.ChatContact
import com.ralmevia.chatdata.entity.ChatMessage
import com.ralmevia.chatdata.entity.IChatContact
import com.ralmevia.chatdata.entity.IChatMessage
import java.util.Collections

/**
 * 聊天消息构建器
 *
 * 职责：
 * - 消息合并
 * - 消息排序
 * - 消息匹配
 * - 构建 ChatMessage / ChatContact
 */
object ChatMessageBuilder {

    /**
     * The log tag comes from MessageSender's class name, so these log lines appear under that tag.
     */
    private val TAG = MessageSender::class.java.canonicalName

    /**
     * 构建自己发送的聊天消息
     */
    fun buildMineMessage(
        msgid: Long,
        seq_id: Long,
        peer_id: Long,
        type: Int,
        content: String,
        version_id: Long,
        sort_key: Long,
    ): ChatMessage {
        ImLog.logDebug(TAG, "buildMineChatMessage()", "peer.id: ${peer_id} content: ${content}")
        val chatMessage = ChatMessage()
        chatMessage.apply {
            this.peer_id = peer_id;  // 收信息对象
            this.is_sender = true  // 发送信息
            this.content = content // 信息内容
            // create_time is the local clock at build time, not a value from the server.
            this.create_time = System.currentTimeMillis() // 创建时间
            this.seq_id = seq_id; // 服务器序号
            this.status = 4
            this.type = type // 消息类型
            this.msgid = msgid // 消息ID
            this.version_id = version_id
            this.sort_key = sort_key // 排序字段
        }
        return chatMessage;
    }

    /**
     * 合并消息列表：从 messages1 中移除与 messages2 重复的消息，再追加到 messages2
     *
     * @param messages1 待合并的消息列表
     * @param messages2 合并目标消息列表
     * @return 合并后的消息列表
     */
    fun mergeMessages(
        messages1: MutableList<ChatMessage>,
        messages2: MutableList<ChatMessage>
    ): List<IChatMessage> {
        // The empty-list shortcuts return the other list object itself, not a copy.
        if (messages1.isEmpty()) {
            return messages2
        }
        if (messages2.isEmpty()) {
            return messages1
        }
        // 跨列表消息去重
        val len2 = messages2.size
        // Each message in messages2 removes at most one match from messages1. Example: messages2 =
        // [msgid 5] and messages1 = [msgid 5, msgid 6], all with seq_id 0, gives messages2 = [5,
        // 6]. A second copy of msgid 5 in messages1 would survive.
        for (i in 0 until len2) {
            val match = findMatch(messages1, messages2[i])
            if (match.found) {
                messages1.remove(match.message)
            }
        }
        // Leftover messages go after messages2 in their own order, and nothing is sorted here.
        messages2.addAll(messages1)
        return messages2
    }

    /**
     * 消息列表按 MessageSorter 排序
     */
    fun sortBySortKey(messages: List<IChatMessage>?) {
        // Sorts in place. A null list is ignored.
        messages?.let { Collections.sort(it, ChatManager.messageSorter) }
    }

    /**
     * 消息列表按 version_id 排序
     */
    fun sortByVersionId(messages: List<IChatMessage>?) {
        messages?.let { Collections.sort(it, ChatManager.versionIdSorter) }
    }


    /**
     * 构建 ChatContact
     *
     * @param last_msgid 最后一条消息ID
     * @return 最新的 ChatContact
     */
    fun buildContact(
        last_msgid: Long,
        peer_id: Long,
        userid: String?,
        contact: ChatContact?,
        chatMessage: IChatMessage,
        version_id: Long,
        sort_key: Long
    ): IChatContact {
        val content: String = ChatManager.listener.summarize(chatMessage)
        ImLog.logDebug(TAG, "buildChatContact()", "lastMsgInfo: $content")
        // A contact that is passed in is updated in place and returned; null creates a fresh
        // ChatContact.
        val peer_contact: ChatContact = contact ?: ChatContact()
        peer_contact.apply {
            this.last_msg = content
            this.last_msgid = last_msgid
            this.peer_id = peer_id
            this.contact_user = userid
            this.local_update_time = System.currentTimeMillis()
            this.version_id = version_id
            this.sort_key = sort_key
        }
        return peer_contact;
    }

    /**
     * 从新消息中移除已存在的消息（按 seq_id 和 msgid 去重）
     *
     * @param messagesOld 已有消息列表
     * @param messagesNew 新增消息列表
     * @return 去重后的新消息列表
     */
    fun mergeNewMessages(
        messagesOld: List<IChatMessage>,
        messagesNew: List<ChatMessage>
    ): List<ChatMessage> {
        if (messagesOld.isEmpty()) {
            return messagesNew
        }
        for (msg1 in messagesOld) {
            // Each old message removes at most one matching new message, following the same rule
            // as in mergeMessages.
            val match = findMatch(messagesNew, msg1)
            if (match.found) {
                (messagesNew as MutableList<ChatMessage>).remove(match.message)  // 移除重复消息
            }
        }
        return messagesNew
    }

    /**
     * 按 msgid 在列表中查找消息
     *
     * @param messages_new 消息列表
     * @param messages_old 要查找的消息
     * @return 匹配结果
     */
    fun findByMsgId(
        messages_new: List<IChatMessage>?,
        messages_old: IChatMessage?
    ): MatchResult {
        // Either argument being null yields not-found instead of throwing.
        if (messages_new == null || messages_old == null) {
            return MatchResult(false)
        }
        val len = messages_new.size
        for (i in 0 until len) {
            val msg1 = messages_new[i]
            // Returns the first msgid match. Unlike findMatch, seq_id is never compared here.
            if (msg1.msgid == messages_old.msgid) {
                return MatchResult(true, msg1)
            }
        }
        return MatchResult(false)
    }

    /**
     * 在消息列表中查找与指定消息匹配的消息
     * 列表中消息的 seq_id 非 0 时需 msgid 与 seq_id 都相同，否则只比较 msgid
     *
     * @param messages 用于匹配的消息列表
     * @param messages_old 要查找的消息
     * @return 匹配结果
     */
    fun findMatch(messages: List<IChatMessage>, messages_old: IChatMessage?): MatchResult {
        val len = messages.size
        for (i in 0 until len) {
            val msg1 = messages[i]
            // The seq_id of the list element, not of messages_old, chooses the rule. Example: an
            // element with msgid 7 and seq 3 matches only msgid 7 with seq 3, while an element
            // with msgid 7 and seq 0 matches any msgid 7. A null messages_old throws only when the
            // list is non-empty.
            val match = if (msg1.seq_id != 0L) {
                msg1.msgid == messages_old!!.msgid && msg1.seq_id == messages_old.seq_id
            } else {
                msg1.msgid == messages_old!!.msgid
            }
            if (match) {
                return MatchResult(true, msg1)
            }
        }
        return MatchResult(false)
    }

    // 消息匹配结果数据类
    class MatchResult @JvmOverloads constructor(val found: Boolean, val message: IChatMessage? = null)


}
