/*
 * Connects the chat API's contact paging to the Dart side and deletes contacts. fetch hands
 * ChatApi two fixed strategies: NetContacts loads one network page for a message id, and
 * ReportContacts turns each merged list into a JSON event on the shared sink. delete is
 * fire-and-forget: it subscribes at once and only logs the outcome.
 */
package app.chat.peer

import app.chat.api.ChatApi
import app.im.EventSinkHolder
import app.log.Logger
import com.alibaba.fastjson.JSON
import com.ralmevia.chatdata.entity.ChatContact
import com.ralmevia.chatdata.entity.ConversationAllNeed
import com.ralmevia.chatdata.entity.ConversationAllResult
import com.ralmevia.chatdata.entity.IChatContact
import com.ralmevia.sq_im_plugin.contact.dart_entity.ChatContactsResponse
import com.ralmevia.sq_im_plugin.contact.dart_entity.ContactExchange
import com.ralmevia.sq_im_plugin.contact.dart_entity.UIChatContact
import im.chat.model.MessageIdHolder
import rx.Observable
import rx.functions.Action1
import rx.functions.Func1

/**
 * 联系人列表：拉取（本地 + 分页网络同步）与删除
 *
 * Each contact list (the stored one first, then every merged network page) goes to Dart as the
 * event imContactListFetchNext.
 */
object ContactList {

    private const val TAG = "IM_SDK"
    private const val EVENT_FETCH = "imContactListFetchNext"

    class Request

    fun fetch(request: Request): Observable<*> {
        return ChatApi.getContacts(NetContacts, ReportContacts)
    }

    /**
     * Deletes the contact on the server, then the local contact, its messages and blocks.
     */
    fun delete(peerId: Int) {
        // Subscribes immediately; success and failure are only logged, and nothing is returned to
        // the caller.
        ChatContactApi.deleteContact(peerId.toLong())
                .subscribe({ rsp ->
                    Logger.info(TAG, "deleteContact peer:$peerId code:${rsp.code}")
                    if (rsp.isSuccess()) {
                        ChatApi.clearConversation(peerId.toLong())
                    }
                }, { e -> Logger.error(TAG, "deleteContact failed: $e") })
    }

    private object NetContacts : Func1<MessageIdHolder, Observable<ConversationAllNeed?>> {
        override fun call(holder: MessageIdHolder): Observable<ConversationAllNeed?> {
            return ChatContactApi.fetchContactList(holder.id).map { rsp ->
                val contacts = rsp.data?.contacts
                // An unsuccessful response or one without contacts maps to null; otherwise the
                // contacts are copied into a new ArrayList.
                if (rsp.isSuccess() && contacts != null) {
                    ConversationAllNeed(ArrayList<ChatContact>(contacts))
                } else {
                    null
                }
            }
        }
    }

    private object ReportContacts : Action1<ConversationAllResult> {
        override fun call(result: ConversationAllResult) {
            val data = ChatContactsResponse.ChatContacts()
            val contacts = ArrayList<UIChatContact>()
            // A null conversation list still produces an event carrying an empty contact list.
            result.conversations?.forEach { c: IChatContact -> contacts.add(ContactExchange.exchange(c)) }
            data.contacts = contacts
            val response = ChatContactsResponse()
            response.data = data
            // With no sink registered, the built response is dropped and no event is sent.
            val sink = EventSinkHolder.sink ?: return
            val event = HashMap<String, Any>()
            event["method"] = EVENT_FETCH
            event["data"] = JSON.toJSONString(response)
            sink.success(event)
        }
    }
}
