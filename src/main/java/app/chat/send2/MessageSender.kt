/*
 * Builds, stores and sends an outgoing chat message as one lazy RxJava pipeline that alternates
 * between the computation scheduler for database work and the main thread for callbacks. The
 * message is first built or reused, then reported through SendCallback. Next, its contact and the
 * message itself are saved locally and handed to the send function. The send function's reply then
 * decides the local message's status and the contact's last-message fields. Finally, both are
 * written back to the database. Nothing runs until the returned Observable is subscribed.
 */
package app.chat.send2

import com.ralmevia.chatdata.entity.ChatContact
import com.ralmevia.chatdata.entity.ChatMessage
import com.ralmevia.chatdata.entity.IChatMessage
import com.ralmevia.chatdata.entity.MsgSendNeed
import com.ralmevia.chatdata.entity.MsgSendResult
import chat.data.store.ChatDatabase
import chat.data.store.ChatManager
import chat.data.store.ChatMessageBuilder
import app.chat.send.SendCallback
import im.chat.manager.ChatMsgBlockManager
import im.chat.model.SendMessageRequest
import im.chat.util.ImLog
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func1
import rx.schedulers.Schedulers

/**
 * <p>
 * 功能描述：发送消息
 * </p>
 */

class MessageSender {
    /**
     * Canonical class name used as the log tag in sendMessage2.
     */
    private val tag = MessageSender::class.java.canonicalName

