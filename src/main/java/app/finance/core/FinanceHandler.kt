/*
 * Turns channel calls into requests on the FinancialCenter singleton and sends each outcome back
 * through that call's Result. handleMethodCall picks a method by name. Argument maps are read
 * leniently: a missing or wrongly typed value becomes an empty string, null or zero instead of
 * being rejected. Each asynchronous request gets its own small callback object that holds the
 * Result, and both success and failure are answered with result.success. A failure therefore
 * reaches Dart as an error map, not as a platform error. setContext must run before init, since
 * initialize reads the lateinit context.
 */
package app.finance.core

import android.content.Context
import app.order.repo.callback.ListCallback
import app.order.repo.callback.MapCallback
import app.order.repo.callback.ResultCallback
import app.pay.model.CoinExchange
import app.pay.model.coin.CoinListResponse
import app.pay.model.coin.CoinRecordPage
import app.pay.model.request.CoinRecordRequest
import app.response.ResponseMaps
import finance.FinancialCenter
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FinanceHandler {

    /**
     * Reading this before setContext throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    fun setContext(context: Context) {
        this.context = context
    }

    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "init" -> initialize(call, result)
            "exchangeCurrency" -> exchangeCurrency(call, result)
            "fetchAccountInfo" -> fetchAccountInfo(call, result)
            "fetchCurrencyHistoryRecord" -> fetchCurrencyHistory(call, result)
            else -> result.notImplemented()
        }
    }

    /**
     * 初始化 FinancialCenter
     * Args: {}
     */
    private fun initialize(call: MethodCall, result: MethodChannel.Result) {
        FinancialCenter.instance.initialize(context)
        // Success is sent right after initialize returns, without any result from FinancialCenter.
        result.success(ResponseMaps.createSuccessResult())
    }

    /**
     * 货币兑换
     * Args: { from_kind, to_kind, num, extra? }
     */
    private fun exchangeCurrency(call: MethodCall, result: MethodChannel.Result) {
        // This is null when Dart sends no arguments, and each lookup below then falls back to its
        // default.
        val args = call.arguments<Map<String, Any>?>()
        FinancialCenter.instance.requestAccounts(
            CoinExchange(
                args?.get("from_kind") as? String ?: "",
                args?.get("to_kind") as? String ?: "",
                (args?.get("num") as? Number)?.toLong() ?: 0L,
                args?.get("extra") as? String
            ),
            ExchangeCallback(result)
        )
    }

    /**
     * 获取账户资产信息
     * Args: {}
     */
    private fun fetchAccountInfo(call: MethodCall, result: MethodChannel.Result) {
        FinancialCenter.instance.requestBalance(AccountInfoCallback(result))
    }

    /**
     * 查询货币兑换历史记录
     * Args: { coin_kind, page_token?, page_size }
     */
    private fun fetchCurrencyHistory(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments<Map<String, Any>?>()
        FinancialCenter.instance.requestTransactions(
            CoinRecordRequest(
                args?.get("coin_kind") as? String ?: "",
                args?.get("page_token") as? String,
                (args?.get("page_size") as? Number)?.toInt() ?: 0
            ),
            HistoryCallback(result)
        )
    }

    class ExchangeCallback(private val result: MethodChannel.Result) : MapCallback {
        override fun onSuccess(data: Map<String, Any?>) {
            result.success(ResponseMaps.wrapInData(data))
        }

        /**
         * The failure code and message are packed into an ordinary reply, not result.error.
         */
        override fun onFailure(code: Int, message: String) {
            result.success(ResponseMaps.createErrorResult(code, message))
        }
    }

    class AccountInfoCallback(private val result: MethodChannel.Result) : ResultCallback {
        override fun onSuccess(data: CoinListResponse) {
            result.success(ResponseMaps.toResultMap(data))
        }

        override fun onFailure(code: Int, message: String) {
            result.success(ResponseMaps.createErrorResult(code, message))
        }
    }

    class HistoryCallback(private val result: MethodChannel.Result) : ListCallback {
        override fun onSuccess(data: CoinRecordPage) {
            result.success(ResponseMaps.toResultMap(data))
        }

        override fun onFailure(code: Int, message: String) {
            result.success(ResponseMaps.createErrorResult(code, message))
        }
    }
}
