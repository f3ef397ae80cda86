/*
 * Describes the "start_create_to_confirm_order" tracking event, covering one payment from order
 * creation through server confirmation. It carries the elapsed time and a step string from the
 * server. pay_id and order_id are optional, so the event can be built without them.
 */
package app.payment.order.event

import app.tracker.annotation.Event
import app.tracker.constant.EventType
import app.tracker.event.Priority

@Event(md_eid = "start_create_to_confirm_order",
    md_etype = EventType.Basic,
    md_priority = Priority.Core,
    isRealTime = true)
class PaymentReport(
    private val server_confirm_result: Boolean,    //是否成功
    private val start_create_to_confirm_need_time: Long,    // 创建订单到确认的耗时
    private val chargeID: String,                  //本次请求唯一ID
    private val product_type: String,              //产品类型
    private val payment_method: String,            //支付方式
    private val step: String,                      //服务端返回地步描述
    private val pay_id: String? = null,            //Google支付单号
    private val order_id: String? = null,          //订单号
    private val fail_reason: String? = null,       //失败描述
    private val fail_code: Int = 0                 //失败错误码

)
