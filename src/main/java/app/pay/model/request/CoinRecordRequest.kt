/*
 * Requests one page of coin records of a given kind; Java callers may omit pageToken and pageSize,
 * which default to null and 20.
 */
package app.pay.model.request

import app.net.request.ApiRequest
import com.google.gson.annotations.SerializedName

@ApiRequest(urlKey = "FINANCECENTER_COIN_RECORD_LIST")
class CoinRecordRequest @JvmOverloads constructor(@SerializedName("coin_kind") val coinKind: String
                        , @SerializedName("page_token") val pageToken: String? = null
                        , @SerializedName("page_size") val pageSize: Int = 20
) {

}
