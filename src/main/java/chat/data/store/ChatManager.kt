/*
 * Holds shared chat state: the active config, the listener, an error callback, two sorters and two
 * synchronized message lists. Writes to pendingMessages go through replaceMessages, appendMessages
 * or addMessage, and each one re-sorts the whole list with messageSorter through
 * ChatMessageBuilder. The contact properties query ChatDatabase for the latest contact on every
 * read and fall back to 0 when there is none.
 */
package chat.data.store

import app.chat.api.ChatConfig
import im.chat.util.ThrowableCallback
import com.ralmevia.chatdata.entity.IChatMessage
import com.ralmevia.chatdata.entity.MessageSorter
import com.ralmevia.chatdata.entity.VersionIdSorter
import java.util.Collections

/**
 * 聊天管理器 - 管理聊天相关的单例组件
 */
object ChatManager {

    // ==================== 全局配置 ====================

    var config: ChatConfig = ChatConfig()

    // ==================== 监听器 ====================

    val listener: ChatListener = DefaultChatListener()

    // ==================== 错误处理 ====================

    val errorHandler: ThrowableCallback = ErrorPrinter

    /**
     * The default callback only prints the stack trace; the error is not rethrown or recorded.
     */
    private object ErrorPrinter : ThrowableCallback {
        override fun onError(e: Throwable) {
            e.printStackTrace()
        }
    }

    // ==================== 排序器 ====================

    val messageSorter = MessageSorter()
    val versionIdSorter = VersionIdSorter()

    // ==================== 消息缓存 ====================

    /**
     * 消息列表
     */
    val messages: MutableList<IChatMessage> = Collections.synchronizedList(ArrayList())

    /**
     * 消息列表，每次写入后按 MessageSorter 重新排序
     */
    val pendingMessages: MutableList<IChatMessage> = Collections.synchronizedList(ArrayList())

    // ==================== 便捷属性 ====================

    /**
     * 获取最新联系人的 sort_key
     */
    val contactSortKey: Long
        get() = ChatDatabase.latestContact()?.sort_key ?: 0

    /**
     * 获取最新联系人的 version_id
     */
    val contactVersionId: Long
        get() = ChatDatabase.latestContact()?.version_id ?: 0

    // ==================== 便捷方法 ====================

    /**
     * 清空消息缓存
     */
    fun clearMessages() {
        // Both lists are cleared. Within this object, messages is otherwise never written.
        messages.clear()
        pendingMessages.clear()
    }

    /**
     * 设置消息列表（替换）
     *
     * @param list 新消息列表
     */
    fun replaceMessages(list: List<IChatMessage>?) {
        // A null list leaves pendingMessages unchanged instead of clearing it; an empty list
        // clears it.
        if (list != null) {
            pendingMessages.clear()
            pendingMessages.addAll(list)
            // Each write sorts the full list, so the list is kept in messageSorter order after
            // every call.
            ChatMessageBuilder.sortBySortKey(pendingMessages)
        }
    }

    /**
     * 追加消息
     *
     * @param list 要追加的消息列表
     */
    fun appendMessages(list: List<IChatMessage>?) {
        if (list != null) {
            // No duplicate check is made, so appending a message that is already present keeps
            // both copies.
            pendingMessages.addAll(list)
            ChatMessageBuilder.sortBySortKey(pendingMessages)
        }
    }

    /**
     * 添加单条消息
     *
     * @param message 消息
     */
    fun addMessage(message: IChatMessage?) {
        // A null message is skipped silently.
        if (message != null) {
            pendingMessages.add(message)
            ChatMessageBuilder.sortBySortKey(pendingMessages)
        }
    }

    /**
     * 检查是否包含指定ID
     *
     * @param id 要检查的ID
     * @return 是否存在
     */
    fun containsId(id: Int): Boolean {
        // The lookup reads the current config each time, so assigning a new config changes the
        // result.
        return config.ids.contains(id)
    }
}
