/*
 * Describes the "start_create_order" tracking event, which carries only the product type, payment
 * method and chargeID.
 */
package app.payment.order.event

import app.tracker.annotation.Event
import app.tracker.constant.EventType
import app.tracker.event.Priority

@Event(md_eid = "start_create_order",
    md_etype = EventType.Basic,
    md_priority = Priority.Core,
    isRealTime = true)
class StartPayReport(
    private val product_type: String,// 产品类型
    private val payment_method: String, // 支付方式
    private val chargeID: String,   // 本次请求 ID
)
