/*
 * Serves as the single entry point for Google Play payments: it keeps the app context, checks
 * whether billing is available, and starts coin top-ups, one-shot VIP purchases and subscriptions.
 * initialize must run first, because it stores the context and starts the finance repository and
 * the order recheck. Each purchase method checks and sets a shared in-progress flag, builds a
 * billing manager for the activity, and hands the request to GooglePurchase with a transaction
 * type and a currency code. The result is then reposted to the main thread and the flag is
 * cleared. checkAvailability opens a throwaway billing connection and reports its outcome on the
 * main thread.
 */
package app.core.pay.google

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.log.Logger
import app.pay.model.coin.BalanceResult
import app.payment.google.params.PaymentRequest
import app.payment.google.params.SkuExtended
import app.payment.google.params.SkuSimple
import app.pay.google.GooglePurchase
import store.google.recheck.OrderRechecker
import finance.FinancialCenter
import app.pay.callback.BooleanListener
import app.pay.callback.PurchaseResultListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The constructor is private, so the companion's instance is the only way to get this class, and
 * all callers share one context and one in-progress flag.
 */
class GooglePayManager private constructor() {

    /**
     * 上下文
     */
    private var context: Context? = null

    /**
     * 是否正在支付中
     */
    private val paymentInProgress = AtomicBoolean(false)

    /**
     * 主线程 Handler，确保回调在主线程执行
     */
    private val uiHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * 初始化支付环境
     *
     * @param context 上下文
     */
    @Synchronized
    fun initialize(context: Context) {
        // Only the first call takes effect. A later call with a different context is logged and
        // ignored, so the recheck is scheduled once per process.
        if (this.context != null) {
            Logger.info(TAG, "NvwaGooglePay has been initialized!")
            return
        }
        // checkAvailability needs this stored context and throws until it is set. The purchase
        // methods use the activity they are given instead.
        this.context = context
        // The recheck and the payments reach the server through the finance repository.
        FinancialCenter.instance.initialize(context)
        OrderRechecker.instance.scheduleRecheck(context)
    }

    /**
     * This only forwards the flag to the privacyGranted property of OrderRechecker. No state in
     * this class changes.
     */
    fun setLoggingEnabled(enabled: Boolean) {
        OrderRechecker.instance.privacyGranted = enabled
    }

    /**
     * 判断是否支持支付
     */
    fun checkAvailability(callback: BooleanListener) {
        // Calling this before initialize throws instead of reporting false.
        val appContext = context ?: throw RuntimeException("请先初始化谷歌支付SDK")
        // A new client is built for every check and only used for this one connection.
        val billingClient = BillingClient
            .newBuilder(appContext)
            // 使用一个空监听器
            .setListener(EmptyPurchaseListener)
            .enablePendingPurchases()
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                val responseCode = result.responseCode
                val debugMessage = result.debugMessage
                Logger.info(TAG, "isAvailableAsync：code=$responseCode, msg=$debugMessage")
                // 当返回的是这两个错误码时，说明不可用
                val unavailable = responseCode == 3 || responseCode == 2
                // Only codes 3 and 2 report false. Code 0 gives onResult(true), code 3 gives
                // onResult(false), and any other error code, such as 6, also gives true.
                uiHandler.post(object : Runnable {
                    override fun run() {
                        callback.onResult(!unavailable)
                    }
                })
                // The connection is closed right after the result is queued, so no client outlives
                // its check.
                billingClient.endConnection()
            }

