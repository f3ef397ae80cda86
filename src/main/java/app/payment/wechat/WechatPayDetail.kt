/*
 * Declares an empty class with no fields or methods.
 */
package app.payment.wechat

class WechatPayDetail
