/*
 * Holds a cached order record, with its vendor good id, payment manner and a raw JSON payload, and
 * converts it to and from JSON through the shared Gson instance.
 */
package app.order.repo.cache

import app.json.JsonUtils

class OrderCacheModel(val orderId: String,
                      val vendorGoodId: String,
                      val paymentManner: String,
                      val dataJson: String) {

    fun toJson(): String = JsonUtils.getGson().toJson(this)

    companion object {
        @JvmStatic
        fun fomJson(string: String): OrderCacheModel {
            return JsonUtils.getGson().fromJson<OrderCacheModel>(string, OrderCacheModel::class.java)
        }
    }
}
