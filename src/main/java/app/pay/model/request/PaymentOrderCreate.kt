/*
 * Request body that creates a payment order; charge_id may be null, while manner, coin_kind, extra
 * and the detail objects start as null and are assigned after construction.
 */
package app.pay.model.request

import app.net.request.ApiRequest
import app.pay.model.Product
import app.pay.model.alipay.AlipaySubscribeOrder

@ApiRequest(urlKey = "FINANCECENTER_PAYMENT_ORDER_CREATE")
class PaymentOrderCreate(
        val buz_id: String, val conf_id: String, val money: Long, val currency_type: String,
        val type: Int, val charge_id: String?

) {
    var manner: String? = null
    var alipay_detail: AlipaySubscribeOrder? = null
    var google_detail: Product? = null
    var coin_kind: String? = null
    var extra: String? = null

}
