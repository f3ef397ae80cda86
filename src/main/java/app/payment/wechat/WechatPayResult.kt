/*
 * Holds the WeChat pay parameters as nullable strings, all null by default.
 */
package app.payment.wechat

class WechatPayResult {
    var partnerid: String? = null
    var prepayid: String? = null
    var noncestr: String? = null
    var timestamp: String? = null
    var sign: String? = null
}
