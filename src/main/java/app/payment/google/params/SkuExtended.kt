package app.payment.google.params

/**
 * 谷歌支付的skuId
 */
class SkuExtended : PaymentRequest() {

    /**
     * 为区分相同面额所用的第二个参数，非必要
     */
    var extra2 = ""
}
