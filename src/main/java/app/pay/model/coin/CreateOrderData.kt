/*
 * The order creation response adds one nullable payload per payment channel to the order id. The
 * payloads are mapped from the alipay_result, weixin_result and google_result JSON fields, and any
 * field missing from the JSON stays null.
 */
package app.pay.model.coin

import app.pay.model.alipay.AlipayResult
import app.payment.wechat.WechatPayResult
import com.google.gson.annotations.SerializedName

class CreateOrderData : OrderData() {

    @SerializedName("alipay_result")
    var alipayResult: AlipayResult? = null

    @SerializedName("weixin_result")
    var wechatResult: WechatPayResult? = null

    @SerializedName("google_result")
    var googleResult: PurchaseInfo? = null

    class PurchaseInfo {
        @SerializedName("obfuscated_account_id")
        var obfuscatedAccountId: String? = null
        @SerializedName("obfuscated_profile_id")
        var obfuscatedProfileId: String? = null
    }

}
