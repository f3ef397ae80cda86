/*
 * Keeps the state of one open chat view in a singleton. init sets the peer and contact user,
 * callers set the public flags and cursors directly, and reset returns every field to its default.
 */
package app.chat.session

import com.ralmevia.chatdata.entity.ChatContact
import app.log.Logger

object ChatViewState {
    var peerId: Long = 0
        private set
    var contactUser: String? = null
        private set
    var contact: ChatContact? = null
        private set

    var pending = false
    var ready = false
    var versionId: Long = 0
    var msgId: Long = 0

    fun reset() {
        peerId = 0
        contactUser = null
        contact = null
        pending = false
        ready = false
        versionId = 0
        msgId = 0
        Logger.info("IM_SDK", "chatView release")
    }

    /**
     * init leaves pending, ready, versionId and msgId untouched, so without a reset first, cursors
     * from the previous peer carry over.
     */
    fun init(peerId: Long, contactUser: String) {
        this.peerId = peerId
        this.contactUser = contactUser
        Logger.info("IM_SDK", "chatView initpeerId" + peerId + "contact_user:" + contactUser)
    }
}
