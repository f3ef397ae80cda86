/*
 * Runs one Google Play purchase from start to finish. It creates a server order, launches the
 * store purchase for that order, confirms the purchase with the server, and then consumes one-time
 * products locally. Each step starts from the success callback of the step before it, and state is
 * carried in a PurchaseSession that fills in as results arrive. Failures in order creation,
 * purchase or confirmation go to the caller's listener and disconnect the billing manager; local
 * consume outcomes are only tracked. Every step sends an IkTracker report with its own elapsed
 * time.
 */
package app.pay.google

import android.app.Activity
import android.content.Context
import finance.InnerFinanceCenter
import app.order.repo.callback.CreateOrderCallback
import app.order.repo.callback.PaymentCallback
import app.pay.model.Product
import app.pay.model.request.PaymentOrderAck
import app.pay.model.request.PaymentOrderCreate
import app.pay.model.coin.BalanceResult
import app.pay.model.coin.CreateOrderData
import app.pay.callback.PurchaseResultListener
import app.payment.google.params.PaymentRequest
import app.payment.google.params.Sku
import app.payment.google.params.SkuExtended
import app.payment.order.event.ConfirmReport
import app.payment.order.event.CreateOrderReport
import app.payment.order.event.InAppReport
import app.payment.order.event.LocalConsumeReport
import app.payment.order.event.PaymentReport
import app.payment.order.event.StartPayReport
import store.google.listener.PurchaseListener
import store.google.mapper.toNetRequestModel
import store.google.recheck.OrderRechecker
import app.log.Logger
import app.tracker.IkTracker
import com.android.billingclient.api.Purchase

/**
 * The constructor is private, so instances come only from Factory.create; trackProductType is
 * copied into every report this class tracks.
 */
