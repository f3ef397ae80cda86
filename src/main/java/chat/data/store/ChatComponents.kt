/*
 * Holds four singleton instances, created together when ChatComponents is first accessed, so every
 * caller shares the same ones.
 */
package chat.data.store

import app.chat.contact.ContactSync
import app.chat.contact.MessageSync
import app.chat.send2.MessageSender
import app.chat.send2.PeerSync

/**
 * 聊天数据组件
 */
object ChatComponents {

    val messageStore = MessageSync()

    val contactStore = MessageSender()

    val messageCache = ContactSync()

    val contactCache = PeerSync()
}
