package p.a.e.e.notification;

import android.app.Notification;
import android.content.Context;

import tech.fenmeria.comm.push.platform.ah.PushNotification;

/**
 * 自定义通知栏样式
 *
 */
public interface NotificationBuilder {

    /**
     * 构造通知
     * <p/>
     */
    Notification build(Context context, PushNotification pushNotification);
}
