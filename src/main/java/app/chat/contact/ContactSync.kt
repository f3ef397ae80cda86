/*
 * Syncs the contact list between the local database and the server in repeated passes. Each pass
 * loads stored contacts on a computation thread and drops locally deleted rows. It sorts the rest
 * and reports them to persistFunc on the main thread, then asks the network function for
 * conversations newer than a version cursor. The returned page is merged into the stored list,
 * which yields lists to update, insert and delete. The merged list is reported, and the database
 * is then written. Passes repeat while a page is non-empty, and they share a hasMore flag, a
 * cursor and working lists that loadContacts allocates once.
 */
package app.chat.contact

import android.text.TextUtils
import android.util.Log
import chat.data.store.ChatDatabase
import com.ralmevia.chatdata.entity.ChatContact
import com.ralmevia.chatdata.entity.ContactSorter
import com.ralmevia.chatdata.entity.ConversationAllNeed
import com.ralmevia.chatdata.entity.ConversationAllResult
import com.ralmevia.chatdata.entity.IChatContact
import app.chat.log.LogConfig
import im.chat.model.MessageIdHolder
import im.chat.util.ImLog
import java.util.Collections
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.Func1
import rx.schedulers.Schedulers

class ContactSync {

    private val tag = ContactSync::class.java.canonicalName

    private val sorter = ContactSorter()

    fun getAllContacts(
        netGetContactsFunc: Func1<MessageIdHolder, Observable<ConversationAllNeed?>>,
        persistFunc: Action1<ConversationAllResult>?
    ): Observable<MutableList<IChatContact>?> {
        // One-element arrays let the chain's lambdas change the flag and the cursor that
        // repeatWhen and later passes read. moreCnt is used only for logging.
        val hasMore = arrayOf(true)
        var moreCnt = 0
        // Keeps re-syncing while the server still returns conversations
        return loadContacts(netGetContactsFunc, persistFunc, hasMore).repeatWhen { notifications ->
            notifications.takeWhile { next: Void? ->
                moreCnt += 1
                if (LogConfig.isEnabled()) {
                    Log.i(
                        tag,
                        "getAllContactData: moreCnt :$moreCnt"
                    )
                }
                // Repetition ends once a pass finds a null or empty page, because hasMore is false
                // and takeWhile completes the notifications.
                return@takeWhile hasMore[0]
            }
        }


    }

