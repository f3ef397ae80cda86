/*
 * Extends the order result with the Alipay payload parsed from the alipay_result field.
 */
package app.pay.model.coin

import app.pay.model.alipay.AlipayResult
import com.google.gson.annotations.SerializedName

class AlipayOrderInfo : BalanceResult() {

    @SerializedName("alipay_result")
    var alipayResult: AlipayResult? = null

    fun getAlipayResults() = alipayResult
}
