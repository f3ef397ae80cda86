/*
 * Connects a Flutter app to CommFacade. Calls on the "luban_comm" method channel are mapped to
 * facade operations, and three event channels carry connection messages, passthrough push messages
 * and notification messages back to Dart. Facade callbacks are posted through mainHandler before
 * they touch a Result or an EventSink. pendingResults records each answered Result so that no
 * Result is answered twice. onAttachedToEngine must run before any other member, because it sets
 * the channel, the context and the listeners that onDetachedFromEngine later removes.
 * ForegroundMonitor gates notification events, and its pending events are flushed when Dart starts
 * listening.
 */
package app.comm.plugin

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.core.app.NotificationManagerCompat
import app.log.Logger
import comm.facade.CommFacade
import app.protocol.constants.ConnSettings
import sdk.core.comm.conn.base.topic.TopicSubscriber as MessageListener
import app.conn.send.SendRequest
import app.push.PushCallback
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * One instance serves one Flutter engine, and the companion helpers reach its private state
 * through the plugin argument they receive.
 */
class CommPlugin : FlutterPlugin, MethodCallHandler {

    /**
     * Assigned only in onAttachedToEngine, so calling onDetachedFromEngine before attach throws
     * UninitializedPropertyAccessException here.
     */
    private lateinit var channel: MethodChannel
    private var connectionChannel: EventChannel? = null
    /**
     * Each sink is set by its stream's onListen and cleared by onCancel or by detach, and while it
     * is null, events for that stream are dropped rather than queued.
     */
    private var connectionSink: EventSink? = null
    private var notificationSink: EventSink? = null
    private var passthroughSink: EventSink? = null
    /**
     * Holds the application context weakly; it is null before attach and after detach, so
     * handleInit and configNotificationChannels must cope with a missing context.
     */
    private var contextRef: WeakReference<Context?>? = null
    /**
     * Kept so onDetachedFromEngine can unregister the push callback from CommFacade.
     */
    private var notificationListener: app.push.PushCallback? = null
    /**
     * Kept so onDetachedFromEngine can remove the connection subscription from CommFacade.
     */
    private var connectionListener: MessageListener? = null
    /**
     * Records Results that have already been answered. The weak references let Flutter's Result
     * objects be collected, and the copy-on-write list lets isResultTracked iterate while
     * trackResult appends.
     */
    private val pendingResults = CopyOnWriteArrayList<WeakReference<Result?>?>()
    /**
     * Flutter expects Result and EventSink calls on the platform thread, so facade callbacks are
     * marshalled onto the main looper through this handler.
     */
    private var mainHandler: Handler = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        contextRef = WeakReference(binding.getApplicationContext())

        // The channel name must match the name used on the Dart side, or calls never reach
        // onMethodCall.
        channel = MethodChannel(binding.getBinaryMessenger(), "luban_comm")
        channel.setMethodCallHandler(this)

