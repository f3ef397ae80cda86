package referrer.callback

import com.android.installreferrer.api.ReferrerDetails

/**
 * Failure passes either internal -300 codes or InstallReferrerResponse codes unchanged.
 */
interface InstallReferrerCallback {

    /**
     * 成功得到 reffer detail
     */
    fun onReferrerDetails(details: ReferrerDetails?)

    /**
     * 获取 reffer detail 失败
     * @param code 错误码 -300 开头的错误码统一指向组件内部的错误
     * 其余为 InstallReferrerResponse 的响应码
     * @param message 错误说明
     */
    fun onFailure(code:Int,message:String)
}
