/*
 * Bridges Flutter method calls to the NvwaAppsFlyerSdk singleton: handleMethodCall routes each
 * method name to a private helper that calls the SDK and answers the call's result at once. SDK
 * callbacks for conversion data and deep links arrive later and go back to Dart through the stored
 * channel, always posted to the main looper first. attach must run before any call that reads
 * appContext. The hosting plugin sets and clears the activity and channel separately, so either
 * may be absent when a callback fires.
 */
package app.appsflyer.plugin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.appsflyer.NvwaAppsFlyerSdk
import referrer.callback.ConversionDataListener
import app.json.JsonUtils
import com.appsflyer.deeplink.DeepLinkResult
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference
import org.json.JSONObject

class AppsFlyerHandler {
    private lateinit var appContext: Context
    /**
     * Flutter requires invokeMethod on the platform main thread, so every SDK callback is posted
     * through this handler rather than calling the channel from the SDK's thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var channel: MethodChannel? = null
    /**
     * Held weakly so the handler does not keep a destroyed activity alive.
     */
    private var activityRef: WeakReference<Activity>? = null

    fun attach(context: Context, channel: MethodChannel) {
        this@AppsFlyerHandler.appContext = context
        this@AppsFlyerHandler.channel = channel
    }

    fun detachActivity() {
        activityRef?.clear()
        activityRef = null
    }

    fun setActivity(activity: Activity) {
        this.activityRef = WeakReference(activity)
    }

    fun detachChannel() {
        // With the channel null, later callbacks drop their messages through the safe calls.
        channel = null
    }

    private fun removeConversionListener(result: MethodChannel.Result) {
        NvwaAppsFlyerSdk.instance.removeAppsFlyerConversionListener()
        result.success(null)
    }

    private fun setStopped(call: MethodCall, result: MethodChannel.Result) {
        val map = call.arguments<Map<String, Any>>()
        val enable = map?.get("enable") as Boolean
        NvwaAppsFlyerSdk.instance.stop(enable, appContext)
        result.success(null)
    }

    private fun registerConversionListener(result: MethodChannel.Result) {
        NvwaAppsFlyerSdk.instance.setAppsFlyerConversionListener(object : ConversionDataListener {

            private fun sendError(outer: AppsFlyerHandler, errorMap: Map<String?, String>) {
                outer.channel?.invokeMethod("appsFlyerConversionListener", errorMap)
            }

            private fun sendData(outer: AppsFlyerHandler, data: String) {
                outer.channel?.invokeMethod("appsFlyerConversionListener", data)
            }

            // Both outcomes use the same Dart method name; a failure sends a map with one "error"
            // key, holding the message or an empty string when it is null, while success sends a
            // JSON string.
            override fun onConversionDataFail(s: String?) {
                val error = HashMap<String?, String>()
                if (s != null) {
                    error["error"] = s
                } else {
                    error["error"] = ""
                }
                mainHandler.post { sendError(this@AppsFlyerHandler, error) }
            }

            override fun onConversionDataSuccess(map: Map<String, Any?>?) {
                // Gson turns the whole attribution map into one string, so Dart receives text
                // rather than a nested map.
                val data = JsonUtils.getGson().toJson(map)
                mainHandler.post { sendData(this@AppsFlyerHandler, data) }
            }
        })
        // The result is answered right after registration; conversion data comes later through the
        // channel.
        result.success(null)
    }

    private fun subscribeDeepLink(result: MethodChannel.Result) {
        NvwaAppsFlyerSdk.instance
                .subscribeForDeepLink { deepLinkResult: DeepLinkResult ->
                    val resultJson = JSONObject()
                    // Status is always present; deepLinkError is added only when the SDK reports
                    // an error and deepLinkObj only when the status is FOUND, so a NOT_FOUND
                    // result yields just {"deepLinkStatus":"NOT_FOUND"}.
                    resultJson.put("deepLinkStatus", deepLinkResult.status.name)
                    if (deepLinkResult.error != null) {
                        resultJson.put("deepLinkError", deepLinkResult.error.name)
                    }
                    if (deepLinkResult.status == DeepLinkResult.Status.FOUND) {
                        resultJson.put(
                                "deepLinkObj",
                                deepLinkResult.deepLink.clickEvent
                        )
                    }
                    mainHandler.post {
                        channel?.invokeMethod(
                                "deepLinkListener",
                                resultJson.toString()
                        )
                    }
                }
        result.success(null)
    }

    private fun initSdk(call: MethodCall, result: MethodChannel.Result) {
        val map = call.arguments<Map<String, Any?>>()
        // toString on a missing key gives the text "null" rather than failing.
        val devKey = map?.get("devKey").toString()
        // With no activity set, the SDK is not initialized, yet the call still reports success.
        if (activityRef != null) {
            NvwaAppsFlyerSdk.instance.initAppsFlyer(activityRef!!.get()!!, devKey)
        }
        result.success(null)
    }

    private fun getAppsFlyerId(result: MethodChannel.Result) {
        val id = NvwaAppsFlyerSdk.instance.getAppFlyerId(appContext)
        val idMap = HashMap<String?, String?>()
        // Returned as a single-entry map keyed "apps_flyer_id".
        idMap["apps_flyer_id"] = id
        result.success(idMap)
    }

    private fun setCustomerUserId(call: MethodCall, result: MethodChannel.Result) {
        val map = call.arguments<Map<String, Any?>>()
        val customerUserId = map?.get("uid").toString()
        NvwaAppsFlyerSdk.instance.setCustomerUserId(customerUserId)
        result.success(null)
    }

    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "init" -> {
                initSdk(call, result)
            }
            "getAppsFlyerID" -> {
                getAppsFlyerId(result)
            }
            "stop" -> {
                setStopped(call, result)
            }
            "setAppsFlyerConversionListener" -> {
                registerConversionListener(result)
            }
            "removeAppsFlyerConversionListener" -> {
                removeConversionListener(result)
            }
            "subscribeForDeepLink" -> {
                subscribeDeepLink(result)
            }
            "setCustomerUserId" -> {
                setCustomerUserId(call, result)
            }
            else -> {
                // Unknown method names report notImplemented, which Dart sees as a
                // MissingPluginException.
                result.notImplemented()
            }
        }
    }
}