        // Both register calls also add listeners to CommFacade, so facade events start flowing as
        // soon as the engine attaches, even before Dart listens.
        registerConnectionChannel(binding)
        registerNotificationChannels(binding)
    }

    /**
     * Disables the monitor and clears the sinks first, so that runnables already posted to
     * mainHandler find null sinks and drop their events.
     */
    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        ForegroundMonitor.getInstance().setEnabled(false)
        channel.setMethodCallHandler(null)
        connectionSink = null
        notificationSink = null
        passthroughSink = null
        contextRef = null
        // Listeners are removed only when set, so a detach that follows a failed attach does not
        // pass null to the facade.
        if (connectionListener != null) {
            CommFacade.getInstance().removeSubscription(connectionListener)
        }
        if (notificationListener != null) {
            CommFacade.getInstance().removeListener(notificationListener)
        }
        connectionListener = null
        notificationListener = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // A null method name becomes "" and falls through to notImplemented.
        when (call.method ?: "") {
            "init" -> handleInit(result)
            "start" -> handleStart(call, result)
            "stop" -> handleStop(call, result)
            "clearCache" -> handleClearCache(call, result)
            "subscribe" -> handleSubscribe(call, result)
            "unsubscribe" -> handleUnsubscribe(call, result)
            "sendMessage" -> handleSendMessage(call, result)
            "refreshConfigUrl" -> handleRefreshConfigUrl(call, result)
            "isAvailable" -> handleIsAvailable(call, result)
            "refreshAtomInfo" -> handleRefreshAtomInfo(call, result)
            "configNotificationChannels" -> configNotificationChannels(call, result)
            "syncHistory" -> handleSyncHistory(call, result)
            "config" -> handleConfig(call, result)
            else -> result.notImplemented()
        }
    }

    /**
     * Marks a Result as answered. Callers check isResultTracked first and then reply and track on
     * the same thread, so the check and the add stay together.
     */
    private fun trackResult(result: Result?) {
        pendingResults.add(WeakReference<Result?>(result))
    }

    private fun registerNotificationChannels(binding: FlutterPluginBinding) {
        // Raw push payloads reach Dart on this stream as JSON strings.
        val passthroughChannel =
            EventChannel(binding.getBinaryMessenger(), "inke_push_channel_passthrough")
        passthroughChannel.setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink) {
                passthroughSink = events
            }

            override fun onCancel(arguments: Any?) {
                passthroughSink = null
            }
        })

        // Intercepted push messages reach Dart on this stream, but only while the
        // ForegroundMonitor is enabled.
        val notificationChannel =
            EventChannel(binding.getBinaryMessenger(), "inke_push_channel_notification")
        notificationChannel.setStreamHandler(object : StreamHandler {
            // Enables the monitor before the pending events are read, then sends each event in
            // list order as a JSON string, so Dart receives the held events before any live ones.
            override fun onListen(arguments: Any?, events: EventSink) {
                val monitor = app.comm.plugin.ForegroundMonitor.getInstance()
                monitor.setEnabled(true)

                notificationSink = events
                // 发送缓存的事件
                val drained: MutableList<JSONObject> = monitor.getPendingEvents()
                for (evt in drained) {
                    events.success(evt.toString())
                }
                // 清空缓存
                drained.clear()
            }

            // Disabling the monitor here makes emitNotificationMessage drop messages until Dart
            // listens again.
            override fun onCancel(arguments: Any?) {
                notificationSink = null
                val monitor = app.comm.plugin.ForegroundMonitor.getInstance()
                monitor.setEnabled(false)
            }
        })
        // 注册推送回调
        val listener: app.push.PushCallback = object : app.push.PushCallback {
            override fun onMessage(context: Context, channel: Int, msg: JSONObject) {
                mainHandler.post {
                    emitPassthroughMessage(
                        msg
                    )
                }
            }

            override fun onIntercept(
                context: Context,
                channel: Int,
                msg: JSONObject
            ): Boolean {
                // The message is posted and false is returned at once; the return value does not
                // depend on whether Dart receives it.
                mainHandler.post {
                    emitNotificationMessage(
                        msg
                    )
                }
                return false
            }

            // 链接通知在此不做处理
            override fun onNotify(context: Context, channel: Int, link: String) {
            }

            // Reads the sink into a local once, so the check and the send use the same sink even
            // if onCancel runs in between.
            private fun emitPassthroughMessage(msg: JSONObject) {
                val sink = passthroughSink
                if (sink == null) {
                    return
                }
                sink.success(msg.toString())
            }

            // Two gates apply: the monitor must be enabled and a Dart listener must be present.
            // Otherwise the message is discarded.
            private fun emitNotificationMessage(msg: JSONObject) {
                if (!app.comm.plugin.ForegroundMonitor.getInstance().isEnabled()) {
                    return
                }
                if (notificationSink == null) {
                    return
                }
                notificationSink!!.success(msg.toString())
            }
        }
        notificationListener = listener
        // Registered at attach time, so push messages that arrive before Dart listens are handled
        // and then dropped by the null-sink checks.
        CommFacade.getInstance().addListener(listener)
    }

    /**
     * Reads a "channels" list of maps from Dart and creates one notification group and channel per
     * entry. It replies success("") in every case, including when every entry is skipped or the
     * list is absent.
     */
    private fun configNotificationChannels(call: MethodCall, result: Result) {
        val channels = call.argument<List<*>?>("channels")
        if (channels != null) {
            for (channelMap in channels) {
                // Entries that are not maps are skipped silently.
                if (channelMap !is Map<*, *>) continue
                // A missing key becomes "". createNotificationChannel then logs it and skips the
                // entry. A value that is not a String throws ClassCastException from this cast.
                val groupId = (channelMap["groupId"] as String?) ?: ""
                val groupName = (channelMap["groupName"] as String?) ?: ""
                val channelId = (channelMap["channelId"] as String?) ?: ""
                val channelName = (channelMap["channelName"] as String?) ?: ""
                // Example: {"importance": 4} keeps 4; {"importance": 6} and an absent key both
                // become IMPORTANCE_DEFAULT.
                var importance = channelMap["importance"] as Int?
                if (importance == null) {
                    importance = NotificationManagerCompat.IMPORTANCE_DEFAULT
                }

                // A value of 6 is remapped to IMPORTANCE_DEFAULT. Every other integer is
                // passed to NotificationChannel as is.
                if (importance == 6) importance =
                    NotificationManagerCompat.IMPORTANCE_DEFAULT

                // If the context has already been collected or cleared by detach, the entry is
                // skipped instead of failing the call.
                val context = getContext() ?: continue

                createNotificationChannel(
                    context,
                    groupId,
                    groupName,
                    channelId,
                    channelName,
                    (importance)
                )
            }
        }
        result.success("")
    }

    private fun registerConnectionChannel(binding: FlutterPluginBinding) {
        // Messages from CommFacade's topic subscription are forwarded to Dart on this stream.
        connectionChannel =
            EventChannel(binding.getBinaryMessenger(), "inke_connection_receive_message_channel")
        connectionChannel!!.setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink) {
                connectionSink = events
            }

            override fun onCancel(arguments: Any?) {
                connectionSink = null
            }
        })
        // The sink check runs inside the posted runnable, so it reflects the sink state when the
        // main thread runs it, not when the facade delivered the message.
        connectionListener = MessageListener { msg ->
            mainHandler.post(Runnable {
                if (connectionSink == null) {
                    return@Runnable
                }
                connectionSink!!.success(msg.toString())
            })
        }
        CommFacade.getInstance().addSubscription(connectionListener)
    }

    /**
     * Initialises CommFacade only when the stored context is an Application. It replies false when
     * the context is null (after detach) or of another type.
     */
    private fun handleInit(result: Result) {
        val ctx = contextRef?.get()
        if (ctx is Application) {
            CommFacade.getInstance().init((ctx), NotificationSetup())
            result.success(true)
        } else {
            result.success(false)
        }
    }

    /**
     * Ignores its arguments and answers "" once; it does not call the facade.
     */
    private fun handleConfig(call: MethodCall?, result: Result) {
        if (!isResultTracked(result)) {
            trackResult(result)
            result.success("")
        }
    }

    /**
     * Starts the facade for a uid passed from Dart as a String and converted with toLong. For
     * example, "10086" becomes 10086L, and a non-numeric string throws NumberFormatException here.
     * Errors are sent as success values holding a buildResponse JSON object with errcode -1, not
     * through result.error.
     */
    private fun handleStart(call: MethodCall, result: Result) {
        if (call.arguments != null) {
            call.argument<String?>("uid")?.let {
                // The facade callback is relayed through relayStartResult, which posts the reply
                // to the main thread.
                CommFacade.getInstance().start(it.toLong()) { errCode, message, body ->
                    relayStartResult(this,
                        result,
                        errCode,
                        message,
                        body
                    )
                }
            } ?: let {
                // Missing uid and missing arguments both answer on a later main-loop turn through
                // mainHandler, not inline.
                mainHandler.post(Runnable { replyUidInvalid(this, result) })
            }
        } else {
            mainHandler.post(Runnable { replyParamMissing(this, result) })
        }
    }

    /**
     * Logs out of the facade. unbindPush stays false unless the "unbindpush" argument is present,
     * and if present it must be a Boolean or the cast fails.
     */
    private fun handleStop(call: MethodCall, result: Result?) {
        var unbindPush = false
        if (call.arguments != null && call.argument<Any?>("unbindpush") != null) {
            unbindPush = call.argument<Boolean>("unbindpush")!!
        }
        CommFacade.getInstance().logout(unbindPush) { errCode, message, body ->
            relayStopResult(this,
                result, errCode, message, body
            )
        }
    }

    /**
     * Stops the facade and replies true at once, without waiting for any callback.
     */
    private fun handleClearCache(call: MethodCall?, result: Result) {
        CommFacade.getInstance().stop()
        result.success(true)
    }

    /**
     * Subscribes to a topic id. Validation failures reply with errcode -1. An exception thrown
     * inside the try block is logged under the "LubanCommPlugin-subscribe" tag, and this method
     * sends no reply for it.
     */
    private fun handleSubscribe(call: MethodCall, result: Result) {
        try {
            if (call.arguments != null) {
                val subscribeId = call.argument<String?>("subscribeId")
                // TextUtils.isEmpty is true for both null and "", so either one reaches the
                // "subscribeId 不合法" reply.
                if (!TextUtils.isEmpty(subscribeId)) {
                    CommFacade.getInstance()
                        .subscribe(
                            subscribeId!!
                        ) { errCode, message, body ->
                            relaySubscribeResult(this,
                                result, errCode, message, body
                            )
                        }
                } else {
                    if (!isResultTracked(result)) {
                        trackResult(result)
                        result.success(buildResponse(-1, "subscribeId 不合法", null).toString())
                    }
                }
            } else {
                if (!isResultTracked(result)) {
                    trackResult(result)
                    result.success(buildResponse(-1, "参数不能为空", null).toString())
                }
            }
        } catch (e: Exception) {
            Logger.log("LubanCommPlugin-subscribe", android.util.Log.getStackTraceString(e))
        }
    }

    /**
     * Same validation and reply shape as handleSubscribe, without the exception guard, and it
     * calls the facade's unsubscribe.
     */
    private fun handleUnsubscribe(call: MethodCall, result: Result?) {
        if (call.arguments != null) {
            val subscribeId = call.argument<String?>("subscribeId")

            if (!TextUtils.isEmpty(subscribeId)) {
                CommFacade.getInstance()
                    .unsubscribe(
                        subscribeId!!
                    ) { errCode, message, body ->
                        relayUnsubscribeResult(this,
                            result, errCode, message, body
                        )
                    }
            } else {
                if (!isResultTracked(result)) {
                    trackResult(result)
                    result!!.success(buildResponse(-1, "subscribeId 不合法", null).toString())
                }
            }
        } else {
            if (!isResultTracked(result)) {
                trackResult(result)
                result!!.success(buildResponse(-1, "参数不能为空", null).toString())
            }
        }
    }

    /**
     * Asks the facade to sync history for a subscribeId and validates the argument the same way as
     * handleUnsubscribe.
     */
    private fun handleSyncHistory(call: MethodCall, result: Result?) {
        if (call.arguments != null) {
            val subscribeId = call.argument<String?>("subscribeId")
            if (!TextUtils.isEmpty(subscribeId)) {
                CommFacade.getInstance()
                    .syncHistory(
                        subscribeId!!
                    ) { errCode, message, body ->
                        relaySyncHistoryResult(this,
                            result, errCode, message, body
                        )
                    }
            } else {
                if (!isResultTracked(result)) {
                    trackResult(result)
                    result!!.success(buildResponse(-1, "subscribeId 不合法", null).toString())
                }
            }
        } else {
            if (!isResultTracked(result)) {
                trackResult(result)
                result!!.success(buildResponse(-1, "参数不能为空", null).toString())
            }
        }
    }

    /**
     * Wraps the Dart "messageMap" in a JSONObject and sends it as a COMMON request with retries 3,
     * timeout 5 and priority 1. The result arrives through dispatchMessageResult.
     */
    private fun handleSendMessage(call: MethodCall, result: Result) {
        if (call.arguments != null) {
            val map = call.argument<MutableMap<String?, Any?>?>("messageMap")
            val `object` = JSONObject(map)
            val builder =
                SendRequest.newBuilder(
                    ConnSettings.COMMON,
                    `object`
                )
            builder.setRetries(3)
            builder.setTimeout(5)
            builder.setPriority(1)
            builder.setChannel { errCode, message, body ->
                dispatchMessageResult(
                    this,
                    result,
                    errCode,
                    message,
                    body
                )
            }
            CommFacade.getInstance().sendMessage(builder.build())
        } else {
            // This is the only handler that reports missing arguments through result.error with
            // code "-1"; the others use success with a JSON body.
            result.error("-1", "参数为空", null)
        }
    }

    /**
     * Passes a non-empty configUrl to the facade and replies true. It replies false when the URL
     * is empty or absent, or when there are no arguments.
     */
    private fun handleRefreshConfigUrl(call: MethodCall, result: Result?) {
        if (call.arguments != null) {
            val configUrl = call.argument<String?>("configUrl")
            if (!TextUtils.isEmpty(configUrl)) {
                CommFacade.getInstance().refreshConfigUrl(configUrl!!)
                if (!isResultTracked(result)) {
                    result!!.success(true)
                    trackResult(result)
                }
            } else {
                if (!isResultTracked(result)) {
                    result!!.success(false)
                    trackResult(result)
                }
            }
        } else {
            if (!isResultTracked(result)) {
                result!!.success(false)
                trackResult(result)
            }
        }
    }

    /**
     * Replies with the facade's current connection state at the moment of the call.
     */
    private fun handleIsAvailable(call: MethodCall?, result: Result?) {
        if (!isResultTracked(result)) {
            result!!.success(CommFacade.getInstance().isConnected())
            trackResult(result)
        }
    }

    /**
     * Calls the facade's pause and then replies ""; it takes no arguments.
     */
    private fun handleRefreshAtomInfo(call: MethodCall?, result: Result) {
        CommFacade.getInstance().pause()
        if (!isResultTracked(result)) {
            trackResult(result)
            result.success("")
        }
    }

    /**
     * Builds the common reply body. org.json's put drops a key whose value is null, so
     * buildResponse(-1, "uid 不合法", null) yields {"errcode":-1,"message":"uid 不合法"} with no
     * responseMap key.
     */
    private fun buildResponse(code: Int?, message: String?, body: JSONObject?): JSONObject {
        val `object` = JSONObject()
        `object`.put("errcode", code)
        `object`.put("message", message)
        `object`.put("responseMap", body)
        return `object`
    }

    private fun createNotificationChannel(
        context: Context, groupId: String,
        groupName: String, channelId: String, channelName: String, importance: Int
    ) {
        // Notification channels exist only from API 26 (O), so on older devices every entry
        // becomes a no-op.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Each empty field is logged and stops creation, so a partly filled entry creates neither
        // the group nor the channel.
        if (groupId.isEmpty()) {
            Logger.log(
                "LubanCommPlugin",
                "参数内容错误, groupId参数内容为null"
            )
            return
        }
        if (groupName.isEmpty()) {
            Logger.log(
                "LubanCommPlugin",
                "参数内容错误, groupName参数内容为null"
            )
            return
        }
        if (channelId.isEmpty()) {
            Logger.log(
                "LubanCommPlugin",
                "参数内容错误, channelId参数内容为null"
            )
            return
        }
        if (channelName.isEmpty()) {
            Logger.log(
                "LubanCommPlugin",
                "参数内容错误, channelName参数内容为null"
            )
            return
        }
        val notificationManagerCompat =
            NotificationManagerCompat.from(context)
        // The group is created before the channel, so setGroup refers to a group that already
        // exists when the channel is registered.
        val group = NotificationChannelGroup(groupId, groupName)
        notificationManagerCompat.createNotificationChannelGroup(group)
        val notificationChannel = NotificationChannel(channelId, channelName, importance)
        notificationChannel.setGroup(groupId)
        notificationManagerCompat.createNotificationChannel(notificationChannel)
    }

    private fun getContext(): Context? {
        return contextRef?.get()
    }

    /**
     * Scans the whole list and compares by equals with each referent. It returns true if any entry
     * still refers to this Result.
     */
    private fun isResultTracked(result: Result?): Boolean {
        var tracked = false
        for (ref in pendingResults) {
            // The !! cannot fail here, because trackResult only ever adds non-null WeakReference
            // objects.
            if (result == ref!!.get()) {
                tracked = true
            }
        }
        return tracked
    }

    /**
     * The relay helpers hop to the main thread, and the reply helpers send at most one reply per
     * Result by checking and updating pendingResults.
     */
    companion object {
        /**
         * Code 0 counts as success and is answered with an empty message. Any other code keeps the
         * facade's own code and message. Either way, the reply is posted to the main thread.
         */
        private fun dispatchMessageResult(
            plugin: CommPlugin,
            result: Result,
            code: Int,
            message: String?,
            body: JSONObject?
        ) {
            if (code == 0) {
                plugin.mainHandler.post(Runnable { replySuccess(plugin, result, body) })
            } else {
                plugin.mainHandler.post(
                    Runnable {
                        replyResult(
                            plugin,
                            result,
                            code,
                            message,
                            body
                        )
                    })
            }
        }

        /**
         * Answers with the facade's code, message and body unless this Result has already been
         * answered.
         */
        private fun replyResult(
            plugin: CommPlugin,
            result: Result,
            code: Int?,
            message: String?,
            body: JSONObject?
        ) {
            if (!plugin.isResultTracked(result)) {
                plugin.trackResult(result)
                result.success(plugin.buildResponse(code, message, body).toString())
            }
        }


        /**
         * Runs on the facade's callback thread and only schedules replyStartResult on the main
         * thread.
         */
        private fun relayStartResult(
            plugin: CommPlugin,
            result: Result?,
            errCode: Int,
            message: String?,
            body: JSONObject?
        ) {
            plugin.mainHandler.post(
                Runnable {
                    replyStartResult(plugin, result, errCode, message, body)
                })
        }

        /**
         * Sends the reply before tracking it. Both steps run in one main-thread runnable, so no
         * other reply can come between them.
         */
        private fun replyStartResult(
            plugin: CommPlugin,
            result: Result?,
            errCode: Int,
            message: String?,
            body: JSONObject?
        ) {
            if (!plugin.isResultTracked(result)) {
                result!!.success(plugin.buildResponse(errCode, message, body).toString())
                plugin.trackResult(result)
            }
        }

        /**
         * Schedules replyStopResult on the main thread for the logout callback.
         */
        private fun relayStopResult(
            plugin: CommPlugin,
            result: Result?,
            errCode: Int,
            message: String?,
            body: JSONObject?
        ) {
            plugin.mainHandler.post(
                Runnable {
                    replyStopResult(plugin, result, errCode, message, body)
                })
        }

        /**
         * Answers the stop call once with the facade's errCode, message and body.
         */
        private fun replyStopResult(
            plugin: CommPlugin,
            result: Result?,
            errCode: Int,
            message: String?,
            body: JSONObject?
        ) {
            if (!plugin.isResultTracked(result)) {
                result!!.success(plugin.buildResponse(errCode, message, body).toString())
                plugin.trackResult(result)
            }
        }

        /**
         * Schedules replySubscribeResult on the main thread for the subscribe callback.
         */
        private fun relaySubscribeResult(
            plugin: CommPlugin,
            result: Result?,
            errCode: Int,
            message: String?,
            body: JSONObject?
        ) {
            plugin.mainHandler.post(
                Runnable {
                    replySubscribeResult(plugin, result, errCode, message, body)
                })
        }

        /**
         * Tracks the Result before replying, unlike replyStartResult. The outcome is the same
         * because both steps run on the main thread.
         */
        private fun replySubscribeResult(
            plugin: CommPlugin,
            result: Result?,
            errCode: Int,
            message: String?,
            body: JSONObject?
        ) {
            if (!plugin.isResultTracked(result)) {
                plugin.trackResult(result)
                result!!.success(plugin.buildResponse(errCode, message, body).toString())
            }
        }

        /**
         * Schedules replySyncHistoryResult on the main thread for the history callback.
         */
        private fun relaySyncHistoryResult(
            plugin: CommPlugin,
            result: Result?,
            errCode: Int,
            message: String?,
            body: JSONObject?
        ) {
            plugin.mainHandler.post(
                Runnable {
                    replySyncHistoryResult(plugin, result, errCode, message, body)
                })
        }

        /**
         * Answers the history request once with the facade's result.
         */
        private fun replySyncHistoryResult(
            plugin: CommPlugin,
            result: Result?,
            errCode: Int,
            message: String?,
            body: JSONObject?
        ) {
            if (!plugin.isResultTracked(result)) {
                plugin.trackResult(result)
                result!!.success(plugin.buildResponse(errCode, message, body).toString())
            }
        }

        /**
         * Schedules replyUnsubscribeResult on the main thread for the unsubscribe callback.
         */
        private fun relayUnsubscribeResult(
            plugin: CommPlugin,
            result: Result?,
            errCode: Int,
            message: String?,
            body: JSONObject?
        ) {
            plugin.mainHandler.post(
                Runnable {
                    replyUnsubscribeResult(plugin, result, errCode, message, body)
                })
        }

        /**
         * Answers the unsubscribe request once with the facade's result.
         */
        private fun replyUnsubscribeResult(
            plugin: CommPlugin,
            result: Result?,
            errCode: Int,
            message: String?,
            body: JSONObject?
        ) {
            if (!plugin.isResultTracked(result)) {
                plugin.trackResult(result)
                result!!.success(plugin.buildResponse(errCode, message, body).toString())
            }
        }


        /**
         * Reply for handleStart when the arguments exist but the "uid" key is absent.
         */
        private fun replyUidInvalid(plugin: CommPlugin, result: Result) {
            if (!plugin.isResultTracked(result)) {
                result.success(plugin.buildResponse(-1, "uid 不合法", null).toString())
                plugin.trackResult(result)
            }
        }

        /**
         * Reply for handleStart when the call carries no arguments at all.
         */
        private fun replyParamMissing(plugin: CommPlugin, result: Result) {
            if (!plugin.isResultTracked(result)) {
                result.success(plugin.buildResponse(-1, "参数不能为空", null).toString())
                plugin.trackResult(result)
            }
        }

        /**
         * Success reply for sendMessage: errcode 0 and an empty message. The responseMap key
         * appears only when the body is non-null.
         */
        private fun replySuccess(plugin: CommPlugin, result: Result, body: JSONObject?) {
            if (!plugin.isResultTracked(result)) {
                result.success(
                    plugin.buildResponse(
                        0,
                        "",
                        body
                    ).toString()
                )
                plugin.trackResult(result)
            }
        }
    }
}
