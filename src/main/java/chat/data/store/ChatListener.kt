/*
 * Contract for the text a contact stores as its last message, with a default implementation.
 */
package chat.data.store

import com.ralmevia.chatdata.entity.IChatMessage

/**
 * Builds the text a contact keeps as its last message (CHAT_CONTACT.last_msg_info).
 */
interface ChatListener {
    fun summarize(message: IChatMessage?): String
}

/**
 * Keeps the whole message as JSON, which ContactExchange parses back into a ChatMessage.
 */
class DefaultChatListener : ChatListener {
    override fun summarize(message: IChatMessage?): String {
        // Uses the message's toString, or "" for a null message.
        return message?.toString() ?: ""
    }
}
