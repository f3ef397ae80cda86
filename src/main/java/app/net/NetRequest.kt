/*
 * Sends GET or POST requests described by an annotated parameter object and delivers typed results
 * to a RequestCallback. The public post and get methods first work out the response type from the
 * callback's generic argument. They then hand off to postWithType or getWithType. Those build a
 * RequestConfig from the parameter class's annotation, turn it into a network-layer request and
 * submit it through NetworkManager's singleton. Network errors go to the callback with a null
 * response, and string bodies are wrapped in a RawResponse and given, with the resolved type, to a
 * ResponseHandler that shares one Gson instance.
 */
package app.net

import app.json.JsonUtils
import app.net.request.BodyRequestBuilder
import app.net.request.RequestConfig
import app.net.request.UrlRequestBuilder
import app.net.response.RawResponse
import app.net.response.handler.ResponseHandler
import app.net.response.callback.RequestCallback
import app.net.response.error.RequestException
import app.network.NetworkManager
import p.a.t.callback.ResponseCallback
import app.base.network.util.GenericTypeResolver
import okhttp3.Headers
import java.lang.reflect.Type

object NetRequest {
    /**
     * Fetched once when the object initialises and reused by every ResponseHandler created here.
     */
    private val gson = JsonUtils.getGson()

    /**
     * The response type is taken from the callback's generic type argument.
     */
    @JvmStatic
    fun <E> post(
        rqParams: Any,
        callback: RequestCallback<E>
    ) {
        // Asks GenericTypeResolver for the type arguments the callback's runtime class supplies to
        // RequestCallback; only the first one is used as the response type.
        val types = GenericTypeResolver.getActualTypeArguments(
            callback::class.java,
            callback::class.java,
            RequestCallback::class.java
        )
        // When no type resolves, the callback gets code -1 and then the RuntimeException is
        // thrown, so the caller sees both and no request is sent.
        if (types.isEmpty()) {
            val errorMsg = "无法从${callback::class.java}中解析泛型参数"
            callback.onError(-1, errorMsg, null)
            throw RuntimeException(errorMsg)
        } else {
            val type = types[0]
            postWithType(rqParams, type, callback)
        }
    }

    /**
     * The response type is taken from the callback's generic type argument.
     */
    @JvmStatic
    fun <E> get(
        rqParams: Any,
        callback: RequestCallback<E>
    ) {
        // Same type resolution as post, but the request goes out through getWithType.
        val types = GenericTypeResolver.getActualTypeArguments(
            callback::class.java,
            callback::class.java,
            RequestCallback::class.java
        )
        if (types.isEmpty()) {
            val errorMsg = "无法从${callback::class.java}中解析泛型参数"
            callback.onError(-1, errorMsg, null)
            throw RuntimeException(errorMsg)
        } else {
            val type = types[0]
            getWithType(rqParams, type, callback)
        }
    }

    private fun <E> postWithType(
        params: Any,
        type: Type,
        callback: RequestCallback<E>
    ) {
        // RequestConfig.create throws RequestException for a missing annotation, blank key or
        // unresolved url; that is reported as code -470 with the message (empty if null), and no
        // network call is made.
        val config = try {
            RequestConfig.create(params)
        } catch (e: RequestException) {
            e.printStackTrace()
            callback.onError(-470, e.message ?: "", null)
            return
        }
        // The parameters become a map body here, unlike getWithType, which puts them in the url.
        val requestConfig = BodyRequestBuilder().buildBodyRequest(params, config)
        NetworkManager.getInstance().postForObject(requestConfig, object : ResponseCallback<String> {
            override fun onError(code: Int, msg: String, e: Throwable?) {
                e?.printStackTrace()
                // The Throwable is only printed, not forwarded; the callback's RawResponse is null
                // because no body exists.
                callback.onError(code, msg, null)
            }

            override fun onResponse(traceId: String, headers: Headers, response: String) {
                val rawResponse = RawResponse(
                    originStr = response,
                    traceId = traceId,
                    headers = headers
                )
                // A new handler per response; parsing against type and the success or error
                // decision are left to it.
                ResponseHandler(gson).handle(
                    rawResponse = rawResponse,
                    type = type,
                    requestConfig = requestConfig,
                    requestCallback = callback
                )
            }
        })
    }

    private fun <E> getWithType(
        params: Any,
        type: Type,
        callback: RequestCallback<E>
    ) {
        val config = try {
            RequestConfig.create(params)
        } catch (e: RequestException) {
            e.printStackTrace()
            callback.onError(-470, e.message ?: "", null)
            return
        }
        // Differs from postWithType only here: the parameters are appended to the url as query
        // parameters and no body is set.
        val requestConfig = UrlRequestBuilder().buildRequest(params, config)
        NetworkManager.getInstance().getForObject(requestConfig, object : ResponseCallback<String> {
            override fun onError(code: Int, msg: String, e: Throwable?) {
                e?.printStackTrace()
                callback.onError(code, msg, null)
            }

            override fun onResponse(traceId: String, headers: Headers, response: String) {
                val rawResponse = RawResponse(
                    originStr = response,
                    traceId = traceId,
                    headers = headers
                )
                ResponseHandler(gson).handle(
                    rawResponse = rawResponse,
                    type = type,
                    requestConfig = requestConfig,
                    requestCallback = callback
                )
            }
        })
    }
}