    /**
     * Inserts the messages for peerId on the computation scheduler and then re-emits the same list
     * on the main thread; the insert only happens once the caller subscribes.
     */
    fun saveMessages(peerId: Long, messagesGet: List<ChatMessage>): Observable<*> {
        // Copies the caller's list, so adding or removing entries in it after this call does not
        // change what gets inserted.
        val messages = ArrayList(messagesGet)
        return Observable.just(messages)
                .observeOn(Schedulers.computation())
                .doOnNext { ChatDatabase.insertMessages(it, peerId) }
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Stages run in this order: build the message, notify the callback (2 when resend, else 0),
     * save the contact and message, run sendMessageFunc, notify the callback with 1, patch the
     * contact, then write everything back. Emits the message returned by the send step, which can
     * be null.
     */
    fun sendMessage2(resend: Boolean, request: SendMessageRequest?
                     , sendMessageFunc: Func1<IChatMessage, Observable<MsgSendNeed>>
                     , callback: SendCallback?): Observable<IChatMessage> {
        // A null request yields an Observable that completes without emitting, so the callback is
        // never invoked.
        if (request == null) {
            return Observable.empty()
        }
        ImLog.logInfo(tag, "sendMessage()", "peer.id:" + request.peerId + "content: " + request.content)
        // One-slot arrays act as mutable holders shared by the lambdas, letting later stages reach
        // the locally saved message and contact after sendMessageFunc replaces the emitted value.
        val messages = arrayOfNulls<ChatMessage>(1)
        val contacts = arrayOfNulls<ChatContact>(1)
        return Observable.just("")

                .observeOn(Schedulers.computation())

                .map {
                    // If the request already carries a message, it is sent as-is; otherwise a new
                    // one is built from base ids.
                    var g: IChatMessage? = request.message

                    if (g == null) {
                        var msgid: Long
                        var versionId: Long
                        var sortKey: Long
                        // Base ids come from the newest pending message in ChatManager, otherwise
                        // from the latest stored message for the peer, otherwise from zeros. For
                        // example, with no pending and no stored message, msgid, versionId and
                        // sortKey are all 0L.
                        if (!ChatManager.pendingMessages.isEmpty()) {
                            var message: IChatMessage = ChatManager.pendingMessages.get(ChatManager.pendingMessages.size - 1)
                            msgid = message.msgid
                            versionId = message.version_id
                            sortKey = message.sort_Key
                        } else {
                            var message: ChatMessage? = ChatDatabase.getLatestMessage(request.peerId)
                            msgid = if (message != null) message.msgid else 0L
                            versionId = if (message != null) message.version_id else 0L
                            sortKey = if (message != null) message.sort_key else 0L
                        }
                        g = ChatMessageBuilder.buildMineMessage(msgid, request.msgId, request.peerId, request.type, request.content, versionId, sortKey)
                    }
                    g
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { message ->
                    callback?.onSendResult(MsgSendResult(message), if (resend) 2 else 0)
                }
                .observeOn(Schedulers.computation())
                .map<ChatMessage> { message ->
                    var d1 = ChatManager.contactVersionId
                    // The contact is built with ChatManager's current contact version id and sort
                    // key.
                    var c1 = ChatManager.contactSortKey
                    var c: Long
                    val contact = ChatMessageBuilder.buildContact(
                            message!!.msgid, message.peer_id,
                            request.senderId, request.contact, message, d1, c1)
                    // The config picks saveContact or insertContact, and the id either one returns
                    // becomes the contact's id.
                    if (ChatManager.config.isSortByVersionId()) {
                        c = ChatDatabase.saveContact(contact as ChatContact)
                    } else {
                        c = ChatDatabase.insertContact(contact as ChatContact)
                    }
                    contact.id = c
                    contacts[0] = contact
                    (message as ChatMessage).id = ChatDatabase.saveMessage(resend, message, request.peerId)
                    messages[0] = message
                    // Adds the just-saved message to the peer's block cache before the network
                    // send starts.
                    ChatMsgBlockManager.getInstance().addMessages(request.peerId, listOf<ChatMessage>(message))
                    message
                }
                .concatMap(sendMessageFunc)
                .observeOn(AndroidSchedulers.mainThread())
                .map { need ->
                    var message = need?.message
                    // Three outcomes: a reply whose status is not 5 marks the local message 0 and
                    // adds the reply to ChatManager. A reply with status 5 copies its msg_error
                    // onto the local message. No reply leaves the local message at status 5. The
                    // callback gets 1 in every case.
                    if (message != null && message.status != 5) {
                        //消息保存和发送成功
                        ChatManager.addMessage(message)
                        messages[0]!!.setStatus(0)
                        callback?.onSendResult(MsgSendResult(message), 1)
                    } else if (message != null && message.status == 5) {
                        //返回的消息状态为5，记录错误信息
                        ChatManager.messages.add(messages[0]!!)
                        messages[0]!!.setStatus(5)
                        messages[0]!!.setMsg_error(message.msg_error)
                        callback?.onSendResult(MsgSendResult(messages[0]), 1)
                    } else {
                        //没有返回消息
                        ChatManager.messages.add(messages[0]!!)
                        messages[0]!!.setStatus(5)
                        callback?.onSendResult(MsgSendResult(messages[0]), 1)
                    }
                    // Emits the send result, not the local message, so the next stages see null
                    // when there was no reply.
                    message
                }
                .observeOn(Schedulers.computation())
                .map<IChatMessage> { message ->

                    if (messages[0] != null && message != null) {
                        // Gives the returned message the local row id, so the later updateMessage
                        // writes to the row saved earlier.
                        message.id = messages[0]!!.id
                    }
                    // The contact's last message comes from the reply when its status is not 5,
                    // and from the local message otherwise.
                    if (message != null && message.status != 5) {
                        if (contacts[0] != null && message.status != 5) {
                            contacts[0]?.last_msgid = message.msgid
                            contacts[0]?.last_msg = ChatManager.listener.summarize(message)
                            //update contact
                            contacts[0] = contacts[0]
                        }
                    } else {
                        if (contacts[0] != null) {
                            contacts[0]?.last_msgid = messages[0]!!.msgid
                            contacts[0]?.last_msg = ChatManager.listener.summarize(messages[0])
                            //update contact
                            contacts[0] = contacts[0]
                        }
                    }
                    message as? IChatMessage
                }
                .doOnNext { message ->
                    if (ChatManager.config.isSortByVersionId()) {
                        // Saves the patched contact again, using the same config-chosen method as
                        // the first save.
                        ChatDatabase.saveContact(contacts[0])
                    } else {
                        ChatDatabase.insertContact(contacts[0])
                    }
                    // With status 5, the local copy carrying the error is updated. For any other
                    // reply, the reply itself is stored and added to the block cache. With no
                    // reply, no message row is updated here.
                    if (message != null && message.status == 5) {
                        //返回的消息状态为5，更新本地消息
                        ChatDatabase.updateMessage(messages[0])
                    } else if (message != null) {
                        //保存和发送成功
                        ChatDatabase.updateMessage(message as ChatMessage)
                        ChatMsgBlockManager.getInstance().addMessages(request.peerId, listOf(message))
                    }
                }
                .observeOn(
                        AndroidSchedulers.mainThread())
    }


}
