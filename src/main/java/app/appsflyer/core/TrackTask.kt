/*
 * Wraps the AppsFlyer library in a process-wide singleton and reports an activation event once at
 * startup. init2 registers a conversion listener, starts the library and writes the AppsFlyer ID
 * into AtomSdk. It then fetches install-referrer data and hands the result to reportActive, which
 * sends an ActivateEvent through IkTracker. Conversion results are cached in conversionData and
 * forwarded to whichever listener is registered when the callback fires, so a listener set later
 * does not receive earlier results. The activation event carries conversionData only if a success
 * callback has already run.
 */
package app.appsflyer.core

import android.content.Context
import referrer.callback.AttributionCallback
import referrer.callback.ConversionDataListener
import referrer.callback.ReferrerCallback
import event.activate.ActivateEvent
import referrer.model.ReferrerInfo
import referrer.helper.InstallReferrerHelper
import app.atom.model.AtomSdk
import app.log.Logger
import app.tracker.IkTracker
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.deeplink.DeepLinkListener

class TrackTask private constructor() {
    /**
     * Created in init2; activateWithReferrer dereferences it with !!, so it must be set before
     * that call.
     */
    private var referrerClient: InstallReferrerHelper? = null
    private var appContext: Context? = null
    private var conversionDataListener: AttributionCallback? = null
    /**
     * Last successful conversion payload; null until onConversionDataSuccess runs, and read by
     * reportActive when it builds the event.
     */
    private var conversionData: Map<String, Any?>? = null
    private var conversionListener: ConversionDataListener? = null

    companion object Holder {
        /**
         * Synchronized lazy creation gives one shared instance even when it is first accessed from
         * several threads.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            TrackTask()
        }
    }

    /**
     * Only logs when init2 has not run; it neither throws nor returns early.
     */
    private fun checkInitialized() {
        if (referrerClient == null || appContext == null) {
            Logger.e("NvwaAppsFlyer", "请先调用initAppsFlyer进行初始化")
        }
    }

    private fun activateWithReferrer(context: Context) {
        Logger.d("NvwaAppsFlyer", "logActivate")
        checkInitialized()
        // Both outcomes send the activation event; on failure the referrer info is null, so only
        // the AppsFlyer ID, package name and conversion data are filled.
        referrerClient!!.fetchReferrerAndAdId(object : ReferrerCallback {
            override fun onFailure(errorCode: Int, message: String) {
                reportActive(context, null)
            }

            override fun onReferrerSuccess(refAndAvdModel: ReferrerInfo) {
                reportActive(context, refAndAvdModel)
            }
        })
    }

    /**
     * Initializes AppsFlyer once and reports the activation event.
     */
    fun init2(appContext: Context, devKey: String) {
        Logger.d("NvwaAppsFlyer", "initAppsFlyer")
        // appContext doubles as the initialized flag: a second call returns here, and its devKey
        // is ignored.
        if (this.appContext != null) {
            Logger.d("NvwaAppsFlyer", "NwAppsFlyer has been initialized！")
            return
        }
        this.appContext = appContext.applicationContext
        AppsFlyerLib.getInstance().init(devKey, object : AppsFlyerConversionListener {

            override fun onAppOpenAttribution(attributionData: Map<String?, String?>?) {
                Logger.d("NvwaAppsFlyer", "attributionData = $attributionData")
            }

            override fun onAttributionFailure(errorMessage: String?) {
                Logger.e("NvwaAppsFlyer", "errorMessage = $errorMessage")
            }

            override fun onConversionDataFail(errorMessage: String?) {
                if (conversionListener != null) {
                    conversionListener!!.onConversionDataFail(errorMessage)
                }

                Logger.e("NvwaAppsFlyer", "errorMessage = $errorMessage")
            }

            override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
                // Cached before the listeners are notified, so reportActive can attach it to the
                // activation event.
                this@TrackTask.conversionData = conversionData

                if (conversionDataListener != null) {
                    conversionDataListener!!.onAttributionData(conversionData)
                }

                if (conversionListener != null) {
                    conversionListener!!.onConversionDataSuccess(conversionData)
                }

                Logger.d("NvwaAppsFlyer", "conversionData = $conversionData")
            }
        }, appContext)
        AppsFlyerLib.getInstance().start(appContext)

        //AtomManager获取AppsFlyerId
        val atomManager = AtomSdk.getInstance()
        with(atomManager.edit()) {
            // Read right after start; getAppsFlyerId turns a null ID into an empty string, and
            // that value is what gets stored.
            setAfid(getAppsFlyerId(appContext))
            apply()
        }

        // Must come before activateWithReferrer, which uses referrerClient through !!.
        referrerClient = InstallReferrerHelper.create(appContext)
        activateWithReferrer(appContext)
    }

    /**
     * Call when need to stop AppsFlyer SDK.
     */
    fun stop2(isStop: Boolean, context: Context) {
        Logger.d("NvwaAppsFlyer", "stop")
        AppsFlyerLib.getInstance().stop(isStop, context)
    }

    /**
     * Returns the AppsFlyer ID of this device, or an empty string if it is unavailable.
     */
    fun getAppsFlyerId(context: Context): String {
        Logger.d("NvwaAppsFlyer", "getAppFlyerId")
        return AppsFlyerLib.getInstance().getAppsFlyerUID(context)?:""
    }

    /**
     * The customer ID is a unique ID that matches the ID the user has in your system
     */
    fun setCustomerUserId2(uid: String) {
        Logger.d("NvwaAppsFlyer", "setCustomerUserId")
        AppsFlyerLib.getInstance().setCustomerUserId(uid)
    }

    /**
     * Subscribes the listener to AppsFlyer deep link results.
     */
    fun subscribeForDeepLink2(deepLinkListener: DeepLinkListener) {
        Logger.d("NvwaAppsFlyer", "subscribeForDeepLink")
        AppsFlyerLib.getInstance().subscribeForDeepLink(deepLinkListener)
    }

    /**
     * Replaces any previous listener; only one is held, and it receives only callbacks that arrive
     * after this point.
     */
    fun setConversionListener(listener: ConversionDataListener) {
        Logger.d("NvwaAppsFlyer", "setAppsFlyerConversionListener")
        conversionListener = listener
    }

    /**
     * Clears both callback slots; a conversion result arriving later is still cached but reaches
     * no listener.
     */
    fun removeConversionListener() {
        Logger.d("NvwaAppsFlyer", "removeAppsFlyerConversionListener")
        if (conversionDataListener != null) {
            conversionDataListener = null
        }
        if (conversionListener != null) {
            conversionListener = null
        }
    }

    /**
     * Example: when the referrer fetch fails, all eight referrer and ad ID arguments become null,
     * while the AppsFlyer ID and package name are still taken from context.
     */
    private fun reportActive(context: Context, referrerInfo: ReferrerInfo?) {
        Logger.d("NvwaAppsFlyer", "reportActive")
        IkTracker.getInstance().trackObject(
            ActivateEvent(

                referrerInfo?.referrerDetails?.installReferrer,
                referrerInfo?.referrerDetails?.referrerClickTimestampSeconds,
                referrerInfo?.referrerDetails?.installBeginTimestampSeconds,
                referrerInfo?.referrerDetails?.referrerClickTimestampServerSeconds,
                referrerInfo?.referrerDetails?.installBeginTimestampServerSeconds,
                referrerInfo?.referrerDetails?.installVersion,
                referrerInfo?.referrerDetails?.googlePlayInstantParam,
                referrerInfo?.adId,

                getAppsFlyerId(context),
                context.packageName,

                conversionData
            )
        )
    }

}
