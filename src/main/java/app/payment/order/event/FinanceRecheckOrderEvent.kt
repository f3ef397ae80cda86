/*
 * Describes the "finance_recheck_order" tracking event, with totals for a recheck of Google orders
 * and an optional list of results for each order.
 */
package app.payment.order.event

import app.tracker.annotation.Event
import app.tracker.constant.EventType
import app.tracker.event.Priority

@Event(md_eid = "finance_recheck_order",
    md_etype = EventType.Basic,
    md_priority = Priority.Core,
    isRealTime = true)
class FinanceRecheckOrderEvent(
    private val total_count: Int = 0,
    private val success_count: Int = 0,
    private val msg: String? = null,
    private val items :List<FinanceRecheckItem>? = null
)
{
     /**
      * One order's outcome. Only success is a public JVM field; the other values stay private.
      */
     class FinanceRecheckItem(
         private val google_order: String,
         private val acked_before: Boolean,
         @JvmField val success: Boolean,
         private val code: Int = 0,
         private val msg: String? = null
    )
}
