/*
 * Turns incoming push JSON into either a shown notification or a pass-through hand-off tagged with
 * the constant 6. A message with no body object goes straight to PassThroughHandler. So does any
 * message while the app is not in the background; it sends the body's payload string, or the whole
 * JSON when payload is empty. Only in the background with a body.aps.alert object does it build a
 * PushNotification, check its channel and show it. update forwards Observable callbacks through
 * ObserverBridge.
 */
package tech.fenmeria.comm.push.platform.ah;

import android.content.Context;
import android.text.TextUtils;

import java.util.Observable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.conn.push.ObserverBridge;
import app.conn.push.PushObserver;
import p.a.e.e.passthrough.PassThroughHandler;
import p.a.e.e.log.PushLog;
import p.a.e.e.push.util.PushUtils;

public class InKePushLoader implements PushObserver {

    private final Context context;
    /**
     * Supplies notification ids: the first alert gets 0, the next 1, and so on. AtomicInteger
     * keeps the ids distinct if onPush runs on several threads.
     */
    private final AtomicInteger messageCounter = new AtomicInteger(0);

    public InKePushLoader(Context context) {
        PushLog.logInfo("InKePushLoader", "初始化");
        this.context = context;
    }

    @Override
    public void onPush(JSONObject json) {
        // A null message is dropped without logging.
        if (json != null) {
            JSONObject body = json.optJSONObject("body");
            if (body == null) {
                PassThroughHandler.handle(context, 6, json.toString());
                return;
            }

            if (PushUtils.isAppInBackground(context)) {
                JSONObject aps = body.optJSONObject("aps");
                JSONObject alert = null;
                if (aps != null) {
                    alert = aps.optJSONObject("alert");
                }
                // optString returns an empty string rather than null when payload is missing, so
                // the TextUtils.isEmpty checks below cover both an absent and an empty payload.
                String payload = body.optString("payload");
                if (alert != null) {
                    // An id is used up only when an alert is actually shown; pass-through messages
                    // do not advance the counter.
                    int msgId = messageCounter.getAndIncrement();
                    String ag = json.optString("agg_type");
                    String channelId = body.optString("channel_id");

                    String title = alert.optString("title");
                    String content = alert.optString("body");
                    String image = alert.optString("image");
                    String smallImage = alert.optString("small_image_url");

                    PushNotification pn = new PushNotification(msgId);
                    pn.setAggType(ag);
                    pn.setTitle(title);
                    pn.setBody(content);
                    pn.setChannelId(channelId);
                    pn.setImage(image);
                    pn.setSmallImageUrl(smallImage);
                    pn.setPayload(payload);

                    // The channel id is checked, with the raw JSON passed along, before the
                    // notification is shown.
                    PushUtils.checkChannel(context, pn.getChannelId(), json.toString());
                    PushUtils.showNotification(context, pn);
                } else {
                    // Background message without an alert: same routing as the foreground branch
                    // below.
                    if (TextUtils.isEmpty(payload)) {
                        PassThroughHandler.handle(context, 6, json.toString());
                    } else {
                        PassThroughHandler.handle(context, 6, payload);
                    }
                }
            } else {
                String payload = body.optString("payload");
                if (TextUtils.isEmpty(payload)) {
                    PassThroughHandler.handle(context, 6, json.toString());
                } else {
                    PassThroughHandler.handle(context, 6, payload);
                }
            }
        }
    }

    @Override
    public void update(Observable observable, Object dataObj) {
        ObserverBridge.forwardUpdate(this, observable, dataObj);
    }
}
