/*
 * Turns a network answer for new messages into a list. A missing or empty answer becomes null;
 * otherwise the messages are merged into ChatManager.pendingMessages and returned for the report
 * and save steps.
 */
package app.chat.contact

import com.ralmevia.chatdata.entity.IChatMessage
import com.ralmevia.chatdata.entity.MsgNewNeed
import chat.data.store.ChatManager
import chat.data.store.ChatMessageBuilder
import im.chat.util.ImLog
import rx.functions.Func1

internal object NewMessagesMapper : Func1<MsgNewNeed, List<IChatMessage>?> {

    override fun call(newResult: MsgNewNeed?): List<IChatMessage>? {
        // Returning null here means the later steps get no list, so NewMessagesSave does nothing.
        if (newResult == null || newResult!!.messages == null || newResult!!.messages.isEmpty()) {
            return null
        }
        try {
            ImLog.logObject("ChatDataCenter", "getNewMessage", newResult)

            val localMessages = ChatManager.pendingMessages
            val result = newResult!!.messages
            ChatMessageBuilder.mergeNewMessages(localMessages, result)
            return result
        } catch (e: Exception) {
            ChatManager.errorHandler.onError(e)
            throw e
        }

    }
}
