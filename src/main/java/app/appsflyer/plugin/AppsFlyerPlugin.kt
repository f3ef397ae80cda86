/*
 * Registers the "nvwa_appsflyer" channel, forwards every call to one AppsFlyerHandler and mirrors
 * Flutter's engine and activity lifecycle into it. Attaching to the engine gives the handler its
 * context and channel. Activity attach and reattach give it the current activity and register a
 * listener that copies each new intent onto that activity.
 */
package app.appsflyer.plugin

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

/** AppsflyerPlugin */
class AppsFlyerPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel

    private var activity: Activity? = null
    private val pluginHandler = AppsFlyerHandler()

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        pluginHandler.setActivity(binding.activity)
        binding.addOnNewIntentListener(newIntentListener)
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "nvwa_appsflyer")
        channel.setMethodCallHandler(this)
        pluginHandler.attach(flutterPluginBinding.applicationContext, channel)
    }

    override fun onDetachedFromActivity() {
        activity = null
        pluginHandler.detachActivity()
    }

    /**
     * Nothing is released here, so the handler keeps its weak activity reference until
     * reattachment replaces it.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Drops the handler's channel so SDK callbacks that arrive after detachment are discarded.
        pluginHandler.detachChannel()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        pluginHandler.handleMethodCall(call, result)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        pluginHandler.setActivity(binding.activity)
        binding.addOnNewIntentListener(newIntentListener)
    }

    private val newIntentListener: PluginRegistry.NewIntentListener =
        PluginRegistry.NewIntentListener { intent ->
            activity!!.intent = intent
            false
        }
}
