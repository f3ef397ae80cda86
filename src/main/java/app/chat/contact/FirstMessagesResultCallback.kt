/*
 * Final main-thread step of the first-page chain. The reconciled list becomes the cached messages
 * and, when a listener is set, is sorted and reported as the first page.
 */
package app.chat.contact

import com.ralmevia.chatdata.entity.IChatMessage
import com.ralmevia.chatdata.entity.MsgFirstResult
import chat.data.store.ChatManager
import chat.data.store.ChatMessageBuilder
import rx.functions.Action1

internal class FirstMessagesResultCallback(private val action: Action1<MsgFirstResult>?) : Action1<List<IChatMessage>?> {

    override fun call(resultList: List<IChatMessage>?) {
        try {
            ChatManager.replaceMessages(resultList)
            if (action != null) {
                ChatMessageBuilder.sortBySortKey(resultList)
                action.call(MsgFirstResult(resultList))
            }
        } catch (e: Exception) {
            ChatManager.errorHandler.onError(e)
            // Rethrown so subscribers see the failure as onError.
            throw e
        }

    }
}
