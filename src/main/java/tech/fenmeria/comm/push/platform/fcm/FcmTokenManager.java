/*
 * Process-wide holder of the FCM token, the current user id and a pending device-registration
 * flag, reached through a lazily built singleton. registerWithUser sends only when uid is above 0
 * and the token is non-empty. registerByDeviceId sends only when a token exists and the flag is
 * set, and it clears the flag after one send. Callers set the uid or raise the flag, then call the
 * matching register method. Either call can be repeated once a token arrives and will then go
 * through.
 */
package tech.fenmeria.comm.push.platform.fcm;

import android.content.Context;
import android.text.TextUtils;

import p.a.e.e.log.PushLog;
import p.a.e.e.register.RegisterHelper;

/*
FCM Token 管理类.
 */
public class FcmTokenManager {

    /**
     * volatile lets the unlocked first check in getInstance see an instance that was written
     * inside the lock.
     */
    private static volatile FcmTokenManager instance;

    private String token;
    private long uid = 0;
    private boolean pendingRegister = false;

    private FcmTokenManager() {
    }

    public static FcmTokenManager getInstance() {
        if (null == instance) {
            synchronized (FcmTokenManager.class) {
                if (null == instance) {
                    final FcmTokenManager r = new FcmTokenManager();
                    // The second null check inside the lock keeps two racing callers from each
                    // building an instance.
                    return instance = r;
                }
            }
        }
        return instance;
    }

    public String getToken() {
        return token;
    }

    /**
     * 获取当前设备上次调用 {@link #setUid(long)} 时对应的用户 ID
     *
     * @return 用户 id
     */
    public long getUid() {
        return uid;
    }

    /**
     * 设置当前用户 ID
     *
     * @param uid 当前用户ID, 或 0 代表无效 uid
     */
    public synchronized void setUid(long uid) {
        this.uid = uid;
    }

    /**
     * FCM 以用户维度注册.
     *
     * 此函数尝试进行推送注册.
     *
     * @param context 当前上下文
     */
    public void registerWithUser(Context context) {
        long uid = getUid();
        String token = getToken();
        // uid 0 means no user; unregisterWithUser resets it to 0. So, for example, uid 0 with any
        // token only logs, and so does uid 5 with an empty token.
        boolean valid = uid > 0 && !TextUtils.isEmpty(token);
        if (valid) {
            RegisterHelper.register(context, uid, 14, token);
            PushLog.logInfo(
                    "FcmPushPlugin",
                    "FCM registerWithUser: token = " + token
            );
        } else {
            PushLog.logInfo(
                    "FcmPushPlugin",
                    "FCM registerWithUser failed: uid = " + uid + ", token = " + token
            );
        }
    }

    /**
     * 设置当前 token.
     *
     * @param token FCM Token
     */
    public synchronized void setToken(String token) {
        this.token = token;
    }

    /**
     * 设置当前是否存在待进行的设备 ID 注册
     *
     * @param pending true 为存在, false 不存在
     */
    public synchronized void setPendingRegister(boolean pending) {
        this.pendingRegister = pending;
    }

    /**
     * 若 uid 与当前用户 ID 相同, 则清除当前用户 ID
     *
     * @param context 当前上下文
     * @param uid     当前用户 ID
     */
    public void unregisterWithUser(Context context, long uid) {
        PushLog.logInfo("FcmPushPlugin", "unRegisterWithUser uid:" + uid);
        long key = getUid();
        // With a stored uid of 42, unregistering 7 leaves 42 in place; only unregistering 42
        // resets it to 0.
        if (key == uid) {
            setUid(0);
        }
    }

    public void registerByDeviceId(Context context) {
        String token = getToken();
        if (TextUtils.isEmpty(token)) {
            PushLog.logInfo(
                    "FcmPushPlugin",
                    "FCM registerByDeviceId failed: token = " + token
            );
            return;
        }

        if (pendingRegister) {
            PushLog.logInfo(
                    "FcmPushPlugin",
                    "registerByDeviceId: token = " + token
            );
            RegisterHelper.registerByDeviceId(context, 14, token);
            // Clearing the flag makes later token refreshes skip device registration until the
            // plugin's registerByDeviceId raises it again.
            setPendingRegister(false);
        }
    }

}
