/*
 * Exposes purchase calls to Flutter over a method channel and keeps one purchase handler supplied
 * with the application context and the current Activity. Every method call goes straight to that
 * handler. The ActivityAware callbacks call setActivity on each attach and reattach. They call
 * clearActivity on each detach, including the temporary detach during a configuration change.
 */
package app.finance.google

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

/**
 * Google 支付插件
 * 
 * MethodChannel: nvwa_finance_ext_google
 */
class GoogleFinancePlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    private lateinit var channel: MethodChannel
    /**
     * One instance serves the whole plugin lifetime, across every activity attach and detach.
     */
    private val purchaseHandler = FlutterPurchasePlugin()

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "nvwa_finance_ext_google")
        channel.setMethodCallHandler(this)
        purchaseHandler.setContext(flutterPluginBinding.applicationContext)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Activity callbacks are separate from this, so the activity is cleared only by the
        // ActivityAware detach methods.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        purchaseHandler.handleMethodCall(call, result)
    }

    // ActivityAware 接口实现
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        purchaseHandler.setActivity(binding.activity)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        purchaseHandler.clearActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        purchaseHandler.setActivity(binding.activity)
    }

    override fun onDetachedFromActivity() {
        purchaseHandler.clearActivity()
    }
}
