package app.order.repo.cache

import app.json.Jsons

class OrderCacheModel(val orderId: String,
                      val vendorGoodId: String,
                      val paymentManner: String,
                      val dataJson: String) {

    fun toJson(): String = Jsons.get().toJson(this)

    companion object {
        // Lets Java callers use OrderCacheModel.fomJson without going through Companion.
        @JvmStatic
        fun fomJson(string: String): OrderCacheModel {
            return Jsons.get().fromJson<OrderCacheModel>(string, OrderCacheModel::class.java)
        }
    }
}
