/*
 * Holds a payment result as typed fields. payResult builds these fields from a raw string map and
 * parses the map's result entry with Gson into AlipayResultBody and its nested
 * AlipayTradeResponse.
 */
package app.pay.model.alipay

import android.text.TextUtils
import app.json.JsonUtils
import app.log.Logger
import com.google.gson.annotations.SerializedName

open class AlipayPayResult(
    var resultStatus: Int = 0,
    var result: AlipayResultBody? = null,
    var memo: String = ""
) {
    open class AlipayResultBody(
        @SerializedName("alipay_trade_app_pay_response") var alipayResponse: AlipayTradeResponse? = null,
        @SerializedName("sign") private var sign: String? = null,
        @SerializedName("sign_type") private var signType: String? = null
    ) {
    }

    /**
     * Only outTradeNo is public; the other trade fields are private, so no outside code can read
     * them.
     */
    open class AlipayTradeResponse(
        private val code: String, private val msg: String, @SerializedName("app_id") private val appId: String,
        @SerializedName("out_trade_no") val outTradeNo: String,
        @SerializedName("trade_no") private val tradeNo: String,
        @SerializedName("total_amount") private val totalAmount: String,
        @SerializedName("seller_id") private val sellerId: String, private val charset: String,
        private val timestamp: String
    ) {
    }

    /**
     * Reads only its argument, never this instance, and returns a new object; keys missing from
     * the map keep the defaults 0, null and empty string, and other keys are ignored.
     */
    fun payResult(rawResult: MutableMap<String, String>): AlipayPayResult {
        val result = AlipayPayResult()

        Logger.log("NvwaFinancialCenter", "result is : " + JsonUtils.getGson().toJson(rawResult))

        rawResult.keys.forEach {
            if (TextUtils.equals(it, "resultStatus")) {
                // toInt throws NumberFormatException on a non-integer value, so "123" gives 123
                // but "abc" aborts the whole parse.
                result.resultStatus = rawResult.get(it)!!.toInt()
            } else if (TextUtils.equals(it, "result")) {
                result.result =
                    JsonUtils.getGson().fromJson(rawResult.get(it)!!, AlipayResultBody::class.java)
            } else if (TextUtils.equals(it, "memo")) {
                result.memo = rawResult.get(it)!!
            }
        }
        return result
    }
}
