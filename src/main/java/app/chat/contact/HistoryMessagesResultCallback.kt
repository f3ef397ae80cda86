/*
 * Main-thread report after the network part of a history page. The collected result list is sorted
 * and sent to the listener once it reaches the limit, or when the network step produced null.
 */
package app.chat.contact

import com.ralmevia.chatdata.entity.IChatMessage
import com.ralmevia.chatdata.entity.MsgHistoryResult
import chat.data.store.ChatManager
import chat.data.store.ChatMessageBuilder
import rx.functions.Action1

internal class HistoryMessagesResultCallback(private val resultList: List<IChatMessage>?, private val limit: Int, private val action: Action1<MsgHistoryResult>?) : Action1<List<IChatMessage>?> {

    override fun call(ignore: List<IChatMessage>?) {
        try {
            // A null means the network had nothing more, so whatever was collected is reported
            // even below the limit. resultList must be non-null when a list arrives.
            if (ignore == null || resultList!!.size >= this.limit) {
                if (action != null) {
                    ChatMessageBuilder.sortBySortKey(resultList)
                    action.call(MsgHistoryResult(resultList))
                }
            }
        } catch (e: Exception) {
            ChatManager.errorHandler.onError(e)
            throw e
        }

    }
}
