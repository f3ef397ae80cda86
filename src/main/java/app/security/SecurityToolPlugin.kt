/*
 * Exposes EncryptionUtils on the flutter_security_tool channel, passing the call's single argument
 * as a nullable string and answering with the returned value.
 */
package app.security

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class SecurityToolPlugin: FlutterPlugin, MethodCallHandler {
  private lateinit var channel : MethodChannel
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_security_tool")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    // securityIDCard reuses maskPhone, so ID strings follow its length rules. An exception inside
    // a helper, such as the NullPointerException from a failed decrypt, is thrown out of
    // onMethodCall rather than returned through result.
    when (call.method) {
        "stringEncrypt" -> result.success(EncryptionUtils.encrypt(call.arguments()))
        "stringDecrypt" -> result.success(EncryptionUtils.decrypt(call.arguments()))
        "securityPhone" -> result.success(EncryptionUtils.maskPhone(call.arguments()))
        "securityName" -> result.success(EncryptionUtils.maskName(call.arguments()))
        "securityIDCard" -> result.success(EncryptionUtils.maskPhone(call.arguments()))
        else->result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }
}
