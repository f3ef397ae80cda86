/*
 * Open base class for the common payment fields, all mutable, defaulting to empty strings, zero
 * money and a null extra.
 */
package app.payment.state

open class PaymentParams {
    /**
     * 产品id
     */
    var confId: String = ""

    /**
     * 业务id
     */
    var buzId: String = ""

    /**
     * 订单号
     */
    var chargeId: String = ""

    /**
     * 货币类型
     */
    var currencyType: String = ""

    /**
     * 金额
     */
    var money: Long = 0

    /**
     * 额外自定义字段
     */
    var extra: String? = null
}
