/*
 * Handles intents from tapped FCM notifications. It takes the message id from google.message_id,
 * falling back to message_id. The tap is skipped if the id is empty or already cached. Otherwise
 * it records the id, logs the extras and passes a non-empty payload to NotificationHandler with
 * the constant 14.
 */
package tech.fenmeria.comm.push.platform.fcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LruCache;

import p.a.e.e.notify.NotificationHandler;
import p.a.e.e.log.PushLog;

public class PushTapHandler {

    /**
     * Keeps only the 8 most recent ids. A repeat tap on an older message is handled again once 8
     * newer messages have pushed its id out.
     */
    private static final LruCache<String, String> recentMessageIds = new LruCache<>(8);

    // 从点击推送通知打开应用的意图, 处理其中数据
    public static void handleTap(Intent intent, Context context, String fromMethod) {
        Bundle data = intent.getExtras();
        if (data == null) {
            return;
        }

        // 每个推送消息的 id 都是唯一的. 推送点击事件仅用于单个消息. 对同一个消息重复点击不会触发两次.
        String messageId = data.getString("google.message_id");
        if (TextUtils.isEmpty(messageId)) {
            messageId = data.getString("message_id");
        }

        // The id is cached before the payload check, so a tap without a payload still counts as
        // handled.
        if (!TextUtils.isEmpty(messageId) && recentMessageIds.get(messageId) == null) {
            recentMessageIds.put(messageId, messageId);
            logTap(data, fromMethod);
            // 检查是否存在 payload, 并处理
            if (data.containsKey("payload")) {
                String payload = data.getString("payload");
                if (!TextUtils.isEmpty(payload)) {
                    NotificationHandler.handle(context, 14, payload);
                }
            }
        }
    }

    private static void logTap(Bundle data, String method) {
        if (data == null) {
            return;
        }

        String str = " FCM Notification tap, from " + (method == null ? "--" : method) + ", "
                + "notification data: " + data;
        PushLog.logInfo("FcmPushPlugin", str);
    }
}
