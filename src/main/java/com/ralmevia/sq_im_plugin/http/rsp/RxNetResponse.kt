/*
 * Common response envelope; SerializedName maps dm_error and error_msg for Gson, and success means
 * code 0.
 */
package com.ralmevia.sq_im_plugin.http.rsp

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName
import com.ralmevia.sq_im_plugin.base.ProguardKeep

/**
 * 网络接口统一返回数据
 */

@Keep
open class RxNetResponse<T> : ProguardKeep {

    @SerializedName("dm_error")
    var code: Int = 0

    @SerializedName("error_msg")
    var errorMsg: String? = null

    var data: T? = null

    fun isSuccess(): Boolean {
        return code == 0
    }

    /**
     * A null errorMsg is returned as an empty string.
     */
    fun getErrorMessage(): String {
        return errorMsg ?: ""
    }

}
