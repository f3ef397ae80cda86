/*
 * Last step of a history page, run on a computation thread. Non-empty network messages are written
 * to the database for this peer. They are then registered with the block manager together with the
 * boundary message held in lastMessage[0], if there is one.
 */
package app.chat.contact

import com.ralmevia.chatdata.entity.IChatMessage
import chat.data.store.ChatDatabase
import chat.data.store.ChatManager
import im.chat.manager.ChatMsgBlockManager
import im.chat.util.ImLog
import rx.functions.Action1

internal class HistoryMessagesSave(private val requestId: Long, private val lastMessage: Array<IChatMessage?>) : Action1<List<IChatMessage>?> {

    override fun call(ketchupMessages: List<IChatMessage>?) {
        try {
            if (ketchupMessages != null && !ketchupMessages.isEmpty()) {
                ImLog.logObject("ChatDataCenter", "getHistoryMessage insertDB", ketchupMessages)
                ChatDatabase.insertMessages(ketchupMessages as MutableList<IChatMessage>, requestId)
                val messages = ArrayList<IChatMessage>()
                messages.addAll(ketchupMessages)
                // lastMessage[0] is set in MessageSync before the network request, so the block
                // manager also receives the message that the request started from.
                val last = lastMessage[0]
                if (last != null) {
                    messages.add(last)
                }
                ChatMsgBlockManager.getInstance().addMessages(requestId, messages)
            }
        } catch (e: Exception) {
            ChatManager.errorHandler.onError(e)
            throw e
        }

    }
}
