/*
 * Stateless step that wraps the first-page list, including null, in a MessageListHolder for the
 * network request function.
 */
package app.chat.contact

import com.ralmevia.chatdata.entity.ChatMessage
import im.chat.model.MessageListHolder
import rx.functions.Func1

internal object FirstMessagesWrap : Func1<List<ChatMessage>?, MessageListHolder> {

    override fun call(chatMessages: List<ChatMessage>?): MessageListHolder {
        return MessageListHolder(chatMessages)
    }
}
