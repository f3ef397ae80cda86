/*
 * Recovers unfinished in-app purchases: a scheduled run opens a fresh BillingClient, queries
 * in-app purchases, and settles each one that passes the state filter. Acknowledged purchases are
 * consumed directly, while unacknowledged ones go to the server through InnerFinanceCenter first
 * and are consumed only if the server succeeds. Every purchase ends in exactly one
 * FinanceRecheckItem added to a shared list and one countdown of a shared latch. The query
 * callback waits on that latch for up to 60 seconds, then closes the client and tracks a single
 * FinanceRecheckOrderEvent. Connection and query failures are tracked as events with zero counts
 * instead.
 */
package store.google.recheck

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import finance.InnerFinanceCenter
import store.google.mapper.toNetRequestModel
import app.payment.order.event.FinanceRecheckOrderEvent
import app.order.repo.callback.PaymentCallback
import app.pay.model.coin.BalanceResult
import app.pay.model.request.PaymentOrderAck
import app.log.Logger
import app.tracker.IkTracker
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * 内购补单功能
 *
 * 补单功能中包含三个环节：
 *  1、连接谷歌服务器
 *  2、查询历史订单，未确认的订单先交由服务端核销
 *  3、本地核销（消耗）订单，失败时重试，结果统一上报
 */
internal class OrderRechecker private constructor() {

    /**
     * Handle to the last scheduled run; it is only used to tell whether that run is still waiting
     * or running.
     */
    private var pendingRecheck: Future<*>? = null
    /**
     * Read when a scheduled run starts, not when it is scheduled, so a change made before the
     * delay ends still takes effect.
     */
    var privacyGranted = true
    companion object {

        private const val TAG = "GooglePay_Recheck"

        /**
         * Single shared instance created on first access; the synchronized lazy gives concurrent
         * first callers the same object.
         */
        private val instanceLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { OrderRechecker() }

        val instance: OrderRechecker
            get() = instanceLazy.value


        /**
         * One thread runs all scheduled runs in turn, shared by the single instance.
         */
        private val scheduler = Executors.newSingleThreadScheduledExecutor()

    }

    /**
     * Sends an unacknowledged purchase to the server. Success moves on to consumption with 10
     * retries, and failure records a failed item and counts the latch down, so the purchase counts
     * down once either way.
     */
    private fun verifyWithServer(purchase: Purchase, billingClient: BillingClient, countDownLatch: CountDownLatch, list: MutableList<FinanceRecheckOrderEvent.FinanceRecheckItem>) {
        // Only the first sku is used; a purchase with no skus is handled with an empty id.
        val skuId = if (purchase.skus.isNullOrEmpty()) "" else purchase.skus[0]

        // The purchase details travel in googleDetail; the two leading constructor fields are left
        // empty.
        var orderAck = PaymentOrderAck("", "", "google")
        with(orderAck) {
            googleDetail = purchase.toNetRequestModel(skuId)
        }
        Logger.log(TAG, "补单：开始服务端进行核销，skuId=$skuId,")
        InnerFinanceCenter.instance.requestAccountData(orderAck, object : PaymentCallback {
            override fun onSuccess(balanceResult: BalanceResult?) {
                Logger.log(TAG, "补单：服务确认成功，skuId=${skuId},")
                consumePurchase(skuId, purchase, billingClient, countDownLatch, list, 10)
            }

            override fun onFailure(code: Int, msg: String) {
                val errorMsg = "补单：服务订单确认失败，skuId=${skuId}, code=$code, msg=$msg"
                Logger.log(TAG, errorMsg)
                list.add(FinanceRecheckOrderEvent.FinanceRecheckItem(purchase.orderId, purchase.isAcknowledged, false, code, errorMsg))
                countDownLatch.countDown()
            }
        })

    }

    /**
     * Runs connectBilling after delaySeconds unless an earlier run is still pending. The task only
     * starts the asynchronous connection and returns, so its future completes soon after starting,
     * and a later call can schedule a new run while the previous one is still querying or
     * consuming.
     */
    fun scheduleRecheck(context: Context, delaySeconds: Int = 0) {
        // With no earlier run, pendingRecheck is null, so null == false is false and scheduling
        // goes ahead; it returns early only while the previous future is not done.
        if (pendingRecheck?.isDone == false) return
        pendingRecheck = scheduler.schedule(Runnable {
            if (privacyGranted) {
                connectBilling(context)
            } else Logger.log(TAG, "隐私未授权跳过补单")
        }, delaySeconds.toLong(), TimeUnit.SECONDS)
    }

