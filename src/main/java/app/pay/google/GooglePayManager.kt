/*
 * Drives a Google Play Billing purchase from connection to confirmation and reports each outcome
 * to a PurchaseCallback. purchase connects the BillingClient if needed, then
 * queryUnconsumedPurchase, querySkuDetails and launchBillingFlow run in sequence through async
 * billing callbacks, and any failing step ends in reportFailure. Once the flow launches,
 * pendingSku and pendingCallback hold that request. This lets onPurchasesUpdated, which the client
 * calls on this manager, route the result into processPurchases and then consume. Only one
 * launched purchase is tracked at a time: a later successful launch overwrites the pending pair,
 * and disconnect clears it.
 */
package app.pay.google

import android.app.Activity
import android.content.Context
import app.pay.model.coin.CreateOrderData.PurchaseInfo
import store.google.listener.PurchaseCallback
import store.google.listener.PurchaseListener
import app.payment.google.params.Sku
import app.log.Logger
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

/**
 * google支付
 */
class GooglePayManager private constructor(context: Context) : PurchasesUpdatedListener {

    companion object {
        private const val TAG = "IkGooglePay"

        /**
         * Each call builds a separate manager with its own lazily created BillingClient.
         */
        fun newInstance(context: Context): GooglePayManager {
            return GooglePayManager(context)
        }
    }

    /************************************** 公共方法 **************************************************/
    fun disconnect() {
        // Ending the connection makes a late onPurchasesUpdated return early, and clearing the
        // pending pair keeps a finished request from receiving another flow's result.
        billingClient.endConnection()

        pendingSku = null
        pendingCallback = null
    }

