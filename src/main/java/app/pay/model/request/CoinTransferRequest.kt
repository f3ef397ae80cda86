/*
 * Request body that moves num coins from one kind to another under an order id; @JvmOverloads
 * gives Java callers an overload that omits extra, which defaults to null.
 */
package app.pay.model.request

import app.net.request.ApiRequest
import com.google.gson.annotations.SerializedName

@ApiRequest(urlKey = "FINANCECENTER_COIN_COIN_TRANSFER")
class CoinTransferRequest @JvmOverloads constructor(@SerializedName("from_kind") val fromKind: String
                          , @SerializedName("num") val num: Long
                          , @SerializedName("to_kind") val toKind: String
                          , @SerializedName("order_id") val orderId: String
                          , @SerializedName("extra") val extra: String? = null) {
}