    /**
     * This client only queries and consumes, so purchase updates pushed to it are ignored.
     */
    private object EmptyPurchasesListener : PurchasesUpdatedListener {
        override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        }
    }

    /**
     * Builds a new client on each run. A successful setup starts the query; any other response
     * code is tracked as a zero-count event with its code and debug message.
     */
    private fun connectBilling(context: Context) {
        val billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(EmptyPurchasesListener)
                .build()

        Logger.log(TAG, "补单，开始连接谷歌服务器")

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryHistory(billingClient)
                } else {
                    val errorMsg = "开始尝试谷歌补单，但是连接不上谷歌服务，code=${billingResult.responseCode}，msg=${billingResult.debugMessage}"
                    Logger.log(TAG, errorMsg)
                    IkTracker.getInstance().trackObject(FinanceRecheckOrderEvent(0, 0, errorMsg))

                }
            }

            // A lost connection is neither retried nor reported here.
            override fun onBillingServiceDisconnected() = Unit
        })
    }

    /**
     * Queries in-app purchases and dispatches each one to a settlement path; a failed query is
     * tracked as a zero-count event and stops the run.
     */
    private fun queryHistory(billingClient: BillingClient) {
        Logger.log(TAG, "补单，开始查询历史订单")

        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, object : PurchasesResponseListener {
            override fun onQueryPurchasesResponse(result: BillingResult, purchases: MutableList<Purchase>) {
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    val errorMsg = "补单，查询历史购买记录失败， code=${result.responseCode}, msg=${result.debugMessage}"
                    Logger.log(TAG, errorMsg)
                    IkTracker.getInstance().trackObject(FinanceRecheckOrderEvent(0, 0, errorMsg))
                    return
                } else {
                    //只保留已经买入但是当前还没有消耗的单子
                    val needActionPurchases = purchases.filter { it.purchaseState == 1 }
                    // Purchases in any other state are dropped here and never counted in the
                    // totals.
                    Logger.log(TAG, "补单，有 ${needActionPurchases.size} 单需要处理")
                    // With nothing to settle, a zero-count event marks the empty case and no latch
                    // is created.
                    if (needActionPurchases.isEmpty()) {
                        IkTracker.getInstance().trackObject(FinanceRecheckOrderEvent(0, 0, "没有订单需要处理"))
                        return
                    }
                    // The latch starts at the number of purchases, and each must count down
                    // exactly once; for example, 3 purchases need 3 countdowns before the wait
                    // ends early.
                    val countDownLatch = CountDownLatch(needActionPurchases.size)
                    val purchaseRecheckItemList = mutableListOf<FinanceRecheckOrderEvent.FinanceRecheckItem>()
                    needActionPurchases.forEach {
                        // Acknowledged purchases skip the server and go straight to consumption.
                        if (it.isAcknowledged) {
                            recheckPurchase(it, billingClient, countDownLatch, purchaseRecheckItemList)
                        } else verifyWithServer(it, billingClient, countDownLatch, purchaseRecheckItemList)
                    }

                    try {
                        // Blocks this callback thread for up to 60 seconds; if time runs out
                        // first, await returns and the report below goes out with only the items
                        // gathered so far.
                        countDownLatch.await(60, TimeUnit.SECONDS)
                        Logger.log(TAG, "补单任务执行完成")
                        billingClient.endConnection()
                        // Total is the number of purchases handled and success counts items marked
                        // success; for example, 3 purchases with 2 consumed and 1 server failure
                        // report (3, 2).
                        IkTracker.getInstance()
                                .trackObject(FinanceRecheckOrderEvent(
                                        needActionPurchases.size, purchaseRecheckItemList.filter { it.success }.size, "", purchaseRecheckItemList))
                    } catch (e: InterruptedException) {
                        // Reached only if the waiting thread is interrupted; the same counts are
                        // tracked with a message, then the client is closed.
                        Logger.log(TAG, "补单任务执行超时")
                        IkTracker.getInstance()
                                .trackObject(FinanceRecheckOrderEvent(
                                        needActionPurchases.size, purchaseRecheckItemList.filter { it.success }.size, "补单任务执行超时", purchaseRecheckItemList))
                        billingClient.endConnection()
                    }

                }
            }
        })
    }

    /**
     * Consumes an already acknowledged purchase, using the same first-sku rule as
     * verifyWithServer.
     */
    private fun recheckPurchase(purchase: Purchase, billingClient: BillingClient, countDownLatch: CountDownLatch, list: MutableList<FinanceRecheckOrderEvent.FinanceRecheckItem>) {
        val skuId = if (purchase.skus.isNullOrEmpty()) "" else purchase.skus[0]
        consumePurchase(skuId, purchase, billingClient, countDownLatch, list, 10)
    }

    /**
     * Consumes the purchase by its token, and each failure retries at once with one fewer retry,
     * so retryTimes 10 allows 11 attempts in total. Success or the final failure adds one item and
     * counts the latch down once.
     */
    private fun consumePurchase(skuId: String, purchase: Purchase, billingClient: BillingClient, countDownLatch: CountDownLatch, list: MutableList<FinanceRecheckOrderEvent.FinanceRecheckItem>, retryTimes: Int) {
        val params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
        billingClient.consumeAsync(params, object : ConsumeResponseListener {
            override fun onConsumeResponse(responseCode: BillingResult, data: String) {
                if (responseCode.responseCode == BillingClient.BillingResponseCode.OK) {
                    Logger.log(TAG, "补单，本地核销成功， skuId=$skuId")
                    list.add(FinanceRecheckOrderEvent.FinanceRecheckItem(purchase.orderId, purchase.isAcknowledged, true))
                    countDownLatch.countDown()
                } else {
                    Logger.log(TAG, "补单，本地核销失败， skuId=$skuId，code=${responseCode.responseCode}, msg=${responseCode.debugMessage}")
                    // Retries by recursion from the response callback; once retryTimes reaches 0,
                    // the last error code and message are recorded.
                    if (retryTimes > 0) {
                        consumePurchase(skuId, purchase, billingClient, countDownLatch, list, retryTimes - 1)
                    } else {
                        list.add(FinanceRecheckOrderEvent.FinanceRecheckItem(purchase.orderId, purchase.isAcknowledged, false, responseCode.responseCode, responseCode.debugMessage))
                        countDownLatch.countDown()
                    }
                }
            }
        })
    }

}
