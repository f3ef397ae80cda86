/*
 * FCM implementation of VendorPushPlugin that keeps all state in the FcmTokenManager singleton.
 * init logs Play services and background-restriction status, enables auto-init and requests the
 * token. On success it stores the token and tries both device and user registration.
 * registerWithUser records the uid before registering. registerByDeviceId raises the pending flag
 * first, because the manager sends a device registration only while that flag is set. Whichever
 * comes last, the token or the uid/flag, completes the registration, since every path re-checks
 * what is present.
 */
package tech.fenmeria.comm.push.platform.fcm;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.messaging.FirebaseMessaging;

import p.a.e.e.log.PushLog;

import tech.fenmeria.comm.protocol.VendorPushPlugin;

public class FcmPushPlugin implements VendorPushPlugin {

    private void showPushStatus(Context c) {
        // Only the raw availability code is logged; nothing here acts on it.
        int gpStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(c);
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isBgRestricted = false;
        // isBackgroundRestricted exists only from API 28 (P); on older versions, or without an
        // ActivityManager, the log shows false.
        if (am != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            isBgRestricted = am.isBackgroundRestricted();
        }

        StringBuilder logInfo = new StringBuilder();
        logInfo.append("\n========== FcmPushStatus ==========\n");
        logInfo.append("google service status: ");
        logInfo.append(gpStatus);
        logInfo.append("\n");
        logInfo.append("isBackgroundRestricted: ");
        logInfo.append(isBgRestricted);
        if (isBgRestricted) {
            logInfo.append(", FCM 将不会向被用户实施了后台限制的应用传送消息\n");
        } else {
            logInfo.append("\n");
        }
        logInfo.append("================================");

        PushLog.logInfo("FcmPushPlugin", logInfo.toString());
    }

    @Override
    public void init(Context context) {
        PushLog.logInfo("FcmPushPlugin", "init");
        showPushStatus(context);

        final FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        firebaseMessaging.setAutoInitEnabled(true);
        // On failure nothing is stored, so registration waits until a token arrives, for example
        // through onNewToken.
        firebaseMessaging.getToken().addOnCompleteListener((OnCompleteListener<String>) task -> {
            if (!task.isSuccessful()) {
                PushLog.logInfo(
                        "FcmPushPlugin",
                        "Fetching FCM token failed: \n" + task.getException()
                );
                return;
            }

            String token = task.getResult();
            PushLog.logInfo(
                    "FcmPushPlugin",
                    "Fetching FCM token: " + token);
            FcmTokenManager.getInstance().setToken(token);
            FcmTokenManager.getInstance().registerByDeviceId(context);
            FcmTokenManager.getInstance().registerWithUser(context);
        });
    }

    @Override
    public void registerWithUser(Context c, long uid) {
        FcmTokenManager.getInstance().setUid(uid);
        FcmTokenManager.getInstance().registerWithUser(c);
    }

    @Override
    public void unregisterWithUser(Context c, long uid) {
        FcmTokenManager.getInstance().unregisterWithUser(c, uid);
    }

    @Override
    public void registerByDeviceId(Context c) {
        PushLog.logInfo("FcmPushPlugin", "registerByDeviceId");
        FcmTokenManager.getInstance().setPendingRegister(true);
        FcmTokenManager.getInstance().registerByDeviceId(c);
    }

    @Override
    public String name() {
        return "FcmPushPlugin";
    }
}
