// Stand-in for Firebase Messaging's com.google.firebase.messaging.RemoteMessage (firebase-messaging,
// not on Maven Central): one FCM message as the library hands it to FirebaseMessagingService,
// built from the intent extras. getData() is the message's data payload: the string extras other
// than the ones FCM itself adds ("google.*", "gcm.*", "from", "message_type", "collapse_key").
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                    map.put(key, (String) value);
                }
            }
            data = map;
        }
        return data;
    }
}
