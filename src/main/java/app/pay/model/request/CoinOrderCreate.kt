/*
 * Request body that creates a coin order converting from one coin kind to another.
 */
package app.pay.model.request

import app.net.request.ApiRequest
import com.google.gson.annotations.SerializedName

@ApiRequest(urlKey = "FINANCECENTER_COIN_ORDER_CREATE")
class CoinOrderCreate(@SerializedName("from_kind") val fromKind: String, @SerializedName("to_kind") val toKind: String) {
}
