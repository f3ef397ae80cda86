/*
 * Receives FCM data messages and token refreshes. If the data has a payload key, that payload goes
 * to PassThroughHandler with the constant 14. Otherwise the whole data map is serialized to JSON
 * and forwarded instead. A new token is stored in FcmTokenManager, then device and user
 * registration are both attempted.
 */
package tech.fenmeria.comm.push.platform.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import p.a.e.e.passthrough.PassThroughHandler;
import p.a.e.e.log.PushLog;
import app.json.JsonUtils;

public class FcmMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Map<String, String> dataMap = message.getData();
        PushLog.logInfo(
                "FcmPushPlugin",
                "onMessageReceived data:" + JsonUtils.toJson(dataMap)
        );
        // A payload key mapped to null forwards nothing at all. It does not fall back to the full
        // map.
        if (dataMap.containsKey("payload")) {
            String payload = dataMap.get("payload");
            if (payload != null) {
                PassThroughHandler.handle(this, 14, payload);
            }
        } else {
            PassThroughHandler.handle(this, 14, JsonUtils.toJson(dataMap));
        }
    }

    @Override
    public void onNewToken(String token) {
        PushLog.logInfo("FcmPushPlugin", "onNewToken token:" + token);
        FcmTokenManager.getInstance().setToken(token);
        // Device registration sends only if the pending flag is set, and user registration only if
        // a uid above 0 is stored, so either may just log here.
        FcmTokenManager.getInstance().registerByDeviceId(this);
        FcmTokenManager.getInstance().registerWithUser(this);
    }
}
