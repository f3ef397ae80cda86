/*
 * Common JSON envelope, with the error code in dm_error, the message in error_msg and the payload
 * in data; a code of 0 means success.
 */
package app.net.response

import com.google.gson.annotations.SerializedName

open class BaseResponse<T> {
    @SerializedName("dm_error")
    var code: Int = 0

    @SerializedName("error_msg")
    var errorMsg: String? = null

    var data: T? = null

    val isSuccess: Boolean
        get() = code == 0

    /**
     * Never null: empty when the server sent no message.
     */
    val errorMessage: String
        get() = errorMsg ?: ""
}
