package referrer.callback

import referrer.model.ReferrerInfo

/**
 * Success still fires when only the advertising id lookup failed; adId is then null.
 */
interface ReferrerCallback {

    /**
     * 成功得到 reffer 的回调, 广告id 获取失败时 adId 为空
     */
    fun onReferrerSuccess(info: ReferrerInfo)

    /**
     * 获取 reffer 失败的回调
     * @param code 错误码 -300 开头的错误码统一指向组件内部的错误
     * 其余为 InstallReferrerResponse 的响应码
     * @param message 错误说明
     */
    fun onFailure(code:Int,message:String)
}
