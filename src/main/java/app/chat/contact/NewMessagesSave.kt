/*
 * Stores a batch of new messages on a computation thread. It appends them to the cache and updates
 * or inserts the peer's contact from one chosen message. It then writes the messages to the
 * database and registers them, plus the request's own message, with the block manager.
 */
package app.chat.contact

import com.ralmevia.chatdata.entity.ChatContact
import com.ralmevia.chatdata.entity.IChatMessage
import chat.data.store.ChatDatabase
import chat.data.store.ChatManager
import chat.data.store.ChatMessageBuilder
import im.chat.manager.ChatMsgBlockManager
import im.chat.model.NewMessageRequest
import im.chat.util.ImLog
import rx.functions.Action1

internal class NewMessagesSave(private val request: NewMessageRequest) : Action1<List<IChatMessage>?> {

    override fun call(list: List<IChatMessage>?) {
        try {
            // A null or empty batch changes nothing.
            if (list == null || list.isEmpty()) {
                return
            }

            ChatManager.appendMessages(list)

            var lastMessageForContact: IChatMessage? = null
            // When type filtering is off, the newest message in the list is used for the
            // contact.
            if (ChatManager.config.filterMessageTypes()) {
                // Scans from the end for the newest message whose type is not in ChatManager's id
                // set. Example: for types [a, x, x] with x in the set, the first message is
                // chosen. If every type is in the set, no contact is written.
                for (i in list.indices.reversed()) {
                    if (!ChatManager.containsId(list.get(i).type)) {
                        lastMessageForContact = list.get(i)
                        break
                    }
                }
            } else {
                lastMessageForContact = list.get(list.size - 1)
            }

            if (lastMessageForContact != null) {
                // The current contact version and sort key are passed to buildContact together
                // with the chosen message and the request's ids.
                val maxVersion = ChatManager.contactVersionId
                val msgOldSeqId = ChatManager.contactSortKey
                val contact = ChatMessageBuilder.buildContact(lastMessageForContact.msgid, request.requestId, request.userId, request.contact, lastMessageForContact, maxVersion, msgOldSeqId)
                // contactExists selects update or insert. The built contact must be a ChatContact
                // for the cast.
                if (ChatManager.config.contactExists()) {
                    ChatDatabase.updateContact(contact as ChatContact)
                } else {
                    ChatDatabase.insertContact(contact as ChatContact)
                }
            }

            ImLog.logObject("ChatDataCenter", "getNewMessage updateDB", list)
            ChatDatabase.insertMessages(list, request.requestId)
            val messages = ArrayList<IChatMessage>()
            messages.addAll(list)
            // When present, the request's own message is registered with the block manager but is
            // not inserted into the database here.
            if (request.message != null) {
                messages.add(request.message)
            }
            ChatMsgBlockManager.getInstance().addMessages(request.requestId, messages)
        } catch (e: Exception) {
            ChatManager.errorHandler.onError(e)
            throw e
        }

    }
}
