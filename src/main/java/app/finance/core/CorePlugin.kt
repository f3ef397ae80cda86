/*
 * Registers a method channel when the engine attaches and forwards every call on it to one
 * FinanceHandler, which also receives the application context. The handler exists from
 * construction, but the channel only after onAttachedToEngine.
 */
package app.finance.core

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

/**
 * 支付核心插件
 * 
 * MethodChannel: nvwa_finance_core
 * 
 * 支持的方法:
 * - init: 初始化 FinancialCenter
 * - exchangeCurrency: 货币兑换
 * - fetchAccountInfo: 获取账户资产信息
 * - fetchCurrencyHistoryRecord: 查询货币兑换历史记录
 */
class CorePlugin : FlutterPlugin, MethodCallHandler {

    private lateinit var channel: MethodChannel
    /**
     * Created with the plugin, so it exists before onAttachedToEngine hands it the context.
     */
    private val handler = FinanceHandler()

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "nvwa_finance_core")
        channel.setMethodCallHandler(this)
        handler.setContext(flutterPluginBinding.applicationContext)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only unregisters this handler; a later attach builds a new channel and passes the
        // context again.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        handler.handleMethodCall(call, result)
    }
}
