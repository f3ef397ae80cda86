/*
 * Wraps subscription parameters, namely the renew duration, under the subscribe_params JSON key;
 * the wrapper itself may be null.
 */
package app.pay.model.alipay

import com.google.gson.annotations.SerializedName

class AlipaySubscribeOrder(@SerializedName("subscribe_params") val alipayOrderInfo: SubscribeParams? = null) {

    open class SubscribeParams(@SerializedName("renew_duration_time") val durationTime: Int) {
    }
}
