package app.appsflyer

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.appsflyer.core.TrackTask
import referrer.callback.ConversionDataListener
import com.appsflyer.deeplink.DeepLinkListener

/**
 * Private constructor: the single instance is reached through Holder.instance.
 */
class NvwaAppsFlyerSdk private constructor() {
    /**
     * Created on first use and always bound to the main looper, whatever thread triggers it.
     */
    private val uiThreadHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    companion object Holder {
        /**
         * Synchronized lazy keeps concurrent first accesses from creating two instances.
         */
        val instance: NvwaAppsFlyerSdk by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { NvwaAppsFlyerSdk() }
    }

    /**
     * devKey填写AppFlyer对应应用的appsFlyerDevKey
     */
    fun initAppsFlyer(context: Context, devKey: String) {
        // Only the first call has effect; later calls, even with another devKey, are ignored.
        TrackTask.instance.init2(context, devKey)
    }

    /**
     * Call when need to stop AppsFlyer SDK.
     */
    fun stop(isStopped: Boolean, context: Context) {
        TrackTask.instance.stop2(isStopped, context)
    }

    /**
     * Returns the AppsFlyer ID of this device, or an empty string if it is unavailable.
     */
    fun getAppFlyerId(context: Context): String {
        return TrackTask.instance.getAppsFlyerId(context)
    }

    /**
     * The customer ID is a unique ID that matches the ID the user has in your system
     */
    fun setCustomerUserId(uid: String) {
        TrackTask.instance.setCustomerUserId2(uid)
    }

    /**
     * Subscribes the listener to AppsFlyer deep link results.
     */
    fun subscribeForDeepLink(deepLinkListener: DeepLinkListener) {
        TrackTask.instance.subscribeForDeepLink2(deepLinkListener)
    }

    /**
     * 回调在主线程中执行
     */
    fun setAppsFlyerConversionListener(listener: ConversionDataListener) {
        // Each callback is reposted to the main thread, so the listener runs later, after the SDK
        // callback returns. Setting again replaces the previous listener.
        TrackTask.instance.setConversionListener(object : ConversionDataListener {
            override fun onConversionDataSuccess(conversionData: Map<String, Any?>?) {
                uiThreadHandler.post {
                    listener.onConversionDataSuccess(conversionData)
                }
            }

            override fun onConversionDataFail(errorMessage: String?) {
                uiThreadHandler.post {
                    listener.onConversionDataFail(errorMessage)
                }
            }
        })
    }

    /**
     * 移除已设置的转化数据回调
     */
    fun removeAppsFlyerConversionListener() {
        // Callbacks already posted to the main thread still reach the removed listener.
        TrackTask.instance.removeConversionListener()
    }
}
