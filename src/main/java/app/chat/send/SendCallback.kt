/*
 * Receives the result of a message send along with an integer code.
 */
package app.chat.send

import com.ralmevia.chatdata.entity.MsgSendResult

interface SendCallback {


    fun onSendResult(sendResult: MsgSendResult, code: Int)


    companion object Holder

}
