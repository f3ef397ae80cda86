/*
 * Runs on the main thread after the database part of a history page. Once the shared result list
 * reaches the limit, it is sorted and reported; the page parameters are ignored.
 */
package app.chat.contact

import com.ralmevia.chatdata.entity.IChatMessage
import com.ralmevia.chatdata.entity.MsgHistoryResult
import chat.data.store.ChatManager
import chat.data.store.ChatMessageBuilder
import im.chat.model.HistoryPageParams
import rx.functions.Action1

internal class HistoryMessagesCallback(private val action: Action1<MsgHistoryResult>?, private val resultList: List<IChatMessage>?, private val limit: Int) : Action1<HistoryPageParams> {

    override fun call(ignore: HistoryPageParams) {
        try {
            // Example: with limit 20, twenty messages found in the database are reported now; with
            // only 12, the report waits for the network part.
            if (action != null && resultList!!.size >= this.limit) {
                ChatMessageBuilder.sortBySortKey(resultList)
                action.call(MsgHistoryResult(resultList))
            }
        } catch (e: Exception) {
            ChatManager.errorHandler.onError(e)
            throw e
        }
    }
}
