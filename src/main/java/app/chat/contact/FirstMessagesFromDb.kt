/*
 * First stage of the first-page chain, run on a computation thread. It switches the block manager
 * to this peer, clears the peer's stored state and loads its first messages from the database. It
 * then copies them, sorted, into the shared list that later stages compare against; the incoming
 * string is not read.
 */
package app.chat.contact

import com.ralmevia.chatdata.entity.ChatMessage
import chat.data.store.ChatDatabase
import chat.data.store.ChatManager
import chat.data.store.ChatMessageBuilder
import im.chat.manager.ChatMsgBlockManager
import im.chat.util.ImLog
import rx.functions.Func1

internal class FirstMessagesFromDb(private val requestId: Long, private val list: MutableList<ChatMessage>?) : Func1<String, List<ChatMessage>> {

    override fun call(s: String): List<ChatMessage>? {
        try {
            ChatMsgBlockManager.getInstance().switchPeer(requestId)
            ChatDatabase.clearPeerMessages(requestId)
            val dbKeys = ChatDatabase.loadFirstMessages(20, requestId)

            ImLog.logObject("ChatDataCenter", "getFirstMessages fromDB", dbKeys)

            // The list is cleared before filling, so a repeated run does not keep earlier
            // messages. With no rows it stays empty and null is returned.
            list!!.clear()
            if (dbKeys != null) {
                ChatMessageBuilder.sortBySortKey(dbKeys)
                list.addAll(dbKeys)
            }
            return dbKeys
        } catch (e: Exception) {
            ChatManager.errorHandler.onError(e)
            throw e
        }

    }
}