    fun purchase(
        sku: Sku,
        activity: Activity,
        callback: PurchaseCallback,
        purchaseInfo: PurchaseInfo?
    ) {
        // A ready client skips reconnection and goes straight to the unconsumed-purchase check.
        if (billingClient.isReady) {
            queryUnconsumedPurchase(sku, activity, callback, purchaseInfo)
            return
        }

        // Setup is asynchronous; the purchase continues only from onBillingSetupFinished with OK,
        // and any other code is passed to the callback with the debug message.
        billingClient.startConnection(object : BillingClientStateListener {

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val responseCode = billingResult.responseCode
                val debugMessage = billingResult.debugMessage

                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    Logger.i(TAG, "connect success")
                    queryUnconsumedPurchase(sku, activity, callback, purchaseInfo)
                    return
                }

                Logger.i(TAG, "connect failed，code = $responseCode, message：$debugMessage")
                reportFailure(responseCode, "connect failed，message：$debugMessage", callback)
            }

            // A lost connection is only logged: no reconnect is attempted and the callback is not
            // told, so the next purchase call starts a new connection because isReady is false.
            override fun onBillingServiceDisconnected() {
                Logger.i(TAG, "onBillingServiceDisconnected")
            }
        })
    }

    /**
     * 核销商品
     * 注意这里如果真正核销失败，或者网络有问题，这个接口有可能会调用多次
     */
    fun consume(sku: Sku, purchase: Purchase, callback: PurchaseCallback, retries: Int = 10) {
        // Finalises a purchase so Play treats it as handled: one-time items (INAPP) are consumed
        // and subscriptions (SUBS) are acknowledged, and success reaches the callback through
        // reportPurchase as onPurchaseConfirmed. A failure retries at once with retries minus one;
        // with the default 10 that is up to 11 attempts before reportFailure carries the last
        // response code.
        Logger.i(TAG, "start consume sku， sku：$sku")
        if (sku.skuType == BillingClient.SkuType.INAPP) {
            val consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

            // The response arrives asynchronously, and the retry below is a fresh consume call
            // rather than a loop, so each attempt waits for the previous response.
            billingClient.consumeAsync(consumeParams, object : ConsumeResponseListener {
                override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
                    val responseCode = billingResult.responseCode
                    val debugMessage = billingResult.debugMessage

                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        Logger.i(TAG, "consume sku success, sku: $sku")

                        reportPurchase(sku, purchase, callback)
                        return
                    }

                    Logger.i(TAG, "consume sku failed, sku: $sku, code = $responseCode, msg = $debugMessage")

                    // retries reaching 0 means the budget is spent: starting at 2, attempts run
                    // with 2, 1 and 0, and the third failure is reported.
                    if (retries <= 0) {
                        reportFailure(
                            responseCode,
                            "consume sku $sku failed, msg = $debugMessage",
                            callback
                        )
                        return
                    }

                    Logger.i(TAG, "retry consume")
                    consume(sku, purchase, callback, retries - 1)
                }
            })

            return
        }

        // Subscriptions are acknowledged rather than consumed; a failed acknowledge re-enters
        // consume, which picks this SUBS branch again with one retry fewer.
        if (sku.skuType == BillingClient.SkuType.SUBS) {
            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            billingClient.acknowledgePurchase(params, object : AcknowledgePurchaseResponseListener {
                override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
                    val responseCode = billingResult.responseCode
                    val debugMessage = billingResult.debugMessage

                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        Logger.i(TAG, "acknowledgePurchase sku success, sku: $sku")

                        reportPurchase(sku, purchase, callback)
                        return
                    } else {
                        Logger.i(TAG, "acknowledgePurchase sku failed, sku: $sku, code = $responseCode msg = $debugMessage")

                        if (retries <= 0) {
                            val code = billingResult.responseCode
                            reportFailure(code, "acknowledgePurchase failed, sku: $sku, msg = $debugMessage", callback)
                        } else {
                            Logger.i(TAG, "retry consume")
                            consume(sku, purchase, callback, retries - 1)
                        }
                    }
                }
            })

            return
        }
    }


    /************************************** 覆写方法 **************************************************/
    // 这里处理的是，本次拉起支付弹框的回调
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Results arriving after the client was closed or dropped are ignored and reach no
        // callback.
        if (billingClient.connectionState == BillingClient.ConnectionState.CLOSED
            || billingClient.connectionState == BillingClient.ConnectionState.DISCONNECTED) {
            Logger.w(TAG, "onPurchasesUpdated, billingClient 中断，任务结束")
            return
        }

        val responseCode = billingResult.responseCode
        var debugMessage = billingResult.debugMessage

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            Logger.i(TAG, "onPurchasesUpdated, purchase success, purchases size = ${purchases?.size ?: 0}")
            // Uses the pending pair stored by launchBillingFlow; if disconnect has cleared it,
            // processPurchases only logs and returns.
            processPurchases(pendingSku, pendingCallback, purchases, "[NormalPurchase]")
            return
        }

        // 返回为已购的商品，那么需要进行二次查询一下玩家已购买的商品，进行核销
        if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // A null pending sku means no launch is being tracked, and code -1 marks this local
            // failure. pendingSku and pendingCallback are always set and cleared together, so
            // reportFailure then finds a null callback and returns without reporting.
            val sku = pendingSku
            if (sku == null) {
                reportFailure(-1, "购买流程异常中断", pendingCallback)
                return
            }

            // An owned subscription cannot be bought again, so it fails with the
            // ITEM_ALREADY_OWNED code instead of being looked up.
            if (sku.skuType == BillingClient.SkuType.SUBS) {
                Logger.i(TAG, "onPurchasesUpdated, user has owned this item, sku=$pendingSku, is a subscription, finish with error")
                reportFailure(responseCode, "已订阅此权益，无法重复订阅", pendingCallback)
                return
            }

            Logger.i(TAG, "onPurchasesUpdated, user has owned this item, try to query purchased skus")
            // For one-time items the owned purchase is fetched again and handled like a fresh one;
            // the lambda reads pendingSku and pendingCallback when the query returns, not when it
            // was started.
            billingClient.queryPurchasesAsync(sku.skuType) { _, purchaseResults ->
                processPurchases(pendingSku, pendingCallback, purchaseResults, "[AlreadyOwned]")
            }

            return
        }

        // Fills in a readable message only for cancel and developer error when Play sent none;
        // other blank messages stay blank.
        if (debugMessage.isBlank()) {
            when (responseCode) {
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    debugMessage = "User canceled the purchase"
                }
                BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                    debugMessage =
                        "Developer error, means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                }
            }
        }

        // 下面限制错误均当做失败处理
        Logger.i(TAG, "onPurchasesUpdated, purchase failed，code = $responseCode, msg = $debugMessage")
        // Every other code, including user cancel, ends the request through onFailed with the
        // original response code.
        reportFailure(responseCode, debugMessage, pendingCallback)
    }

    /************************************** 私有方法 **************************************************/
    private val billingClient: BillingClient by lazy {
        // Built on first use; registering this manager as the listener is what routes purchase
        // results into onPurchasesUpdated.
        BillingClient.newBuilder(context).run {
            setListener(this@GooglePayManager)
            // Pending purchases can be returned once this is enabled, but processPurchases and the
            // unconsumed query match only the PURCHASED state.
            enablePendingPurchases()
            build()
        }
    }

    // 记录任务执行中保存的数据
    private var pendingSku: Sku? = null
    /**
     * Set only after a successful launch and read by onPurchasesUpdated; they are not cleared
     * after a result, so they stay until the next launch or disconnect.
     */
    private var pendingCallback: PurchaseCallback? = null


    // 查询未核销的购买记录，查询不到后，进行下一步
    private fun queryUnconsumedPurchase(
        sku: Sku,
        activity: Activity,
        callback: PurchaseCallback,
        purchaseInfo: PurchaseInfo?
    ) {
        // Purchases of the same type are listed first, so a paid, acknowledged but unconsumed
        // one-time copy of this sku is consumed before a new flow starts.
        Logger.i(TAG, "start queryUnConsumedPurchase")
        val listener = UnconsumedQueryListener(sku, activity, callback, purchaseInfo)
        billingClient.queryPurchasesAsync(sku.skuType, listener)
    }

    // 执行上述操作，未查到购买记录后的下一步
    private fun querySkuDetails(
        sku: Sku,
        activity: Activity,
        callback: PurchaseCallback,
        purchaseInfo: PurchaseInfo?
    ) {
        Logger.i(TAG, "start query sku details, sku: $sku")
        // Asks Play for the details of exactly one sku id under its type; launchBillingFlow needs
        // the returned SkuDetails.
        val params = SkuDetailsParams.newBuilder().apply {
            setSkusList(listOf(sku.skuId))
            setType(sku.skuType)
        }.build()
        billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            val responseCode = billingResult.responseCode
            val debugMessage = billingResult.debugMessage
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                Logger.i(TAG, "querySkuDetailsAsync failed, responseCode: $responseCode, message: $debugMessage")
                reportFailure(responseCode, "querySkuDetails failed, message: $debugMessage", callback)
                return@querySkuDetailsAsync
            }

            Logger.i(TAG, "querySkuDetailsAsync success, sku list size: ${skuDetailsList?.size ?: 0}")

            // A null or empty list and a list without this id both fail with code -1 and a hint to
            // check the Play configuration.
            if (skuDetailsList == null || skuDetailsList.size <= 0) {
                reportFailure(-1, "无法查询到sku=${sku}对应的商品，请确认在Google play上配置了该商品", callback)
                return@querySkuDetailsAsync
            }

            val skuDetails = skuDetailsList.firstOrNull { it.sku == sku.skuId }
            if (skuDetails == null) {
                reportFailure(-1, "无法查询到sku=${sku}对应的商品，请确认在Google play上配置了该商品", callback)
                return@querySkuDetailsAsync
            }

            launchBillingFlow(sku, activity, skuDetails, callback, purchaseInfo)
        }
    }

    // 执行最终的拉起谷歌支付流程
    private fun launchBillingFlow(
        sku: Sku,
        activity: Activity,
        skuDetails: SkuDetails,
        callback: PurchaseCallback,
        purchaseInfo: PurchaseInfo?
    ) {
        Logger.i(TAG, "start launch billing flow")
        val flowParams = BillingFlowParams.newBuilder().apply {
            setSkuDetails(skuDetails)
            setObfuscatedProfileId(purchaseInfo?.obfuscatedProfileId ?: "")
            setObfuscatedAccountId(purchaseInfo?.obfuscatedAccountId ?: "")
        }.build()

        // launchBillingFlow reports only whether the purchase screen opened; the purchase outcome
        // comes later through onPurchasesUpdated.
        val billingResult = billingClient.launchBillingFlow(activity, flowParams)
        val debugMessage = billingResult.debugMessage
        val responseCode = billingResult.responseCode

        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Logger.i(TAG, "launchBillingFlow failed, code = $responseCode message: $debugMessage")
            reportFailure(responseCode, "launchBillingFlow failed, message: $debugMessage", callback)
            return
        }

        // Stored only after a successful launch, so a failed launch leaves any earlier pending
        // pair in place.
        pendingSku = sku
        pendingCallback = callback
        Logger.i(TAG, "start launch billing flow success")
    }

    // 回调核销成功的购买
    private fun reportPurchase(sku: Sku, purchase: Purchase, callback: PurchaseCallback?) {
        // A null callback silently drops the result, as reportFailure below also does.
        callback ?: return
        callback.onPurchaseConfirmed(sku, purchase)
    }

    // 回调失败信息
    private fun reportFailure(code: Int, message: String, callback: PurchaseCallback?) {
        callback ?: return
        callback.onFailed(code, message)
    }

    // 处理已购的商品：消耗
    private fun processPurchases(
        sku: Sku?,
        callback: PurchaseCallback?,
        purchases: List<Purchase>?,
        tag: String
    ) {
        // A null sku or callback, for example after disconnect, ends here with only a log line, so
        // nothing is reported.
        if (sku == null || callback == null) {
            Logger.i(TAG, "$tag: 处理购买结果失败，sku = null 或者 callback = null")
            return
        }

        val skuId = sku.skuId
        // Takes the first purchase that lists this sku id and is in PURCHASED state; pending
        // purchases are not matched.
        val purchase = purchases?.firstOrNull { it.skus.contains(skuId) && it.purchaseState == Purchase.PurchaseState.PURCHASED }

        if (purchase != null) {
            Logger.i(TAG, "$tag: find purchase result: ${purchase.orderId}")
            // 先回调，再异步去核销
            callback.onPurchaseSkipped(sku, purchase)

            // Skus checked by the server get only onPurchaseSkipped. For the others, onPurchaseConfirmed comes from
            // reportPurchase once consume or acknowledge succeeds.
            if (!sku.checkByServer) {
                // The callback can therefore also get onFailed after onPurchaseSkipped if every
                // consume attempt fails.
                consume(sku, purchase, callback)
            }

            return
        }

        Logger.i(TAG, "$tag: 处理购买结果失败，没有查到购买记录")
        // No matching purchase fails with code 4, even though Play had returned OK or
        // ITEM_ALREADY_OWNED.
        callback.onFailed(4, "can not find purchase record")
    }

    // 处理未核销购买记录的查询结果，查到已确认的一次性商品时先在本地核销
    private inner class UnconsumedQueryListener(
        private val sku: Sku,
        private val activity: Activity,
        private val callback: PurchaseCallback,
        private val purchaseInfo: PurchaseInfo?
    ) : PurchasesResponseListener {

        /**
         * Either consume outcome continues to the purchase, so a failed local consume never
         * reaches the caller. onFailed gets no sku, so it uses the listener's own.
         */
        private inner class ConsumeHandler : PurchaseListener() {

            /**
             * The sku here is the one consume received, which is the listener's sku.
             */
            override fun onPurchaseConfirmed(sku: Sku, purchase: Purchase) {
                Logger.i(TAG, "本地核销成功， 接着购买")
                querySkuDetails(sku, activity, callback, purchaseInfo)
            }

            override fun onFailed(code: Int, msg: String) {
                Logger.i(TAG, "本地核销失败，接着购买")
                querySkuDetails(this@UnconsumedQueryListener.sku, activity, callback, purchaseInfo)
            }
        }

        /**
         * Every outcome except a paid, acknowledged one-time purchase goes straight on to
         * querySkuDetails; a failed query is not reported.
         */
        override fun onQueryPurchasesResponse(
            billingResult: BillingResult,
            purchases: MutableList<Purchase>
        ) {
            val responseCode = billingResult.responseCode
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                Logger.i(TAG, "query unConsumed purchase failed , sku = $sku, start query details ")
                querySkuDetails(sku, activity, callback, purchaseInfo)
                return
            }

            val purchase = purchases.firstOrNull { it.skus.contains(sku.skuId) && it.purchaseState == Purchase.PurchaseState.PURCHASED }
            if (purchase == null) {
                Logger.i(TAG, "unconsumed purchase not found , sku = $sku, start query details ")
                querySkuDetails(sku, activity, callback, purchaseInfo)
                return
            }

            Logger.i(TAG, "query unconsumed purchase success, sku = $sku ，isAcknowledged = ${purchase.isAcknowledged}")
            // Only an acknowledged INAPP purchase is consumed first; ConsumeHandler then resumes
            // the flow with querySkuDetails, whether consume succeeds or fails after its retries.
            if (purchase.isAcknowledged && sku.skuType == BillingClient.SkuType.INAPP) {
                Logger.i(TAG, "查询到购买记录，服务端已经消费，本地未核销，开始进行核销")
                val handler = ConsumeHandler()
                consume(sku, purchase, handler)
            } else {
                // Unacknowledged purchases and subscriptions are left as they are and go on to a
                // new purchase flow.
                querySkuDetails(sku, activity, callback, purchaseInfo)
            }
        }
    }
}
