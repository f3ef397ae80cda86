/*
 * Handles a network history answer on a computation thread. A non-empty answer is merged into the
 * pending messages, appended to the cache and to the shared result list, and returned for saving;
 * any other answer yields null.
 */
package app.chat.contact

import com.ralmevia.chatdata.entity.IChatMessage
import com.ralmevia.chatdata.entity.MsgHistoryNeed
import chat.data.store.ChatManager
import chat.data.store.ChatMessageBuilder
import im.chat.util.ImLog
import rx.functions.Func1

internal class HistoryMessagesFromNet(private val netFine: Array<Boolean>, private val resultList: MutableList<IChatMessage>?) : Func1<MsgHistoryNeed, List<IChatMessage>?> {

    override fun call(ketchupResult: MsgHistoryNeed?): List<IChatMessage>? {
        // A missing or empty answer sets the shared flag to false. This makes
        // HistoryRepeatCondition stop further rounds.
        if (ketchupResult == null || ketchupResult.messages == null || ketchupResult.messages.isEmpty()) {
            netFine[0] = false
        }
        try {
            ImLog.logObject("ChatDataCenter", "getHistoryMessage from net", ketchupResult)

            if (ketchupResult != null && ketchupResult.messages != null && !ketchupResult.messages.isEmpty()) {
                ChatMessageBuilder.mergeNewMessages(ChatManager.pendingMessages, ketchupResult.messages)
                val historyMessages = ketchupResult.messages
                ChatManager.appendMessages(historyMessages)
                // resultList is the same list that the callbacks and the repeat condition check
                // against the limit, so this add moves the request toward completion.
                resultList!!.addAll(historyMessages)
                return historyMessages
            }
        } catch (e: Exception) {
            ChatManager.errorHandler.onError(e)
            throw e
        }

        return null
    }
}
