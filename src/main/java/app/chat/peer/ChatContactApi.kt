/*
 * Wraps two contact endpoints as Rx observables. Each method puts its one argument into a new
 * string-keyed map and passes it to ApiClient.requestData, together with an endpoint key and the
 * entity class the reply is parsed into.
 */
package app.chat.peer

import com.ralmevia.sq_im_plugin.contact.entity.ChatContactsResult
import com.ralmevia.sq_im_plugin.http.ApiClient
import com.ralmevia.sq_im_plugin.http.rsp.EmptyEntity
import com.ralmevia.sq_im_plugin.http.rsp.RxNetResponse
import rx.Observable
import java.util.HashMap

object ChatContactApi {

    fun fetchContactList(versionId: Long): Observable<RxNetResponse<ChatContactsResult>> {
        val params: MutableMap<String, Any> = HashMap()
        params["version_id"] = versionId
        return ApiClient.requestData("MESSAGE_CONTACT_LIST", ChatContactsResult::class.java, params)
    }

    /**
     * Unlike fetchContactList, the reply is mapped onto EmptyEntity, so callers get no contact
     * data back from a delete.
     */
    fun deleteContact(peerId: Long): Observable<RxNetResponse<EmptyEntity>> {
        val params: MutableMap<String, Any> = HashMap()
        params["peer_id"] = peerId
        return ApiClient.requestData("MESSAGE_CONTACT_DEL", EmptyEntity::class.java, params)
    }
}
