/*
 * Looks up one stored message of a peer by seq id and message id; the emitted value is ignored,
 * and the lookup may yield null.
 */
package app.chat.contact

import com.ralmevia.chatdata.entity.ChatMessage
import chat.data.store.ChatDatabase
import rx.functions.Func1

internal class LoadMessageFunc(private val requestId :Long, private val seqId :Long,
                               private val msgId :Long) : Func1<Long, ChatMessage?> {

    override fun call(aLong: Long?): ChatMessage? {

        return ChatDatabase.queryMessageBySeq(requestId,seqId,msgId)
    }
}
