/*
 * Bridges Flutter calls on the SqImPlugin method channel to the chat SDK, the contact list and the
 * chat view state, and installs the stream handler that exposes an event sink for sending events
 * to Dart. onAttachedToEngine creates both channels, so it must run first. The activity callbacks
 * then keep the current Activity, which initSdk needs before it can start ChatApi. onMethodCall
 * sends each method name to a handler that reads its arguments by key, logs or skips when a
 * required one is missing, and forwards the rest to ChatApi, ContactList, ChatMessageController or
 * ChatViewState.
 */
package app.im

import android.app.Activity
import android.os.Build
import app.chat.api.ChatApi
import app.chat.api.ChatConfig
import app.chat.peer.ContactList
import app.chat.peer.PeerHolder
import app.chat.session.ChatMessageController
import app.chat.session.ChatViewState
import app.atom.model.AtomSdk
import app.log.Logger
import com.alibaba.fastjson.JSON
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import rx.android.schedulers.AndroidSchedulers

class ImPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * Created in onAttachedToEngine; any call before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var channel : MethodChannel
    /**
     * Holds the attached Activity, and is null whenever none is attached, including during a
     * configuration change; initSdk does nothing while it is null.
     */
    private var activity: Activity? = null
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "SqImPlugin")
        channel.setMethodCallHandler(this)
        // Only a local reference is kept; ImStreamHandler stores the sink in EventSinkHolder once
        // Dart starts listening.
        val eventChannel = EventChannel(
                flutterPluginBinding.binaryMessenger,
                "sq_im_plugin_event_channel"
        )
        eventChannel.setStreamHandler(ImStreamHandler())
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onMethodCall(call: MethodCall, result: Result) {

        // Apart from getPlatformVersion and the fallback, no branch calls result, so these calls
        // act only by side effect. imSDKClear, imContactListInit and imContactListClear ignore
        // their arguments, and the last two only reset PeerHolder.peerId to 0.
        when (call.method) {
            "imSDKInit" -> initSdk(call, result)
            "imSDKClear" -> logout()
            "imChatViewLoadNewMsgList" -> loadNewMessages(call, result)
            "imContactListDeleteContact" -> deleteContact(call, result)
            "imContactListUploadUserInfo" -> uploadUserInfo(call, result)
            "imContactListFetchNext" -> fetchContacts(call, result)
            "imChatViewInit" -> initChatView(call, result)
            "imChatViewLoadHistoryMsgList" -> loadHistoryMessages(call, result)
            "imChatViewClear" -> clearChatView(call, result)
            "imChatViewUpdateMsg" -> updateMessage(call, result)
            "imContactListInit" -> PeerHolder.peerId = 0
            "imChatViewLoadFirstScreenMsgList" -> loadFirstScreenMessages(call, result)
            "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
            "imContactListClear" -> PeerHolder.peerId = 0
            "imChatViewSendNewMsg" -> sendMessage(call, result)
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // The shared sink is cleared along with the engine, so no old sink outlives this plugin
        // instance.
        EventSinkHolder.sink = null
    }

    /**
     * A configuration change is handled as a full detach, and
     * onReattachedToActivityForConfigChanges stores the new Activity, so activity is null in
     * between.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding = binding)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    // 初始化SDK
    private fun initSdk(call: MethodCall, result: Result) {
        // Copied to a local because activity is a mutable property, which Kotlin cannot smart-cast
        // after a null check.
        val initActivity = activity
        if (initActivity != null) {
            val uid = AtomSdk.getAppEnv().atomModel.uid
            // Only a positive uid starts the SDK; otherwise the call ends silently, as it does
            // with no Activity. For uid 42 the peer id becomes lookNow_chat42.
            if (uid.toInt() > 0) {
                Logger.info(TAG, "sdk init")
                val iPeerId: String = CHAT_PREFIX + uid.toInt()
                ChatApi.start(initActivity.applicationContext, iPeerId, createConfig())
                ChatApi.setDebug(false)
            }
        }
    }

    // 联系人列表初始化拉取
    private fun fetchContacts(call: MethodCall, result: Result) {
        Logger.info(TAG, "getContacts_start")
        PeerHolder.peerId = 0
        // Resets the current peer first, then observes the fetch on the main thread; successful
        // emissions are ignored, and errors go to onError.
        ContactList.fetch(ContactList.Request()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ }, { throwable -> onError(throwable) })
    }

    // 登出IM SDK
    private fun logout() {
        Logger.info(TAG, "sdk logout")
        ChatApi.close()
    }

    private fun sendMessage(call: MethodCall, result: Result) {
        // Flutter's standard codec delivers small Dart ints as Integer and larger ones as Long, so
        // a value beyond 32 bits makes these Int casts throw ClassCastException out of
        // onMethodCall.
        val type = call.argument<Any>("type") as Int?
        val peerId = call.argument<Any>("peer_id") as Int?
        val confirm = call.argument<Any>("confirm") as Int?
        val content = call.argument<Any>("content") as Map<String?, Any>?


        if (type == null || peerId == null || confirm == null || content == null) {
            // If any of the four arguments is missing, nothing is sent and no error goes back to
            // Dart.
            Logger.error(TAG, "send message param error")
        } else {
            ChatMessageController.sendMessage(content, type, peerId, confirm)
        }
    }

    private fun loadNewMessages(call: MethodCall, result: Result) {
        // peer_id is read into versionId and passed unchanged to refreshNewMessages; a missing
        // value is logged as null and then ignored.
        val versionId = call.argument<Any>("peer_id") as Int?
        Logger.info(TAG, "chatViewNewMessage:versionId:$versionId")
        if (versionId == null) {
            return
        }

        ChatMessageController.refreshNewMessages(versionId)
    }

    private fun loadFirstScreenMessages(call: MethodCall, result: Result) {
        val peerId = call.argument<Any>("peer_id") as Int?
        Logger.info(TAG, "chatViewFirstScreenMessage:peerId$peerId")
        if (peerId == null) {
            return
        }
        // 刷新最新的消息列表到这个peerId
        ChatMessageController.loadFirstScreen(peerId)
    }

    private fun loadHistoryMessages(call: MethodCall, result: Result) {
        val peerId = call.argument<Any>("peer_id") as Int?
        Logger.info(TAG, "chatViewHistoryMessage:peerId:$peerId")
        if (peerId == null) {
            return
        }
        ChatMessageController.loadHistoryMessages(peerId)
    }

    private fun initChatView(call: MethodCall, result: Result) {
        val peerId = call.argument<Any>("peer_id") as Int?
        val peerInfo = call.argument<Any>("user_info")
        // user_info may be any codec value; fastjson turns it into a JSON string before
        // ChatViewState.init receives it, with the peer id widened to Long.
        if (peerId != null && peerInfo != null) {
            ChatViewState.init(peerId.toLong(), JSON.toJSONString(peerInfo))
        }
    }

    private fun clearChatView(call: MethodCall, result: Result) {
        ChatViewState.reset()
    }

    private fun uploadUserInfo(call: MethodCall, result: Result) {
        // Unlike in initChatView, user_info must already be a String here, and peer_id is read as
        // a Number, so both Integer and Long are accepted.
        val callPeerId = call.argument<Any>("peer_id") as Number?
        val peerInfo = call.argument<Any>("user_info") as String?
        if (callPeerId != null && peerInfo != null) {
            ChatApi.saveDraft(callPeerId.toLong(), peerInfo)
        }
    }

    private fun deleteContact(call: MethodCall, result: Result) {
        val uid = call.argument<Any>("peer_id") as Int?
        if (uid == null) {
            Logger.info(TAG, "deleteContact uid null")
        } else {
            Logger.info(TAG, "deleteContact uid：$uid")
            ContactList.delete(uid)
        }
    }

    private fun updateMessage(call: MethodCall, result: Result) {
        // Only peer_id is required; msg_id and seq_id default to 0, so {peer_id: 7, content:
        // {...}} becomes updateMessageContent(7, 0, 0, the JSON of content).
        val uid = call.argument<Any>("peer_id") as Number?
        var msgId = call.argument<Any>("msg_id") as Number?
        var seqId = call.argument<Any>("seq_id") as Number?
        val content = call.argument<Any>("content") as MutableMap<String?, Any?>?
        if (uid == null) {
            Logger.info(TAG, "updateMsg uid null")
        } else {
            if (msgId == null) {
                msgId = 0
            }
            if (seqId == null) {
                seqId = 0
            }
            Logger.info(TAG, "updateMsg uid：$uid msgId:$msgId seqId:$seqId")
            ChatMessageController.updateMessageContent(uid.toLong(), msgId.toLong(), seqId.toLong(), JSON.toJSONString(content))
        }
    }

    companion object {
        private const val TAG = "IM_SDK"
        /**
         * Prepended to the numeric uid in initSdk to form the chat peer id.
         */
        private const val CHAT_PREFIX = "lookNow_chat"
    }

    private fun createConfig(): ChatConfig {
        val config = ChatConfig()
        config.firstFlag = false
        config.secondFlag = false
        return config
    }

    /**
     * RxJava 1 throws OnErrorNotImplementedException when a subscription has no error callback;
     * this empty one keeps fetch failures from surfacing.
     */
    private fun onError(throwable: Throwable) {
        // errors while fetching contacts are ignored
    }
}
