/*
 * Bridges Flutter method-channel calls to GooglePayManager for setup, availability checks and
 * three purchase flows. The host must call setContext before "init" and setActivity before any
 * purchase, because the purchase handlers need a live Activity to open the checkout.
 * handleMethodCall picks a handler by method name. Each purchase handler copies the call's
 * argument map into a parameter object and passes a callback that owns the call's Result. Both
 * outcomes reach Dart through result.success, so errors arrive as ResponseMaps maps rather than as
 * channel errors.
 */
package app.finance.google

import android.app.Activity
import android.content.Context
import app.pay.callback.BooleanListener
import app.pay.callback.PurchaseResultListener
import app.pay.model.coin.BalanceResult
import app.core.pay.google.GooglePayManager
import app.payment.google.params.PaymentRequest
import app.payment.google.params.SkuExtended
import app.payment.google.params.SkuSimple
import app.response.ResponseMaps
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterPurchasePlugin {

    /**
     * Declared lateinit, so reading it in onInit before setContext has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    /**
     * Null while no page is attached; the purchase handlers check it and reply with error code -1
     * instead of starting a checkout.
     */
    private var activity: Activity? = null

    /**
     * 设置 Activity
     * @param activity Flutter Activity，用于调起 Google 收银台
     */
    fun setActivity(activity: Activity) {
        this.activity = activity
    }

    /**
     * 清除 Activity
     */
    fun clearActivity() {
        this.activity = null
    }

    fun setContext(context: Context) {
        this.context = context;
    }

    fun handleMethodCall(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // Any name not listed here gets notImplemented, which Dart sees as a
        // MissingPluginException.
        when (call.method) {
            "init" -> onInit(call, result)
            "isSupport" -> onIsSupport(call, result)
            "changeNetEventEnable" -> onChangeNetEventEnable(
                call,
                result
            )

            "purchaseOneShotVipPackage" -> onPurchaseOneShotVipPackage(
                call,
                result
            )
            "subscribeVip" -> onSubscribeVip(call, result)
            "recharge" -> onRecharge(call, result)


            else -> result.notImplemented()
        }
    }


    private fun onChangeNetEventEnable(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        val args = call.arguments<Map<*, *>>();
        // A missing map, a missing key or a non-Boolean value all fall back to true, so logging
        // stays on unless Dart sends false explicitly.
        val enable = args?.get("enable") as? Boolean ?: true
        GooglePayManager.instance.setLoggingEnabled(enable);
        result.success(true)
    }

    private fun onInit(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // The success map is sent as soon as initialize returns, with no further check.
        GooglePayManager.instance.initialize(this.context)
        result.success(ResponseMaps.createSuccessResult())
    }

    private fun onIsSupport(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // There is no reply here; IsSupportCallback answers later with the Boolean it receives
        // from the listener.
        GooglePayManager.instance.checkAvailability(IsSupportCallback(result))
    }

    private fun onPurchaseOneShotVipPackage(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // The property is copied to a local because Kotlin cannot smart-cast a mutable property,
        // and the copy keeps the checked value even if clearActivity runs in between.
        val act = this.activity
        if (act == null) {
            // 页面已经销毁，无法调起支付
            result.success(
                ResponseMaps.createErrorResult(
                    -1,
                    "页面已经销毁，无法唤起谷歌收银台"
                )
            )
            return
        }
        // Absent or wrongly typed arguments become "" or 0 instead of failing the call; only extra
        // stays null.
        val args = call.arguments<Map<*, *>>()
        val gm = GooglePayManager.instance
        val purchaseParam = PaymentRequest()
        purchaseParam.detail = args?.get("googleSkuId") as? String ?: ""
        // Any Number is accepted because Dart ints may arrive as Integer or Long; for example,
        // Integer 600 becomes 600L, and a Double 9.99 is truncated to 9 by toLong.
        purchaseParam.money = (args?.get("money") as? Number)?.toLong() ?: 0
        purchaseParam.buzId = args?.get("buzId") as? String ?: ""
        purchaseParam.chargeId = args?.get("chargeId") as? String ?: ""
        purchaseParam.confId = args?.get("confId") as? String ?: ""
        purchaseParam.currencyType = args?.get("currencyType") as? String ?: ""
        purchaseParam.extra = args?.get("extra") as? String

        // The callback keeps this call's Result and replies once the manager reports success or
        // failure.
        gm.purchaseOneShotVipPackage(
            purchaseParam,
            act,
            OneShotVipCallback(result)
        )
    }

    private fun onRecharge(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        val act = this.activity
        if (act == null) {
            // 页面已经销毁，无法调起支付
            result.success(
                ResponseMaps.createErrorResult(
                    -1,
                    "页面已经销毁，无法唤起谷歌收银台"
                )
            )
            return
        }

        val args = call.arguments<Map<*, *>>()
        val gm = GooglePayManager.instance
        val purchaseParam = SkuExtended()
        purchaseParam.detail = args?.get("googleSkuId") as? String ?: ""
        purchaseParam.money = (args?.get("money") as? Number)?.toLong() ?: 0
        // Only recharge reads coinKind, and it stores the value in extra2 of SkuExtended.
        purchaseParam.extra2 = args?.get("coinKind") as? String ?: ""
        purchaseParam.buzId = args?.get("buzId") as? String ?: ""
        purchaseParam.chargeId = args?.get("chargeId") as? String ?: ""
        purchaseParam.confId = args?.get("confId") as? String ?: ""
        purchaseParam.currencyType = args?.get("currencyType") as? String ?: ""
        purchaseParam.extra = args?.get("extra") as? String

        gm.recharge(
            purchaseParam,
            act,
            RechargeCallback(result)
        )

    }

    private fun onSubscribeVip(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        val act = this.activity
        if (act == null) {
            // 页面已经销毁，无法调起支付
            result.success(
                ResponseMaps.createErrorResult(
                    -1,
                    "页面已经销毁，无法唤起谷歌收银台"
                )
            )
            return
        }

        val args = call.arguments<Map<*, *>>()
        val gm = GooglePayManager.instance
        val purchaseParam = SkuSimple()
        purchaseParam.detail = args?.get("googleSkuId") as? String ?: ""
        purchaseParam.money = (args?.get("money") as? Number)?.toLong() ?: 0
        purchaseParam.buzId = args?.get("buzId") as? String ?: ""
        purchaseParam.chargeId = args?.get("chargeId") as? String ?: ""
        purchaseParam.confId = args?.get("confId") as? String ?: ""
        purchaseParam.currencyType = args?.get("currencyType") as? String ?: ""
        purchaseParam.extra = args?.get("extra") as? String

        // Arguments are parsed the same way as in the other purchases, but into SkuSimple, and the
        // request goes to subscribe.
        gm.subscribe(
            purchaseParam,
            act,
            SubscribeVipCallback(result)
        )
    }


    // region 各种回调handler

    class IsSupportCallback(
        private val result: MethodChannel.Result
    ) : BooleanListener {
        /**
         * Forwards the raw Boolean, not a result map, unlike the purchase callbacks.
         */
        override fun onResult(value: Boolean) {
            result.success(value)
        }
    }

    /**
     * Holds one call's Result. Flutter accepts only one reply per Result, so only the first of
     * onSuccess or onFailure can be delivered.
     */
    class OneShotVipCallback(
        private val result: MethodChannel.Result
    ) : PurchaseResultListener {
        /**
         * A null balanceResult is passed straight to ResponseMaps.toResultMap.
         */
        override fun onSuccess(balanceResult: BalanceResult?) {
            result.success(ResponseMaps.toResultMap(balanceResult))
        }

        /**
         * Failures are also sent with success, so Dart reads code and msg from the returned map.
         */
        override fun onFailure(code: Int, msg: String) {
            result.success(ResponseMaps.createErrorResult(code, msg))
        }
    }

    class SubscribeVipCallback(
        private val result: MethodChannel.Result
    ) : PurchaseResultListener {

        /**
         * The parameter named result shadows the field, so the channel reply has to go through
         * this.result.
         */
        override fun onSuccess(result: BalanceResult?) {
            this.result.success(ResponseMaps.toResultMap(result))
        }

        override fun onFailure(
            code: Int,
            msg: String
        ) {
            this.result.success(ResponseMaps.createErrorResult(code, msg))
        }
    }

    /**
     * Gives the same replies as SubscribeVipCallback, but is attached to the recharge flow.
     */
    class RechargeCallback(
        private val result: MethodChannel.Result
    ) : PurchaseResultListener {

        override fun onSuccess(result: BalanceResult?) {
            this.result.success(ResponseMaps.toResultMap(result))
        }

        override fun onFailure(
            code: Int,
            msg: String
        ) {
            this.result.success(ResponseMaps.createErrorResult(code, msg))
        }
    }


    //endregion
}
