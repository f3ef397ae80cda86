/*
 * Decodes a raw reply with Gson into the BaseResponse envelope of the caller's type and calls
 * exactly one callback method. The raw response is handed over too, so the callback can still read
 * the original reply.
 */
package app.net.response.handler

import app.net.model.RequestConfig
import app.net.response.BaseResponse
import app.net.response.RawResponse
import app.net.response.callback.RequestCallback
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Turns a reply into the callback's result: the body is the BaseResponse envelope around the
 * requested type.
 */
class ResponseHandler(private val gson: Gson) {

    /**
     * dm_error 0 gives onSuccess(data); any other code gives onError(code, error_msg). A body that
     * is not the envelope gives onError(PARSE_ERROR).
     */
    fun <E> handle(
        rawResponse: RawResponse,
        type: Type,
        requestConfig: RequestConfig,
        requestCallback: RequestCallback<E>
    ) {
        val response: BaseResponse<E>? = try {
            // getParameterized builds BaseResponse of the given type at run time, since E is
            // erased and Gson needs the full type to fill data.
            gson.fromJson(rawResponse.originStr, TypeToken.getParameterized(BaseResponse::class.java, type).type)
        } catch (e: JsonParseException) {
            null
        }
        // Gson also returns null for an empty body, so that lands here as a parse error too.
        if (response == null) {
            requestCallback.onError(PARSE_ERROR, "Json解析失败, url = ${requestConfig.reqUrl}", rawResponse)
        } else if (response.isSuccess) {
            requestCallback.onSuccess(response.data, rawResponse)
        } else {
            requestCallback.onError(response.code, response.errorMessage, rawResponse)
        }
    }

    companion object {
        /** Same code NetworkManager reports for a body it cannot parse. */
        const val PARSE_ERROR = 1003
    }
}
