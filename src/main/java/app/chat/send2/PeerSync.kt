/*
 * Runs fire-and-forget database maintenance for a single peer off the main thread. Each method
 * subscribes immediately, so the work starts as soon as it is called, and callers get no result or
 * completion signal. One path wipes the peer's contact, its messages and its in-memory block
 * cache. The other rewrites the stored contact's contact_user.
 */
package app.chat.send2

import com.ralmevia.chatdata.entity.ChatContact
import chat.data.store.ChatDatabase
import im.chat.manager.ChatMsgBlockManager
import im.chat.util.ImLog
import rx.Observable
import rx.functions.Action1
import rx.schedulers.Schedulers

/**
 * <p>
 * 功能描述：管理更新联系人信息，同步到本次peer缓存
 * </p>
 */

class PeerSync {

    /**
     * Canonical class name used as the log tag in updateContactUser.
     */
    private val tag = PeerSync::class.java.canonicalName

    /**
     * Deletes the contact, then the messages, then the block cache, in that order on the
     * computation scheduler.
     */
    fun refreshPeer(peerId: Long) {
        Observable.just(peerId)
                .observeOn(Schedulers.computation())
                .doOnNext {
                    //清除数据库缓存
                    ChatDatabase.deleteContact(peerId)
                    ChatDatabase.deleteMessages(peerId)
                    //清除peer内分块缓存
                    ChatMsgBlockManager.getInstance().deletePeerBlocks(peerId)
                }
                .doOnError(Action1<Throwable> {
                    // Errors are printed here and then absorbed by the empty error handler in
                    // subscribe, so callers never see them.
                    it.printStackTrace()
                })
                .subscribe(Action1<Long> { }, Action1<Throwable> { })
    }

    /**
     * Runs on the io scheduler and logs the worker thread's name.
     */
    fun updateContactUser(peerId: Long, contactUser: String?) {
        Observable.just(peerId)
                .observeOn(Schedulers.io())
                .doOnNext {
                    //更新数据库缓存
                    var contact: ChatContact? = ChatDatabase.getContact(peerId)
                    // When no contact is stored, contact_user is not applied, and saveContact
                    // receives null.
                    if (contact != null) {
                        contact.contact_user = contactUser
                    }
                    ChatDatabase.saveContact(contact)
                    ImLog.logInfo(tag, "updateUserPeer（）", "Thread_Name:" + Thread.currentThread().getName())
                }.subscribe()
    }

}
