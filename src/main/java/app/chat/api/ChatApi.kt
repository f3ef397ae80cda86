/*
 * Exposes the chat data layer as one singleton that hands each call to the stores and caches held
 * in ChatComponents. start defers database setup to a computation-pool worker and returns at once,
 * so ChatDatabase2.init may not have run yet when start returns. Each query and send method passes
 * the caller's network function and optional result callback through unchanged and returns the
 * store's Observable. shutdown releases the block manager and clears cached messages, and close
 * does the same before it resets the database.
 */
package app.chat.api

import android.content.Context
import app.chat.log.LogConfig
import app.chat.send.SendCallback
import chat.data.store.ChatComponents
import chat.data.store.ChatDatabase2
import chat.data.store.ChatManager
import com.ralmevia.chatdata.entity.ChatMessage
import com.ralmevia.chatdata.entity.ConversationAllNeed
import com.ralmevia.chatdata.entity.ConversationAllResult
import com.ralmevia.chatdata.entity.IChatContact
import com.ralmevia.chatdata.entity.IChatMessage
import com.ralmevia.chatdata.entity.MsgFirstNeed
import com.ralmevia.chatdata.entity.MsgFirstResult
import com.ralmevia.chatdata.entity.MsgHistoryNeed
import com.ralmevia.chatdata.entity.MsgHistoryResult
import com.ralmevia.chatdata.entity.MsgNewNeed
import com.ralmevia.chatdata.entity.MsgNewResult
import com.ralmevia.chatdata.entity.MsgSendNeed
import im.chat.manager.ChatMsgBlockManager
import im.chat.model.HistoryPageParams
import im.chat.model.MessageIdHolder
import im.chat.model.MessageListHolder
import im.chat.model.NewMessageRequest
import im.chat.model.SendMessageRequest
import rx.Observable
import rx.functions.Action0
import rx.functions.Action1
import rx.functions.Func1
import rx.schedulers.Schedulers

object ChatApi {

    fun start(appContext: Context, dbName: String, config: ChatConfig) {
        // A fresh worker is created on each call and InitTask runs on it.
        val worker = Schedulers.computation().createWorker()
        worker.schedule(InitTask(appContext, dbName, config))
    }

    fun shutdown() {
        ChatMsgBlockManager.getInstance().release()
        ChatManager.clearMessages()
    }

    fun close() {
        // shutdown runs first, so blocks and cached messages are released before the database is
        // reset.
        shutdown()
        ChatDatabase2.reset()
    }

    fun setDebug(debug: Boolean) {
        LogConfig.setEnabled(debug)
    }


    /**
     * The network function receives a MessageIdHolder cursor, and persistFunc, when given,
     * receives each sorted contact list as it becomes available.
     */
    fun getContacts(
        netGetContactsFunc: Func1<MessageIdHolder, Observable<ConversationAllNeed?>>,
        persistFunc: Action1<ConversationAllResult>?
    ): Observable<MutableList<IChatContact>?> {
        return ChatComponents.messageCache.getAllContacts(netGetContactsFunc, persistFunc)
    }

    fun getFirstMessages(
        peerId: Long,
        netFirstMessagesFunc: Func1<MessageListHolder, Observable<MsgFirstNeed>>,
        msgFirstResult: Action1<MsgFirstResult>?,
        desc: Boolean
    ): Observable<List<IChatMessage>?> {
        return ChatComponents.messageStore.getFirstMessages(peerId, netFirstMessagesFunc, msgFirstResult, desc)
    }


    fun sendMessage(
        chatMessage: SendMessageRequest?,
        func: Func1<IChatMessage, Observable<MsgSendNeed>>,
        msgSendResult: SendCallback?
    ): Observable<IChatMessage> {
        // The leading false goes to sendMessage2 as it stands, and the send request may be null.
        return ChatComponents.contactStore.sendMessage2(false,chatMessage, func, msgSendResult)
    }

    fun getNewMessages(
        needs: NewMessageRequest,
        func: Func1<List<IChatMessage>, Observable<MsgNewNeed>>,
        persistFunc: Action1<MsgNewResult>?
    ): Observable<List<IChatMessage>?> {
        return ChatComponents.messageStore.getNewMessages(needs, func, persistFunc)
    }

    fun getHistoryMessages(
        peerId: Long,
        historyMsgFunc: Func1<HistoryPageParams, Observable<MsgHistoryNeed>>,
        action1: Action1<MsgHistoryResult>?,
        count: Int
    ): Observable<List<IChatMessage>?> {
        return ChatComponents.messageStore.getHistoryMessages(peerId, historyMsgFunc, action1, count)
    }

    fun clearConversation(peerId: Long) {
        ChatComponents.contactCache.refreshPeer(peerId)
    }

    fun saveDraft(peerId: Long, aDraft: String?) {
        // The draft text, null included, goes straight to updateContactUser for this peer.
        ChatComponents.contactCache.updateContactUser(peerId, aDraft)
    }

    fun saveMessages(peerId: Long, messages: List<out ChatMessage>): Observable<*> {
        return ChatComponents.contactStore.saveMessages(peerId, messages)
    }

    fun getMessage(peerId: Long, msgId: Long, seqId: Long): Observable<ChatMessage?> {
        // The store takes the sequence id before the message id, which is the reverse of this
        // method's parameter order.
        return ChatComponents.messageStore.getMessageBySeq(peerId, seqId, msgId)
    }

    /**
     * Carries the start arguments to the worker thread so the database can be initialised off the
     * caller's thread.
     */
    private class InitTask(
        private val context: Context,
        private val dbName: String,
        private val config: ChatConfig
    ) :
        Action0 {
        override fun call() {
            ChatDatabase2.init(context, "", dbName, config)
        }
    }

}
