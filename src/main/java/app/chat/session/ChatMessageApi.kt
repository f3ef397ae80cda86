/*
 * Builds request maps for the chat message endpoints and passes each one to ApiClient.requestData,
 * returning an Rx Observable of the parsed reply. A session can load a first screen by peer, pull
 * newer messages by version id, and pull older ones by message id plus version id. It can also
 * send messages and report reads. These methods keep no state, so the caller must carry peerId,
 * versionId and msgId from one call to the next; ChatViewState has fields for them.
 */
package app.chat.session

import com.ralmevia.chatdata.entity.ChatMessage
import com.ralmevia.sq_im_plugin.chat.entity.ChatMessageResult
import com.ralmevia.sq_im_plugin.chat.entity.MSExtra
import com.ralmevia.sq_im_plugin.http.ApiClient
import com.ralmevia.sq_im_plugin.http.rsp.EmptyEntity
import com.ralmevia.sq_im_plugin.http.rsp.RxNetResponse
import app.log.Logger
import rx.Observable
import java.util.HashMap

object ChatMessageApi {

    fun fetchFirstScreen(peerId: Long): Observable<RxNetResponse<ChatMessageResult>> {
        val params: MutableMap<String, Any> = HashMap()
        params["peer_id"] = peerId
        return ApiClient.requestData("MESSAGE_FIRST_SCREEN_LIST", ChatMessageResult::class.java, params)
    }
    fun sendMessage(
        content: Map<String, Any>,
        type: Int,
        peerId: Long, seqId: Long, mmType: Int,
        msExtra: MSExtra
    ): Observable<RxNetResponse<ChatMessage>> {
        val params: MutableMap<String, Any> = HashMap()
        // content is stored as a nested map under a single key, not merged into the top-level
        // params.
        params["content"] = content
        params["type"] = type
        params["peer_id"] = peerId
        params["seq_id"] = seqId
        // msExtra goes in as the object itself; turning it into request data is left to ApiClient.
        params["extra"] = msExtra
        Logger.debug("IM_SDK", "sendMessage post:" + content)
        // The reply is parsed as a single ChatMessage rather than as a ChatMessageResult list.
        return ApiClient.requestData("MESSAGE_SEND", ChatMessage::class.java, params)
    }

    fun fetchNewList(peerId: Long, versionId: Long): Observable<RxNetResponse<ChatMessageResult>> {
        val params: MutableMap<String, Any> = HashMap()
        params["peer_id"] = peerId
        params["version_id"] = versionId
        return ApiClient.requestData("MESSAGE_NEW_LIST", ChatMessageResult::class.java, params)
    }

    fun fetchHistoryList(peerId: Long, msgId: Long, versionId: Long): Observable<RxNetResponse<ChatMessageResult>> {
        val params: MutableMap<String, Any> = HashMap()
        params["peer_id"] = peerId
        // HashMap keeps no insertion order, so the order of these puts has no effect on the
        // request.
        params["version_id"] = versionId
        params["msg_id"] = msgId
        return ApiClient.requestData("MESSAGE_HISTORY_LIST", ChatMessageResult::class.java, params)
    }

    /**
     * The reply is parsed into EmptyEntity, so the caller only learns how the request ended.
     */
    fun reportRead(peerId: Long, msgId: Long): Observable<RxNetResponse<EmptyEntity>> {
        val params: MutableMap<String, Any> = HashMap()
        params["peer_id"] = peerId
        params["msg_id"] = msgId
        return ApiClient.requestData("MESSAGE_READ_REPORT", EmptyEntity::class.java, params)
    }
}
