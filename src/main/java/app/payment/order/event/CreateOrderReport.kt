/*
 * Describes the "create_order" tracking event for one order-creation attempt. Unlike the confirm
 * event, order_id is optional and defaults to null, as fail_reason does, and fail_code defaults to
 * 0.
 */
package app.payment.order.event

import app.tracker.annotation.Event
import app.tracker.constant.EventType
import app.tracker.event.Priority

@Event(md_eid = "create_order",
    md_etype = EventType.Basic,
    md_priority = Priority.Core,
    isRealTime = true)
class CreateOrderReport(
    private val create_result: Boolean,          //是否成功
    private val create_need_time: Long,          //请求在时间
    private val product_type: String,            //产品类型
    private val payment_method: String,          //支付方式
    private val chargeID: String,                //本次请求唯一ID
    private val order_id: String? = null,        //订单号
    private val fail_reason: String? = null,     //失败描述
    private val fail_code: Int = 0,              //失败错误码
)
