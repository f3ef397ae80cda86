// Stand-in for Firebase Messaging's com.google.firebase.messaging.FirebaseMessaging (firebase-messaging,
// not on Maven Central). There are no Google servers here, so the registration token is made on the
// device: one random token per process (one "installation"), handed out by every getToken() as the
// library hands out its cached token, completing asynchronously on the main thread.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private volatile boolean autoInitEnabled;
    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Stored but never read here, where the library switches automatic token generation with it.
     */
    public void setAutoInitEnabled(boolean enable) {
        autoInitEnabled = enable;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
            token = sb.toString();
        }
        Task<String> task = new Task<>();
        task.setResult(token);
        return task;
    }
}