    /**
     * The chain is built only once, and repeatWhen resubscribes to that same chain, so every pass
     * reuses the lists and the netVersion cell created here.
     */
    private fun loadContacts(
        func: Func1<MessageIdHolder, Observable<ConversationAllNeed?>>,
        persistFunc: Action1<ConversationAllResult>?,
        hasMore: Array<Boolean>
    ): Observable<MutableList<IChatContact>?> {
        if (LogConfig.isEnabled()) {
            Log.i(tag, "getAllContactData: haveMoreContact :$hasMore")
        }
        // d holds the net page and o the stored list, which is later merged. n collects updates, f
        // inserts and q deletions; q is cleared inside mergeContacts.
        val d = ArrayList<ChatContact>()
        val o = ArrayList<ChatContact>()
        val n = ArrayList<ChatContact>()
        val f = ArrayList<ChatContact>()
        val q = ArrayList<ChatContact>()
        // The highest version_id of the last net page. A contact deleted on the server is never
        // stored, so the cursor must not fall back below the page that brought it.
        val netVersion = arrayOf(0L)



        // The just("") value only starts the pass, and the map after it loads contacts on a
        // computation thread.
        return Observable.just("").observeOn(Schedulers.computation())
            .map { _ ->
                if (LogConfig.isEnabled()) {
                    Log.i(tag, "getAllContactData: start")
                }
                d.clear()
                f.clear()
                n.clear()
                o.clear()
                return@map ChatDatabase.loadContacts()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { list ->
                ImLog.logObject("ChatDataCenter", "getAllContactData_from DB", list)
                // Locally deleted rows are removed. The iterator is non-null whenever the list is,
                // so sorting follows any non-null load.
                list?.listIterator()?.apply {
                    while (hasNext()) {
                        val c: ChatContact = next()
                        if (c.isLocalDelete) {
                            remove()
                        }
                    }
                }?.let {
                    list.sortWith(sorter)
                }
                list?.let {
                    o.clear()
                    o.addAll(it)
                }
                // This first callback shows stored data before the network answers.
                persistFunc?.let {
                    list?.let {
                        sortContacts(o)
                        persistFunc.call(ConversationAllResult(o))
                    }
                }

            }
            .map { list ->
                buildVersionResult(list).apply { id = maxOf(id, netVersion[0]) }
            }
            .flatMap { conversationAllNeed -> func.call(conversationAllNeed) }
            .observeOn(Schedulers.computation())
            .map { conversationAllNeed ->
                ImLog.logObject("ChatDataCenter", "getAllContactData_from Net", conversationAllNeed)
                // A null or empty page clears hasMore and emits null, which skips the merge and
                // the second callback.
                if (conversationAllNeed != null && !conversationAllNeed.conversations.isNullOrEmpty()) {
                    hasMore[0] = true
                    // Say the page has versions 41 and 55. The next cursor is then at least 55,
                    // even if both entries are net-deleted and never stored.
                    netVersion[0] = conversationAllNeed.conversations!!.maxOf { it.version_id }
                    d.clear()
                    d.addAll(conversationAllNeed.conversations!!)
                    return@map mergeContacts(o, d, n, f, q)
                }
                hasMore[0] = false
                return@map null
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { list ->
                if (list == null) {
                    return@doOnNext
                }

                persistFunc?.let {


                    sortContacts(list)
                    persistFunc.call(ConversationAllResult(list))

                }

            }
            .observeOn(Schedulers.computation())
            .doOnNext {
                // Deletions are written first, then updates, then inserts.
                ChatDatabase.deleteContacts(q)
                ChatDatabase.updateContacts(n)
                ChatDatabase.insertContacts(f)
                if (LogConfig.isEnabled()) {
                    Log.i(tag, "getAllContactData: end")
                }
            }
            .observeOn(AndroidSchedulers.mainThread())


    }


    /**
     * A match means the same peer, last message id and text, contact type and version. A
     * net-deleted contact never matches, so it always reaches the merge handling.
     */
    private fun containsContact(list: List<ChatContact>, contact: ChatContact): Boolean {
        for (c in list) {
            if (contact.isNetDelete) {
                return false
            }
            if (c.peer_id == contact.peer_id && c.last_msgid == contact.last_msgid && c.contact_type == contact.contact_type
                && TextUtils.equals(
                    c.last_msg,
                    contact.last_msg
                ) && c.version_id == contact.version_id
            ) {
                return true
            }
        }
        return false
    }


    /**
     * Merges the net page d into o in place, fills n with updates, f with inserts and result with
     * deletions, and returns the sorted list.
     */
    private fun mergeContacts(
        o: MutableList<ChatContact>?,
        d: MutableList<ChatContact>?,
        n: MutableList<ChatContact>,
        f: MutableList<ChatContact>,
        result: MutableList<ChatContact>
    ): MutableList<IChatContact>? {
        n.clear()
        result.clear()
        f.clear()
        if (d == null) {
            // With no net page, o only loses its locally deleted rows, and these are recorded as
            // deletions.
            o?.listIterator()?.apply {
                while (hasNext()) {
                    val c: ChatContact = next()
                    if (c.isLocalDelete) {
                        remove()
                        result.add(c)
                    }
                }
            }

            return o as MutableList<IChatContact>
        }

        // With nothing stored, every entry of the page that is not net-deleted becomes an insert,
        // and d itself is returned.
        if (o.isNullOrEmpty()) {
            d.listIterator().apply {
                while (hasNext()) {
                    if (next().isNetDelete) {
                        remove()
                    }
                }
                f.addAll(d)
                return d as MutableList<IChatContact>
            }


        }

        for (i in 0 until d.size) {
            val item = d[i]
            if (containsContact(o, item)) {
                continue
            }

            // Say stored peer 7 has version 3 and the page brings peer 7 at version 5. The new
            // entry then takes the old slot and becomes an update, while an equal or older version
            // changes nothing here.
            val old = findByPeerId(item.peer_id, o)
            old?.let {
                if (item.version_id > old.version_id) {
                    o[o.indexOf(old)] = item
                    // The stored row id is copied so the update targets the existing database row.
                    item.id = old.id
                    n.add(item)
                }
                if (item.isNetDelete) {
                    o.remove(old)
                    result.add(old)
                }
            } ?: run {
                // An unknown peer is added and inserted unless the server marks it as deleted.
                if (!item.isNetDelete) {
                    o.add(item)
                    f.add(item)
                }
            }

        }
        // The final sweep drops any remaining flagged entries, and only net-deleted ones are
        // queued for database deletion.
        o.listIterator().apply {
            while (hasNext()) {
                val contact = next()
                if (contact.isNetDelete || contact.isLocalDelete) {
                    remove()
                    if (contact.isNetDelete) {
                        result.add(contact)
                    }
                }
            }
        }
        o.sortWith(sorter)

        return o as MutableList<IChatContact>?

    }


    /**
     * Uses the highest version_id of the stored contacts as the request cursor. An empty or null
     * list sends 0.
     */
    private fun buildVersionResult(list: MutableList<ChatContact>?): MessageIdHolder {
        // Say the stored versions are 12, 30 and 18. The cursor is then 30, and the list is sorted
        // in place first.
        val versionResult = MessageIdHolder()
        if (list.isNullOrEmpty()) {
            versionResult.id = 0
            return versionResult
        }

        sortContacts(list)
        versionResult.id = list.maxOf { it.version_id }
        return versionResult
    }

    /**
     * A null list is left alone.
     */
    private fun <T : IChatContact> sortContacts(list: MutableList<T>?) {
        list?.let {
            Collections.sort(list, sorter)
        }
    }


    /**
     * Linear scan that returns the first contact with this peer id.
     */
    private fun findByPeerId(
        id: Long,
        contacts: List<ChatContact>
    ): ChatContact? {

        for (i in contacts.indices) {
            if (id == contacts[i].peer_id) {
                return contacts[i]
            }
        }

        return null

    }


}
