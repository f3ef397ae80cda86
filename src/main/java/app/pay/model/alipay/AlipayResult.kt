package app.pay.model.alipay

/**
 * The "alipay_result" object of an order reply. Nothing reads its fields, so none are kept.
 */
open class AlipayResult
