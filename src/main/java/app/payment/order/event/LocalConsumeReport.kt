/*
 * Describes the "consume_order" tracking event, which reports whether the client consumed a Google
 * purchase locally. pay_id and order_id are required here; only fail_reason and fail_code have
 * defaults, null and 0.
 */
package app.payment.order.event

import app.tracker.annotation.Event
import app.tracker.constant.EventType
import app.tracker.event.Priority

@Event(md_eid = "consume_order",
    md_etype = EventType.Basic,
    md_priority = Priority.Core,
    isRealTime = true)
class LocalConsumeReport(
    private val client_consume_result: Boolean,    //本地消耗订单结果
    private val pay_id: String,                    //Google支付单号
    private val order_id: String,                  //订单号
    private val product_type: String,              //产品类型
    private val payment_method: String,            //支付方式
    private val chargeID: String,                  //本次请求唯一ID
    private val fail_reason: String? = null,       //失败描述
    private val fail_code: Int = 0                 //失败错误码
)
