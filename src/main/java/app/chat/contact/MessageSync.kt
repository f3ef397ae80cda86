/*
 * Builds the Rx chains that load a chat peer's messages: a single lookup, the first page, older
 * history pages and new messages. Each chain alternates between computation threads for database
 * and merge work and the main thread for listener callbacks. The chains share ChatManager state,
 * above all messages and pendingMessages. The first-page chain reads the database and then the
 * network, and reconciles both through a local list; the history chain repeats page rounds while
 * shared per-request state says more are needed. Apart from the clearing at the start of
 * getFirstMessages, nothing runs until the returned Observable is subscribed.
 */
package app.chat.contact

import android.util.Log
import com.ralmevia.chatdata.entity.ChatMessage
import com.ralmevia.chatdata.entity.IChatMessage
import com.ralmevia.chatdata.entity.MsgFirstNeed
import com.ralmevia.chatdata.entity.MsgFirstResult
import com.ralmevia.chatdata.entity.MsgHistoryNeed
import com.ralmevia.chatdata.entity.MsgHistoryResult
import com.ralmevia.chatdata.entity.MsgNewNeed
import com.ralmevia.chatdata.entity.MsgNewResult
import chat.data.store.ChatDatabase
import chat.data.store.ChatManager
import chat.data.store.ChatMessageBuilder
import im.chat.manager.ChatMsgBlockManager
import im.chat.model.HistoryPageParams
import im.chat.model.MessageListHolder
import im.chat.model.NewMessageRequest
import im.chat.util.ImLog
import im.chat.util.JsonUtil
import kotlin.jvm.internal.Ref
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.Func1
import rx.schedulers.Schedulers

class MessageSync {

    /**
     * Log tag, also read by HistoryRepeatCondition.
     */
    internal val tag = MessageSync::class.java.canonicalName
    
    /**
     * No scheduler is set, so the query runs on the subscribing thread.
     */
    fun getMessageBySeq(requestId:Long, seqId:Long, msgId:Long) : Observable<ChatMessage?> {

        return Observable.just(requestId).map(LoadMessageFunc(requestId, seqId, msgId))
    }

    /**
     * Returns a stream of history rounds for one peer. Each round emits the result of one network
     * step, and rounds repeat until historyLimit messages are collected or the network returns
     * nothing. historyMsgFunc performs the network request for the parameters that each round
     * builds.
     */
    fun getHistoryMessages(requestId:Long,
                           historyMsgFunc:Func1<HistoryPageParams, Observable<MsgHistoryNeed>>,
                           action:Action1<MsgHistoryResult>?,
                           historyLimit:Int) : Observable<List<IChatMessage>?> {

        Log.i(tag,"getHistoryMessage limit: $historyLimit")

        // These objects are created once per call and shared by every round and by the repeat
        // condition, so results add up across rounds.
        val resultList : ArrayList<IChatMessage> =  ArrayList()
        val isNetFine = arrayOf<Boolean>(true)
        // Round counter, read only for logging.
        val moreCount = Ref.IntRef()
        moreCount.element = 0

        return fetchHistoryMessages(requestId, historyMsgFunc, action, historyLimit, resultList, isNetFine)
                .repeatWhen(HistoryRepeatWhen(this, moreCount, resultList, historyLimit, isNetFine))
    }


