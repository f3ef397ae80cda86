/*
 * Runs as a side step in the first-page chain. It ignores the list it receives, reloads this
 * peer's messages from the database, sets each one's status to 5 and makes them the whole content
 * of ChatManager.messages.
 */
package app.chat.contact

import com.ralmevia.chatdata.entity.ChatMessage
import chat.data.store.ChatDatabase
import chat.data.store.ChatManager
import rx.functions.Action1

internal class FirstMessagesCacheRefresh(private val requestId: Long) : Action1<List<ChatMessage>> {

    override fun call(chatMessages: List<ChatMessage>) {
        try {
            val result = ChatDatabase.getMessagesByPeer(requestId)
            if (result != null) {
                // every stored message of this peer gets status 5
                for (i in result.indices) {
                    val msg = result[i]
                    msg.status = 5
                }
                ChatManager.messages.clear()
                ChatManager.messages.addAll(result)
            }
        } catch (e: Exception) {
            // Unlike the other steps, this one does not rethrow the error after reporting it, so
            // the stream goes on after a failed reload.
            ChatManager.errorHandler.onError(e)
        }

    }
}
