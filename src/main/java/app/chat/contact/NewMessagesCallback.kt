/*
 * Main-thread report of new messages. The list, possibly null, is sorted and, when a listener is
 * set, passed on as a MsgNewResult.
 */
package app.chat.contact

import com.ralmevia.chatdata.entity.IChatMessage
import com.ralmevia.chatdata.entity.MsgNewResult
import chat.data.store.ChatManager
import chat.data.store.ChatMessageBuilder
import rx.functions.Action1

internal class NewMessagesCallback(private val action: Action1<MsgNewResult>?) : Action1<List<IChatMessage>?> {

    override fun call(list: List<IChatMessage>?) {
        try {
            ChatMessageBuilder.sortBySortKey(list)

            if (action != null) {
                action.call(MsgNewResult(list))
            }
        } catch (e: Exception) {
            ChatManager.errorHandler.onError(e)
            // Rethrown so the failure ends the stream.
            throw e
        }

    }
}
