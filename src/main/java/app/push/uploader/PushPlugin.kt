/*
 * Answers the single channel method connect by calling PushUploader.connect and replying with the
 * string success. Any other method name gets notImplemented.
 */
package app.push.uploader

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import push.uploader.PushUploader

/**
 * 推送上传器插件
 */
class PushPlugin : FlutterPlugin, MethodCallHandler {

    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "inke_push_with_uploader")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "connect") {
            connectUploader()
            // The reply is sent as soon as connect returns, without checking any result from it.
            // An exception thrown by connect skips the reply.
            result.success("success")
        } else {
            result.notImplemented()
        }
    }

    /**
     * 连接推送上传器
     */
    private fun connectUploader() {
        PushUploader.connect()
    }
}
