/*
 * Describes the "confirm_order" tracking event, a Basic, Core-priority, real-time event. It
 * records whether the server confirmed a Google payment, how long that took, and the payment and
 * order identifiers. On success the failure fields keep their defaults, null and 0.
 */
package app.payment.order.event

import app.tracker.annotation.Event
import app.tracker.constant.EventType
import app.tracker.event.Priority

@Event(md_eid = "confirm_order",
    md_etype = EventType.Basic,
    md_priority = Priority.Core,
    isRealTime = true)
class ConfirmReport(
    private val server_confirm_result: Boolean,    //服务端确认是否成功
    private val time_cost: Long,                   //耗时
    private val pay_id: String,                    //Google支付单号
    private val order_id: String,                  //订单号
    private val product_type: String,              //产品类型
    private val payment_method: String,            //支付方式
    private val chargeID: String,                  //本次请求唯一ID
    private val fail_reason: String? = null,       //失败描述
    private val fail_code: Int = 0                 //失败错误码
)