class GooglePurchase private constructor(
    private val purchaser: GooglePayManager,
    private val context: Context,
    private val trackProductType: String
) {

    /**
     * Entry point of the chain. The caller's callback is not invoked here directly; it hears back
     * later from confirmOrder or from whichever step fails.
     */
    fun pay(
        channel: Int,
        request: PaymentRequest,
        activity: Activity,
        callback: PurchaseResultListener
    ) {
        Logger.log(TAG, "执行方法——doPayment")

        IkTracker.getInstance().trackObject(
            StartPayReport(
                trackProductType, MANNER,
                request.chargeId
            )
        )

        val startTime = System.currentTimeMillis()
        val session =
            PurchaseSession()
        session.activity = activity
        session.paymentRequest = request
        // session.startTime is the base for the total duration in reportPayment, while each step
        // also keeps its own local startTime for its step report.
        session.startTime = startTime

        val requester = InnerFinanceCenter.instance
        val data = PaymentOrderCreate(
            request.buzId,
            request.confId,
            request.money,
            request.currencyType,
            channel, request.chargeId
        )
        data.manner = MANNER
        // Only SkuExtended requests supply extra2 as coin_kind; for other request types coin_kind
        // is left as PaymentOrderCreate sets it.
        if (request is SkuExtended) {
            data.coin_kind = request.extra2
        }
        data.extra = request.extra
        data.google_detail = Product(request.detail)
        requester.requestData(data, object : CreateOrderCallback {

            override fun onSuccess(data: CreateOrderData) {
                Logger.log(
                    TAG,
                    "订单创建成功，orderId=" + data.orderId
                )
                // orderResult must be stored before buyInApp runs, because buyInApp and its
                // listeners read it with !! for googleResult and the order id.
                session.orderResult = data
                // The purchase flow is started before the order-creation success report is
                // tracked.
                buyInApp(channel, session, callback)
                IkTracker.getInstance().trackObject(
                    CreateOrderReport(
                        true,
                        System.currentTimeMillis() - startTime,
                        trackProductType, MANNER,
                        request.chargeId, data.getId()
                    )
                )
            }

            override fun onFailure(code: Int, msg: String) {
                Logger.log(
                    TAG,
                    "订单创建失败，code=$code，msg=$msg"
                )
                callback.onFailure(code, msg)
                // Every terminal branch in this class calls disconnect, so the billing manager is
                // released whether the chain ends in success or failure.
                disconnect()
                IkTracker.getInstance().trackObject(
                    CreateOrderReport(
                        false,
                        System.currentTimeMillis() - startTime,
                        trackProductType, MANNER,
                        request.chargeId, null as String?, msg, code
                    )
                )
                // At this stage neither a purchase nor an order result exists, so reportPayment
                // sends null for both ids.
                reportPayment(session, "create_order", code, msg)
            }
        })
    }

    /**
     * Buys the product named by request.detail as "subs" or "inapp" and passes the server order's
     * googleResult as the last argument to purchaser.purchase.
     */
    private fun buyInApp(
        channel: Int,
        session: PurchaseSession,
        callback: PurchaseResultListener
    ) {
        Logger.log(
            TAG,
            "开始购买谷歌一次性商品 —— byInAppSku"
        )
        val startTime = System.currentTimeMillis()
        // channel 3 is bought as a subscription, everything else as a one-time product
        val type = if (channel == 3) "subs" else "inapp"
        purchaser.purchase(
            Sku(session.paymentRequest.detail, type),
            session.activity,
            object : PurchaseListener() {

                // In this flow, onPurchaseSkipped is the path that continues to server
                // confirmation, as the log line says.
                override fun onPurchaseSkipped(
                    sku: Sku,
                    purchase: Purchase
                ) {
                    Logger.log(
                        TAG,
                        "谷歌支付成功，开始前往服务器核销"
                    )
                    // confirmOrder reads sku and purchase with !!, so both must be stored before
                    // it is called.
                    session.sku = sku
                    session.purchase = purchase
                    confirmOrder(channel, session, callback)
                    IkTracker.getInstance().trackObject(
                        InAppReport(
                            true,
                            System.currentTimeMillis() - startTime,
                            session.orderResult!!.getId(),
                            trackProductType,
                            MANNER,
                            session.paymentRequest.chargeId,
                            purchase.getOrderId()
                        )
                    )
                }

                override fun onFailed(code: Int, message: String) {
                    callback.onFailure(code, message)
                    disconnect()
                    IkTracker.getInstance().trackObject(
                        InAppReport(
                            false,
                            System.currentTimeMillis() - startTime,
                            session.orderResult!!.getId(),
                            trackProductType,
                            MANNER,
                            session.paymentRequest.chargeId,
                            null,
                            message,
                            code
                        )
                    )
                    // session.purchase is still null here, so the payment-stage report carries no
                    // store order id.
                    reportPayment(session, "payment", code, message)
                }
            },
            session.orderResult!!.googleResult
        )
    }

    /**
     * Sends the server order id, confId and the purchase converted by toNetRequestModel(sku.skuId)
     * to the server for confirmation.
     */
    private fun confirmOrder(
        channel: Int,
        session: PurchaseSession,
        callback: PurchaseResultListener
    ) {
        val sku = session.sku!!
        Logger.log(
            TAG,
            "开始进行服务订单确认——confirmOrder, sku = $sku"
        )
        val startTime = System.currentTimeMillis()
        val data =
            PaymentOrderAck(
                session.orderResult!!.getId(),
                session.paymentRequest.confId,
                MANNER
            )
        data.googleDetail =
            session.purchase!!.toNetRequestModel(sku.skuId)
        InnerFinanceCenter.instance.requestAccountData(
            data,
            object : PaymentCallback {

                override fun onSuccess(result: BalanceResult?) {
                    Logger.log(
                        TAG,
                        "服务订单确认成功， sku = $sku"
                    )
                    // The caller is told of success before local consumption starts, so a later
                    // consume failure does not reach the caller and is only tracked.
                    callback.onSuccess(result)
                    verifyPurchase(
                        sku,
                        session.purchase!!,
                        session.orderResult!!.getId(),
                        session.paymentRequest.chargeId
                    )
                    IkTracker.getInstance().trackObject(
                        ConfirmReport(
                            true,
                            System.currentTimeMillis() - startTime,
                            session.purchase!!.getOrderId(),
                            session.orderResult!!.getId(),
                            trackProductType,
                            MANNER,
                            session.paymentRequest.chargeId
                        )
                    )
                    // Code 0 makes reportPayment record this stage as a success, because success
                    // there is derived from code == 0.
                    reportPayment(session, "confirm_order", 0, null)
                }

                override fun onFailure(code: Int, msg: String) {
                    Logger.log(
                        TAG,
                        "服务订单确认失败， sku = $sku，code = $code, msg = $msg"
                    )
                    callback.onFailure(code, msg)
                    disconnect()
                    IkTracker.getInstance().trackObject(
                        ConfirmReport(
                            false,
                            System.currentTimeMillis() - startTime,
                            session.purchase!!.getOrderId(),
                            session.orderResult!!.getId(),
                            trackProductType,
                            MANNER,
                            session.paymentRequest.chargeId,
                            msg,
                            code
                        )
                    )
                    reportPayment(session, "confirm_order", code, msg)
                    // Runs after disconnect and the failure reports; it schedules a later recheck
                    // only for one-time products.
                    maybeShowPrompt(sku.skuType)
                }
            })
    }

    /**
     * Public, but inside this class it is reached only after server confirmation succeeds.
     * Subscriptions are not consumed. Any other skuType, not only "inapp", is passed to
     * purchaser.consume.
     */
    fun verifyPurchase(
        sku: Sku,
        purchase: Purchase,
        orderId: String,
        chargeId: String
    ) {
        if (sku.skuType == "subs") {
            Logger.log(
                TAG,
                "订阅类型，无需开始进行本地核销"
            )
            disconnect()
            return
        }

        Logger.log(
            TAG,
            "开始进行本地核销"
        )
        purchaser.consume(
            sku,
            purchase,
            object : PurchaseListener() {

                override fun onPurchaseConfirmed(
                    sku: Sku,
                    purchase: Purchase
                ) {
                    // Both consume outcomes disconnect first and then track LocalConsumeReport; no
                    // callback is notified here.
                    disconnect()
                    IkTracker.getInstance().trackObject(
                        LocalConsumeReport(
                            true,
                            purchase.getOrderId(),
                            orderId,
                            trackProductType,
                            MANNER,
                            chargeId
                        )
                    )
                }

                override fun onFailed(code: Int, message: String) {
                    disconnect()
                    IkTracker.getInstance().trackObject(
                        LocalConsumeReport(
                            false,
                            purchase.getOrderId(),
                            orderId,
                            trackProductType,
                            MANNER,
                            chargeId,
                            message,
                            code
                        )
                    )
                }
            }
        )
    }

    private fun disconnect() {
        purchaser.disconnect()
    }

    private fun maybeShowPrompt(skuType: String) {
        if (skuType == "inapp") {
            // Only skuType "inapp" schedules a recheck; "subs" and any other type do nothing.
            OrderRechecker.instance.scheduleRecheck(context.applicationContext, 10)
        }
    }

    /**
     * Builds the overall PaymentReport for a stage name such as "create_order", "payment" or
     * "confirm_order". The duration is measured from session.startTime, and ids that are not known
     * yet are sent as null through the safe calls.
     */
    private fun reportPayment(
        session: PurchaseSession, stage: String, code: Int, msg: String?
    ) {
        IkTracker.getInstance().trackObject(
            PaymentReport(
                code == 0,
                System.currentTimeMillis() - session.startTime,
                session.paymentRequest.chargeId,
                trackProductType,
                MANNER,
                stage,
                session.purchase?.getOrderId(),
                session.orderResult?.getId(),
                msg,
                code
            )
        )
    }

    /**
     * A mutable holder created once per pay call. paymentRequest and activity are lateinit and are
     * set in pay before any step reads them; the other fields stay null until their step stores
     * them.
     */
    private class PurchaseSession {
        lateinit var paymentRequest: PaymentRequest
        lateinit var activity: Activity
        @JvmField
        var orderResult: CreateOrderData? = null
        var sku: Sku? = null
        var purchase: Purchase? = null
        @JvmField
        var startTime: Long = 0
    }

    companion object Factory {
        private const val TAG = "IkGooglePay"
        /**
         * "google" is sent as manner in the order requests and in every tracked report.
         */
        private const val MANNER = "google"

        /**
         * Each call returns a new instance bound to the given manager, context and product type.
         */
        fun create(
            purchaser: GooglePayManager,
            context: Context,
            trackProductType: String
        ): GooglePurchase {
            return GooglePurchase(
                purchaser,
                context,
                trackProductType
            )
        }
    }
}