    /**
     * Runs one round of history loading. The database step fills resultList from the stored block
     * below the oldest pending message when it can. Otherwise it builds parameters for a network
     * request anchored on that message, and the following steps merge, report and save the answer.
     */
    private fun fetchHistoryMessages(requestId: Long,
                                     netHistoryMessagesFunc: Func1<HistoryPageParams, Observable<MsgHistoryNeed>>?,
                                     action: Action1<MsgHistoryResult>?,
                                     limit: Int,
                                     resultList: MutableList<IChatMessage>,
                                     isNetFine: Array<Boolean>): Observable<List<IChatMessage>?> {
        // One-element holder, so the save step, built now, can see the boundary message set later
        // inside map.
        var lastMessageHolder = arrayOfNulls<IChatMessage>(1)
        // Steps in order: page parameters (computation), early report (main), network request
        // through the given function, merge (computation), report (main), save (computation).
        return Observable.just(requestId)
                .observeOn(Schedulers.computation())
                .map(object : Func1<Long, HistoryPageParams> {
                    override fun call(requestId: Long?): HistoryPageParams? {
                        try {
                            // With no pending messages, the parameters carry fromMsgId 0 and limit
                            // 0 (see newBatch).
                            if (ChatManager.pendingMessages == null || ChatManager.pendingMessages.isEmpty()) {
                                return newBatch(true, null, null)
                            }
                            // Two sorts on the same list. After sorting by version id, element 0
                            // gives lastVersion; after sorting by sort key, element 0 is the
                            // boundary message. The list is left in sort-key order.
                            ChatMessageBuilder.sortByVersionId(ChatManager.pendingMessages)
                            val firstPending = ChatManager.pendingMessages.get(0)
                            ChatMessageBuilder.sortBySortKey(ChatManager.pendingMessages)
                            val lastMessage = ChatManager.pendingMessages.get(0)
                            // When the block manager knows a block holding that message, the
                            // database is read between the block's min_msg_id and that message.
                            val block = ChatMsgBlockManager.getInstance().findBlock(requestId!!, lastMessage.msgid)
                            Log.i(tag,"getHistoryMessage messageBlock: ${JsonUtil.toJson(block)}")
                            if (block != null) {
                                // Asks only for the messages still missing: with limit 20 and 5
                                // already collected, 15 are requested.
                                val dbList = ChatDatabase.loadHistoryMessages(limit - resultList.size, requestId, block.min_msg_id, lastMessage.msgid)
                                ImLog.logObject("ChatDataCenter", "getHistoryMessage from DB", dbList)
                                ChatMessageBuilder.sortBySortKey(dbList)
                                if (dbList != null && !dbList.isEmpty()) {
                                    val newParams = newBatch(true, lastMessage, dbList)
                                    ChatManager.appendMessages(dbList)
                                    resultList.addAll(dbList)
                                    // hasMore becomes true once resultList reaches the limit, for
                                    // example 20 of 20.
                                    newParams.hasMore = resultList.size >= limit
                                    return newParams
                                }
                            }
                            // Reached when there is no block or the database had nothing. The
                            // boundary message is kept for the save step, and the network request
                            // is anchored on it, with lastVersion taken from the first pending
                            // message in version-id order.
                            lastMessageHolder[0] = lastMessage
                            val params: HistoryPageParams = newBatch(true, lastMessage, null)
                            params.lastVersion = firstPending.version_id
                            return params
                        } catch (e: Exception) {
                            ChatManager.errorHandler.onError(e)
                            throw e
                        }

                    }

                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(HistoryMessagesCallback(action, resultList, limit))
                .concatMap(netHistoryMessagesFunc)
                .observeOn(Schedulers.computation())
                .map(HistoryMessagesFromNet(isNetFine, resultList))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(HistoryMessagesResultCallback(resultList, limit, action))
                .observeOn(Schedulers.computation())
                .doOnNext(HistoryMessagesSave(requestId, lastMessageHolder))
    }

    /**
     * Builds page parameters from a boundary message. fromMsgId and limit come from its msgid and
     * version_id, or are 0 for both when there is no message.
     */
    private fun newBatch(hasMore: Boolean, lastMessage: IChatMessage?, lastDataFromDB: List<ChatMessage>?) : HistoryPageParams {
        val params: HistoryPageParams = HistoryPageParams()
        params.hasMore = hasMore
        params.fromMsgId = lastMessage?.msgid ?: 0L
        params.limit = lastMessage?.version_id ?: 0L
        return params
    }



    /**
     * Loads the first page for a peer. Stored messages are reported first, then the network page
     * is fetched and reconciled with them. syncOrder forces a merged result even when no network
     * message matches a stored one.
     */
    fun getFirstMessages(requestId: Long,
                                 netFirstMessagesFunc: Func1<MessageListHolder, Observable<MsgFirstNeed>>,
                                 action: Action1<MsgFirstResult>?, syncOrder: Boolean): Observable<List<IChatMessage>?> {

        // Both shared caches are emptied at call time, not on subscribe.
        ChatManager.messages.clear()
        ChatManager.pendingMessages.clear()

        // initialize the data structure
        val list = ArrayList<ChatMessage>()

        // Order: database load, early report, cache refresh, wrap, network request, storing the
        // network result, choosing the first page, reconciling, final report. list is shared by
        // these stages and holds the database messages.
        return Observable.just("")
                .observeOn(Schedulers.computation())
                .map(FirstMessagesFromDb(requestId, list))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(FirstMessagesCallback(action, list))
                .observeOn(Schedulers.computation())
                .doOnNext(FirstMessagesCacheRefresh(requestId))
                .map(FirstMessagesWrap)
                .flatMap(netFirstMessagesFunc)
                .observeOn(Schedulers.computation())
                .map(FirstMessagesFromNet(requestId))
                .observeOn(AndroidSchedulers.mainThread())
                .map(FirstMessagesFilter(list, action))
                .observeOn(Schedulers.computation())
                .map(object : Func1<List<ChatMessage>?, List<IChatMessage>?> {
                    override fun call(messages: List<ChatMessage>?): List<IChatMessage>? {
                        try {
                            // Network messages that match a cached message by seq_id are first
                            // removed from list and from the database.
                            deleteDuplicateMessages(ChatManager.messages, list, messages)
                            if (messages != null && messages.isNotEmpty()) {
                                // With no stored messages left, the network page is stored as it
                                // is and returned.
                                if (list.isEmpty()) {
                                    ChatDatabase.updateMessages(messages, requestId)
                                    return messages
                                } else {
                                    ChatMessageBuilder.sortBySortKey(list)
                                    // maxVersionId holds the msgid of the last element after
                                    // sorting by sort key; a value of 0 forces a merged result.
                                    val maxVersionId = list.get(list.size - 1).msgid
                                    var needUpdateUI = maxVersionId == 0L
                                    for (i in messages.indices) {
                                        val item = messages[i]
                                        // A network message already in list makes needUpdateUI
                                        // true; a missing one with a msgid above the last stored
                                        // one is saved. Example: last stored msgid 100, network
                                        // msgids 90 and 105 not in list: only 105 is saved.
                                        val matchResult = ChatMessageBuilder.findByMsgId(list, item)
                                        if (matchResult.found) {
                                            needUpdateUI = true
                                        } else {
                                            if (item.msgid > maxVersionId) {
                                                ChatDatabase.saveMessage(true, item, requestId)
                                            }
                                        }
                                    }
                                    // Otherwise only the network messages are returned, and
                                    // FirstMessagesResultCallback replaces the cache with them.
                                    if (needUpdateUI || syncOrder) {
                                        return ChatMessageBuilder.mergeMessages(list, messages.toMutableList())
                                    }
                                    return messages
                                }
                            }
                            // null still reaches FirstMessagesResultCallback, which passes it to
                            // replaceMessages and to the listener.
                            return null
                        } catch (e: Exception) {
                            ChatManager.errorHandler.onError(e)
                            throw e
                        }

                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(FirstMessagesResultCallback(action))
    }

    /**
     * Fetches messages newer than the pending ones. newMessagesFunc receives the pending list
     * itself; the answer is merged into it, reported on the main thread, then stored and used to
     * update the contact. param is read only by the save step.
     */
    fun getNewMessages(param: NewMessageRequest,
                               newMessagesFunc: Func1<List<IChatMessage>, Observable<MsgNewNeed>>,
                               action: Action1<MsgNewResult>?): Observable<List<IChatMessage>?> {
        return Observable.just(ChatManager.pendingMessages)
                .concatMap(newMessagesFunc)
                .observeOn(Schedulers.computation())
                .map(NewMessagesMapper)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(NewMessagesCallback(action))
                .observeOn(Schedulers.computation())
                .doOnNext(NewMessagesSave(param))
    }



    /**
     * For each network message that matches a cached message (same seq_id, both flagged
     * is_sender), the cached message is removed from list when list holds it, and is deleted from
     * the database.
     */
    private fun deleteDuplicateMessages(cacheMessages: List<IChatMessage>,
                                        list: MutableList<ChatMessage>, messages: List<IChatMessage>?) {
        if (messages == null) {
            return
        }

        for (messageFromNet in messages) {
            val matchResult = findMatchingMessage(cacheMessages, messageFromNet)
            if (matchResult.found) {
                val msgTmp = matchResult.message
                // findMatch decides whether the message is present, and indexOf then finds its
                // position by equals. A result of -1 skips the removal.
                val index = if (ChatMessageBuilder.findMatch(list, msgTmp).found) list.indexOf(msgTmp) else -1
                if (index != -1) {
                    list.removeAt(index)
                }
                // The cast requires every matched cached message to be a ChatMessage.
                ChatDatabase.removeMessage(msgTmp as ChatMessage)
            }
        }
    }

    /**
     * Linear search. It returns the first cached message with the same seq_id where both messages
     * have is_sender set, or a not-found result with a null message.
     */
    private fun findMatchingMessage(cacheMessages: List<IChatMessage>,
                                    messageFromNet: IChatMessage): ChatMessageBuilder.MatchResult {
        for (i in cacheMessages.indices) {
            val messageFromCache = cacheMessages[i]
            if (messageFromCache.seq_id == messageFromNet.seq_id) {
                val isSenderFromCache = messageFromCache.is_sender
                val isSenderFromNet = messageFromNet.is_sender
                if (isSenderFromCache && isSenderFromNet) {
                    return ChatMessageBuilder.MatchResult(true, messageFromCache)
                }
            }
        }
        return ChatMessageBuilder.MatchResult(false, null)
    }


}
