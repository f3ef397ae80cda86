/*
 * Processes pass-through messages by parsing the JSON and dropping any without a taskid or with a
 * taskid already seen. It then reports arrival and delivers the object to every listener on the
 * main thread. The seen-id set is static and shared by all calls, so a duplicate is dropped even
 * when it arrives on a different channel type.
 */
package p.a.e.e.passthrough;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import comm.facade.CommFacade;
import app.push.PushCallback;
import p.a.e.e.push.report.PushReporter;
import app.log.Logger;

/**
 * 透传类消息处理
 *
 */
public class PassThroughHandler {
    /**
     * Synchronized set of task ids already handled; ids are only added, never removed, so a repeat
     * is dropped for as long as the class stays loaded.
     */
    private static final Set<String> receivedTaskIds = Collections.synchronizedSet(new HashSet<>());

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void handle(Context context, int channelType, String msg) {
        if(TextUtils.isEmpty(msg)) {
            return;
        }
        Logger.d("PassThroughHandler", String.format(Locale.US, "收到透传消息：channelType = %d, msg = %s", channelType, msg));
        try {
            JSONObject jsonObj = new JSONObject(msg);
            String taskId = jsonObj.optString("taskid");
            if(TextUtils.isEmpty(taskId)) {
                Logger.e("PassThroughHandler", "收到透传消息, task is empty");
                return;
            }
            if(receivedTaskIds.contains(taskId)) {
                Logger.e("PassThroughHandler", "收到重复的透传消息~:" + taskId);
                return;
            }
            receivedTaskIds.add(taskId);
            PushReporter.reportArrive(context, typeToString(channelType), jsonObj);
            // Listener calls are posted to the main looper, so they run after handle returns and
            // after the arrival report.
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    for(PushCallback callback : CommFacade.getInstance().getListeners()) {
                        callback.onMessage(context, channelType, jsonObj);
                    }
                }
            });
        }catch (JSONException e) {
            e.printStackTrace();
            Logger.e("PassThroughHandler", "收到透传消息解析失败~ " + Log.getStackTraceString(e));
        }
    }

    private static String typeToString(int channelType) {
        return String.valueOf(channelType);
    }

}
