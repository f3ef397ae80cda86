/*
 * Payment parameters plus a detail string, empty until a caller sets it.
 */
package app.payment.google.params

import app.payment.state.PaymentParams

open class PaymentRequest : PaymentParams() {

    /**
     * pay的detail对象需要的数据
     */
    var detail = ""
}
