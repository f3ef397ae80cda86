/*
 * Holds one process-wide mutable peer id, starting at zero.
 */
package app.chat.peer

object PeerHolder {
    var peerId: Long = 0
}
