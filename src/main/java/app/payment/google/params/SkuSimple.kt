package app.payment.google.params

/**
 * 谷歌支付的skuId
 */
class SkuSimple : PaymentRequest()
