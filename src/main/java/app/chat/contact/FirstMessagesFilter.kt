/*
 * Decides on the main thread which batch becomes the first page once the network answer arrives.
 * If the network gave nothing, the database list is published; if the database list was empty, the
 * network list is published. The network messages are passed on unchanged in every case.
 */
package app.chat.contact

import com.ralmevia.chatdata.entity.ChatMessage
import com.ralmevia.chatdata.entity.MsgFirstResult
import chat.data.store.ChatManager
import chat.data.store.ChatMessageBuilder
import rx.functions.Action1
import rx.functions.Func1

internal class FirstMessagesFilter(private val list: MutableList<ChatMessage>?, private val action: Action1<MsgFirstResult>?) : Func1<List<ChatMessage>?, List<ChatMessage>?> {

    override fun call(messages: List<ChatMessage>?): List<ChatMessage>? {
        try {
            // Example: an empty network reply with 20 stored messages reports those 20 to the
            // listener.
            if (messages == null || messages.isEmpty()) {
                ChatManager.replaceMessages(list)
                if (action != null) {
                    ChatMessageBuilder.sortBySortKey(list)
                    action.call(MsgFirstResult(list))
                }
            }
            // list must be non-null here. The two checks are independent, so both branches run
            // when both lists are empty.
            if (list!!.isEmpty()) {
                ChatManager.replaceMessages(messages)
                if (action != null) {
                    ChatMessageBuilder.sortBySortKey(messages)
                    action.call(MsgFirstResult(messages))
                }
            }
        } catch (e: Exception) {
            ChatManager.errorHandler.onError(e)
            throw e
        }

        return messages
    }
}
