/*
 * Gathers the Play install-referrer details and the advertising id, then delivers them together as
 * a ReferrerInfo. fetchReferrerAndAdId connects to the referrer service first, and only after that
 * succeeds does it look up the ad id on a background executor. If the ad id lookup fails, the
 * result is downgraded, so the caller still gets the details. Both results are cached per
 * instance, so later calls on the same helper skip the service connection and the lookup. A
 * connecting flag rejects calls made while a connection is open instead of queueing them.
 */
package referrer.helper

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import app.log.Logger
import referrer.callback.AdIdCallback
import referrer.callback.InstallReferrerCallback
import referrer.callback.ReferrerCallback
import referrer.model.ReferrerInfo

class InstallReferrerHelper private constructor(private val context: Context) {


    companion object {
        /**
         * One single-thread executor shared by every helper instance, so ad id lookups run one at
         * a time in submission order.
         */
        private val executor = Executors.newSingleThreadScheduledExecutor()

        /**
         * Each call builds a new helper with empty caches, so caching only helps when the caller
         * keeps reusing one instance.
         */
        fun create(context: Context):InstallReferrerHelper{
            return InstallReferrerHelper(context)
        }
    }

    private val referrerClient: InstallReferrerClient by lazy {
        InstallReferrerClient.newBuilder(context).build()
    }
    /**
     * True from startConnection until one of the listener methods finishes.
     */
    private val connecting = AtomicBoolean(false)
    private var referrerDetails:ReferrerDetails? = null

    private var adIdInfo: AdvertisingIdClient.Info? = null

    /**
     * On the success path, onReferrerSuccess always arrives on the executor thread, because it is
     * called from fetchAdId's task.
     */
    fun fetchReferrerAndAdId(callback: ReferrerCallback) {
        Logger.info("NvwaAppsFlyer", "getGoogleRefAndAvd")
        fetchReferrerDetails(object :InstallReferrerCallback{
            override fun onFailure(code: Int, message: String) {
                callback.onFailure(code, message)
            }

            override fun onReferrerDetails(details: ReferrerDetails?) {
                fetchAdId(object :AdIdCallback{
                    override fun onFailure(code: Int, message: String) {
                        //这里 虽然获取广告ID 失败了,但是降级 只是放弃 广告ID的使用
                        //获取 ReferrerInfo 的使用者还能获取到 ReferrerDetails
                        val info = ReferrerInfo(details, null)
                        callback.onReferrerSuccess(info)
                    }

                    override fun onAdIdSuccess(adId: String?) {
                        //这里两个数据都拿到
                        val info = ReferrerInfo(details, adId)
                        callback.onReferrerSuccess(info)
                    }

                })
            }

        })
    }


    /**
     * 获取reffer 对象
     */
    private fun fetchReferrerDetails(callback: InstallReferrerCallback) {
        Logger.info("NvwaAppsFlyer", "getReferrerDetails")
        // The field is read once into a local, so the null check and the callback see the same
        // value.
        val details = referrerDetails
        if (details != null) {
            callback.onReferrerDetails(details)
            return
        }
        // A second call during a connection fails at once on the caller's thread with -300102,
        // rather than waiting for the first call's result.
        if (connecting.get()) {
            callback.onFailure(-300102,"google service In the connection")
            return
        }
        connecting.set(true)
        referrerClient.startConnection(object : InstallReferrerStateListener{
            override fun onInstallReferrerServiceDisconnected() {
                Logger.info("NvwaAppsFlyer", "onInstallReferrerServiceDisconnected")
                // Reports -300100, closes the client and clears the flag, so a later call can try
                // again.
                callback.onFailure(-300100,"install referrer service disconnected")
                referrerClient.endConnection()
                connecting.set(false)
            }

            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        // Reading installReferrer can throw, for example a RemoteException; that
                        // case is reported as -300101 and nothing is cached.
                        referrerDetails = referrerClient.installReferrer
                        callback.onReferrerDetails(referrerDetails)
                        Logger.info("NvwaAppsFlyer", "connect success")
                    } catch (e: Exception) {
                        Logger.info("NvwaAppsFlyer", "install referrer is null " + e.message)
                        callback.onFailure(-300101,"install referrer is null")
                    }
                } else {
                    //此处为 InstallReferrerResponse 的错误码
                    Logger.info("NvwaAppsFlyer", "connect failed，code = $responseCode")
                    // Failed codes are not cached, so the next call opens a new connection.
                    callback.onFailure(responseCode,"connect install referrer service failed")
                }
                // The connection is closed after every setup outcome; later calls then use the
                // cache or reconnect.
                referrerClient.endConnection()
                connecting.set(false)
            }

        })
    }


    private fun fetchAdId(callback: AdIdCallback) {
        Logger.info("NvwaAppsFlyer", "getAdId")

        // getAdvertisingIdInfo blocks and may not be called on the main thread, hence the
        // executor; both callbacks run on the executor thread.
        executor.submit(Runnable {
            try {
                // Cached after the first successful lookup; a thrown lookup leaves it null, so the
                // next call retries.
                if (adIdInfo == null){
                    adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                }
                // A null id is still reported through onAdIdSuccess, not as a failure.
                callback.onAdIdSuccess(adIdInfo?.id)
                Logger.info("NvwaAppsFlyerSdk", "id = ${adIdInfo?.id}")
            } catch (e: Exception) {
                Logger.error("NvwaAppsFlyer", "获取广告id出错" + e.message)
                // Any exception from the lookup is reported as -300103, which fetchReferrerAndAdId
                // turns into a ReferrerInfo with a null adId.
                callback.onFailure(-300103,"search gaid error")
            }
        })
    }


}
