/*
 * On the main thread, hands the database batch to ChatManager.replaceMessages and, when a listener
 * is set, reports the first page to it.
 */
package app.chat.contact

import com.ralmevia.chatdata.entity.ChatMessage
import com.ralmevia.chatdata.entity.MsgFirstResult
import chat.data.store.ChatManager
import chat.data.store.ChatMessageBuilder
import rx.functions.Action1

internal class FirstMessagesCallback(private val action: Action1<MsgFirstResult>?, private val list: List<ChatMessage>?) : Action1<List<ChatMessage>> {

    override fun call(messages: List<ChatMessage>) {
        try {
            ChatManager.replaceMessages(messages)
            if (action != null) {
                // The received batch is sorted, but the result carries the list given at
                // construction; in MessageSync that list holds the same database messages.
                ChatMessageBuilder.sortBySortKey(messages)
                action.call(MsgFirstResult(list))
            }
        } catch (e: Exception) {
            ChatManager.errorHandler.onError(e)
            // Rethrowing after reporting sends the failure down the stream as onError.
            throw e
        }

    }
}
