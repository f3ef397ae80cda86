/*
 * Holds the order id. getId returns an empty string when the id is null.
 */
package app.pay.model.coin

import com.google.gson.annotations.SerializedName

open class OrderData {
    @SerializedName("order_id")
    var orderId: String? = null

    fun getId() = orderId.orEmpty()
}
