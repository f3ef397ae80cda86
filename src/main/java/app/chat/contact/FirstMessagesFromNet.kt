/*
 * Takes the network answer for the first page on a computation thread. It clears the peer's stored
 * state and registers the received messages with the block manager, then passes the message list
 * on, or null when there was no answer.
 */
package app.chat.contact

import com.ralmevia.chatdata.entity.ChatMessage
import com.ralmevia.chatdata.entity.MsgFirstNeed
import chat.data.store.ChatDatabase
import chat.data.store.ChatManager
import im.chat.manager.ChatMsgBlockManager
import im.chat.util.ImLog
import rx.functions.Func1

internal class FirstMessagesFromNet(private val requestId: Long) : Func1<MsgFirstNeed, List<ChatMessage>?> {

    override fun call(result: MsgFirstNeed?): List<ChatMessage>? {
        try {
            ImLog.logObject("ChatDataCenter", "getFirstMessages fromNet", result)

            // A null answer touches nothing stored.
            if (result != null) {
                ChatDatabase.clearPeerMessages(requestId)
                ChatMsgBlockManager.getInstance().addMessages(requestId, result.messages)
            }
        } catch (e: Exception) {
            ChatManager.errorHandler.onError(e)
            throw e
        }

        return result?.messages
    }
}
