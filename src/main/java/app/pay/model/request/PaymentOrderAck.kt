/*
 * Request body that acknowledges a payment order; order_id, conf_id and manner are required, while
 * the three detail fields start as null and are set after construction, each under its own JSON
 * key.
 */
package app.pay.model.request

import app.net.request.ApiRequest
import app.pay.model.PurchaseRecord
import app.pay.model.alipay.AlipayPayResult
import app.payment.wechat.WechatPayDetail
import com.google.gson.annotations.SerializedName

@ApiRequest(urlKey = "FINANCECENTER_PAYMENT_ORDER_ACK")
@Suppress("unused")
class PaymentOrderAck (@SerializedName("order_id") val orderId: String
                       , @SerializedName("conf_id") val confId: String
                       , @SerializedName("manner") val manner: String) {
    @SerializedName("alipay_detail")
    var alipayDetail: AlipayPayResult? = null

    @SerializedName("google_detail")
    var googleDetail: PurchaseRecord? = null

    @SerializedName("weixin_detail")
    var wechatDetail: WechatPayDetail? = null
}
