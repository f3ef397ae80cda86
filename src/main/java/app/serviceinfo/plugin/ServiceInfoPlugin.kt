/*
 * Exposes the "nvwa_serviceinfo" channel, through which Dart initializes and queries the
 * ConfigStore singleton and switches its refresh on or off. One ControllableRefreshStrategy lives
 * for the plugin's lifetime and is passed to ConfigStore on init, so startRefresh and stopRefresh
 * toggle that same object. The application context captured in onAttachedToEngine must exist
 * before "init" runs, since initConfig reads it.
 */
package app.serviceinfo.plugin

import android.content.Context
import android.os.Build
import p.a.serviceinfo.ConfigStore
import p.a.serviceinfo.refresh.RefreshStrategy
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** ServiceInfoPlugin */
class ServiceInfoPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel

    private lateinit var context: Context

    /**
     * Created once per plugin instance, so toggling before init still sets the state of the object
     * that init hands over.
     */
    private val refreshSettings: RefreshStrategy.ControllableRefreshStrategy = RefreshStrategy.ControllableRefreshStrategy()

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "nvwa_serviceinfo")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "init" -> {
                initConfig(call, result)
            }
            "getPlatformVersion" -> {
                getPlatformVersion(result)
            }
            "getUrl" -> {
                handleGetUrl(call, result)
            }
            "getBaseUrl" -> {
                getBaseUrl(result)
            }
            "stopRefresh" -> {
                stopRefresh(result)
            }
            "startRefresh" -> {
                startRefresh(result)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    private fun handleGetUrl(call: MethodCall, result: MethodChannel.Result) {
        // A missing "key" argument becomes an empty string before the lookup.
        val key = call.argument<String>("key") ?: ""
        val url = ConfigStore.getInstance().getUrl(key)
        result.success(url)
    }

    private fun getBaseUrl(result: MethodChannel.Result) {
        result.success(ConfigStore.getInstance().baseUrl)
    }

    private fun initConfig(call: MethodCall, result: MethodChannel.Result) {
        // A missing "baseUrl" argument is likewise passed on as an empty string.
        val baseUrl = call.argument<String>("baseUrl") ?: ""
        ConfigStore.getInstance().initConfig(context, baseUrl, refreshSettings)
        // An empty string serves as the acknowledgement here and in both refresh toggles.
        result.success("")
    }

    private fun getPlatformVersion(result: MethodChannel.Result) {
        // Prefixes the OS release string with "Android ".
        result.success("Android ${Build.VERSION.RELEASE}")
    }

    private fun stopRefresh(result: MethodChannel.Result) {
        refreshSettings.setEnabled(false)
        result.success("")
    }

    private fun startRefresh(result: MethodChannel.Result) {
        refreshSettings.setEnabled(true)
        result.success("")
    }

}
