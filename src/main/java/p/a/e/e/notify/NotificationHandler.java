/*
 * Handles a notification message payload by parsing it as JSON, reporting a click, and then
 * offering it to each registered PushCallback. Callbacks whose onIntercept returns true receive
 * the payload's link through onNotify.
 */
package p.a.e.e.notify;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.push.PushCallback;
import app.push.PushFacade;
import p.a.e.e.push.report.PushReporter;
import app.log.Logger;

/**
 * 通知类消息处理
 *
 */
public class NotificationHandler {

    public static void handle(Context context, int channelType, String msg) {
        if(TextUtils.isEmpty(msg)) {
            return;
        }
        Logger.d("NotificationHandler", String.format(Locale.US, "收到通知消息 channelType = %d, msg = %s", channelType, msg));
        JSONObject jsonObject = parseJson(msg);
        if(jsonObject == null) {
            return;
        }
        // The click is reported before any callback runs, even if no callback intercepts.
        PushReporter.reportClick(context, jsonObject, channelType+"");
        for (PushCallback cb: PushFacade.getInstance().getCallbacks()) {
            boolean intercept = cb.onIntercept(context, channelType, jsonObject);
            if (intercept) {
                String uri = jsonObject.optString("link");
                // An intercepting callback with no link is skipped, but later callbacks are still
                // asked.
                if(TextUtils.isEmpty(uri)) {
                    Logger.e("NotificationHandler", "收到通知类型消息 link is Empty");
                    continue;
                }
                cb.onNotify(context, channelType, uri);
            }
        }
    }

    /**
     * Returns null on malformed JSON after logging it, which makes handle stop before reporting.
     */
    private static JSONObject parseJson(String msg) {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(msg);
        }catch (JSONException e) {
            Logger.e("NotificationHandler", "收到通知消息解析失败~ " + Log.getStackTraceString(e));
        }

        return jsonObj;
    }

}
