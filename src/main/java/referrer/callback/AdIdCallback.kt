package referrer.callback

/**
 * Success may still carry a null id; failure codes starting with -300 are internal.
 */
interface AdIdCallback {
    /**
     * 广告id
     */
    fun onAdIdSuccess(id:String?)

    /**
     * 获取广告Id失败的回调
     * @param code 错误码 -300 开头的错误码统一指向组件内部的错误
     * @param message 错误说明
     */
    fun onFailure(code:Int,message:String)
}