            override fun onBillingServiceDisconnected() {
                // 链接断开时报不支持
                uiHandler.post(object : Runnable {
                    override fun run() {
                        callback.onResult(false)
                    }
                })
                billingClient.endConnection()
            }
        })
    }

    /**
     * 充值
     *
     * @param params   商品信息
     * @param activity 上下文
     * @param callback 支付结果回调
     */
    fun recharge(params: SkuExtended, activity: Activity, callback: PurchaseResultListener) {
        // 检测是否还在进行中
        if (paymentInProgress.get()) {
            // A rejected call returns at once on the calling thread. It does not touch the flag or
            // post to the main thread.
            callback.onFailure(-100, "支付流程尚未结束，请勿重复发起支付操作")
            return
        }
        // The flag stays set until the inner listener reports success or failure. Until then,
        // every purchase method rejects new calls with -100.
        paymentInProgress.set(true)
        // 执行充值
        Logger.info(TAG, "执行谷歌充值方法——recharge")
        // The fully qualified name points to a separate class in app.pay.google, not to this
        // manager.
        val billingManager = app.pay.google.GooglePayManager.newInstance(activity)
        // A coin top-up uses transaction type "coin" with currency code 1.
        GooglePurchase
            .create(billingManager, activity, GOOGLE_TRANSACTION_TYPE)
            .pay(CURRENCY_TYPE, params, activity, object : PurchaseResultListener {
                override fun onSuccess(result: BalanceResult?) {
                    // The result is reposted so the caller's listener runs on the main thread,
                    // whatever thread GooglePurchase reports on.
                    uiHandler.post(object : Runnable {
                        override fun run() {
                            // 回调结果
                            callback.onSuccess(result)
                        }
                    })
                    // The flag is cleared as soon as the post is queued, which can be before the
                    // caller's callback has run.
                    paymentInProgress.set(false)
                }

                override fun onFailure(code: Int, msg: String) {
                    uiHandler.post(object : Runnable {
                        override fun run() {
                            // 回调结果
                            callback.onFailure(code, msg)
                        }
                    })
                    paymentInProgress.set(false)
                }
            })
    }

    /**
     * 发起一次性会员的购买
     *
     * @param params   商品信息
     * @param activity 上下文
     * @param callback 支付回调
     */
    fun purchaseOneShotVipPackage(
        params: PaymentRequest,
        activity: Activity,
        callback: PurchaseResultListener
    ) {
        // 检测是否还在进行中
        if (paymentInProgress.get()) {
            callback.onFailure(-100, "支付流程尚未结束，请勿重复发起支付操作")
            return
        }
        paymentInProgress.set(true)
        // 执行一次性会员购买
        Logger.info(TAG, "执行购买一次性会员——purchaseOneShotVipPackage")
        val billingManager = app.pay.google.GooglePayManager.newInstance(activity)
        // A one-shot VIP purchase uses transaction type "vip" with currency code 2. Otherwise it
        // is handled the same way as recharge.
        GooglePurchase
            .create(billingManager, activity, GOOGLE_TRANSACTION_TYPE_OS)
            .pay(CURRENCY_TYPE_OS, params, activity, object : PurchaseResultListener {
                override fun onSuccess(result: BalanceResult?) {
                    // 回调结果
                    uiHandler.post(object : Runnable {
                        override fun run() {
                            // 回调结果
                            callback.onSuccess(result)
                        }
                    })
                    paymentInProgress.set(false)
                }

                override fun onFailure(code: Int, msg: String) {
                    // 回调结果
                    uiHandler.post(object : Runnable {
                        override fun run() {
                            // 回调结果
                            callback.onFailure(code, msg)
                        }
                    })
                    paymentInProgress.set(false)
                }
            })
    }

    /**
     * 发起订阅
     *
     * @param params   商品信息
     * @param activity 上下文
     * @param callback 支付回调
     */
    fun subscribe(
        params: SkuSimple,
        activity: Activity,
        callback: PurchaseResultListener
    ) {
        // This passes the "vip" transaction type, and subscribeToProduct then pays with currency
        // code 3.
        subscribeToProduct(params, activity, GOOGLE_TRANSACTION_TYPE_OS, callback)
    }

    /**
     * 发起商品订阅
     *
     * @param params      商品信息
     * @param activity    上下文
     * @param productType 商品类型
     * @param callback    支付回调
     */
    fun subscribeToProduct(
        params: SkuSimple, activity: Activity, productType: String,
        callback: PurchaseResultListener
    ) {
        // 检测是否还在进行中
        if (paymentInProgress.get()) {
            callback.onFailure(-100, "支付流程尚未结束，请勿重复发起支付操作")
            return
        }
        paymentInProgress.set(true)
        // 执行订阅
        Logger.info(TAG, "执行订阅——subscribe")
        val billingManager = app.pay.google.GooglePayManager.newInstance(activity)
        // Unlike the other two flows, the transaction type comes from the caller, while the
        // currency code is fixed at 3.
        GooglePurchase.create(billingManager, activity, productType)
            .pay(CURRENCY_TYPE_SU, params, activity, object : PurchaseResultListener {
                override fun onSuccess(result: BalanceResult?) {
                    uiHandler.post(object : Runnable {
                        override fun run() {
                            // 回调结果
                            callback.onSuccess(result)
                        }
                    })
                    paymentInProgress.set(false)
                }

                override fun onFailure(code: Int, msg: String) {
                    uiHandler.post(object : Runnable {
                        override fun run() {
                            // 回调结果
                            callback.onFailure(code, msg)
                        }
                    })
                    paymentInProgress.set(false)
                }
            })
    }

    companion object {

        private const val TAG = "IkGooglePay"

        /**
         * 交易类型
         */
        private const val GOOGLE_TRANSACTION_TYPE: String = "coin"
        /**
         * Codes 1, 2 and 3 are passed to GooglePurchase.pay for top-up, one-shot VIP and
         * subscription.
         */
        private const val CURRENCY_TYPE: Int = 1

        /**
         * 交易类型
         */
        private const val GOOGLE_TRANSACTION_TYPE_OS: String = "vip"
        private const val CURRENCY_TYPE_OS: Int = 2

        /**
         * 订阅方式下
         */
        private const val CURRENCY_TYPE_SU: Int = 3

        /**
         * 支付管理器实例
         */
        val instance: GooglePayManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            // The instance is created once, on first access, under a lock, so concurrent first
            // calls get the same manager.
            GooglePayManager()
        }

    }

    /**
     * 空的购买更新监听器
     */
    private object EmptyPurchaseListener : PurchasesUpdatedListener {
        /**
         * Every update is discarded. This listener is only attached to the short-lived client in
         * checkAvailability, which never launches a purchase.
         */
        override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        }
    }

}
