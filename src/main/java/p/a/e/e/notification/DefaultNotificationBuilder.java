/*
 * Builds a system notification for a push message by creating the tap intent, loading optional
 * large and small images through the injected BitmapLoader, and filling a NotificationCompat
 * builder. The small icon resource is resolved once in the constructor and reused for every build.
 * Images are loaded inside build, so build takes as long as the loader does.
 */
package p.a.e.e.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import p.a.e.e.image.BitmapLoader;
import p.a.e.e.push.util.PushUtils;
import tech.fenmeria.comm.push.platform.ah.PushNotification;

/**
 * 默认的通知样例
 *
 */
public class DefaultNotificationBuilder implements NotificationBuilder {

    private final BitmapLoader bitmapLoader;

    private final int iconResId;

    public DefaultNotificationBuilder(Context context, BitmapLoader bitmapLoader) {
        // Looks up a drawable by name in the app's own package; getIdentifier returns 0 when no
        // such resource exists, which triggers the fallback to the application icon.
        int resId = context.getResources().getIdentifier("lb_notify_icon", "drawable", context.getPackageName());
        if(resId != 0) {
            iconResId = resId;
        } else {
            iconResId = getDefaultIconResId(context);
        }
        this.bitmapLoader = bitmapLoader;
    }

    /**
     * Reads the application's manifest icon; returns 0 if the lookup fails, and then no small icon
     * is set later.
     */
    private static int getDefaultIconResId(Context context) {
        String packageName = context.getPackageName();
        int iconResId = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo ai = packageManager.getApplicationInfo(packageName, 0);
            iconResId = ai.icon;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return iconResId;
    }

    @Override
    public Notification build(Context context, PushNotification pushNotification) {
        PendingIntent pendingIntent = PushUtils.buildPendingIntent(context, pushNotification.getPayload(), pushNotification.getNotificationId());
        // Without a tap intent no notification is produced, so callers must handle a null return.
        if (pendingIntent == null) {
            return null;
        }
        return buildNotification(context, pendingIntent, pushNotification);
    }

    private Notification buildNotification(Context context, PendingIntent pendingIntent, PushNotification pushNotification) {
        Bitmap bigPic = null;
        Bitmap smallPic = null;
        if (!TextUtils.isEmpty(pushNotification.getImage())) {
            bigPic = bitmapLoader.load(pushNotification.getImage());
        }
        if (!TextUtils.isEmpty(pushNotification.getSmallImageUrl())) {
            smallPic = bitmapLoader.load(pushNotification.getSmallImageUrl());
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, pushNotification.getChannelId());
        notificationBuilder.setContentTitle(pushNotification.getTitle())
                .setContentText((CharSequence) pushNotification.getBody())
                .setPriority(Notification.PRIORITY_HIGH) //设置优先级
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // Messages that share the same aggregation type are put in one notification group.
        if (!TextUtils.isEmpty(pushNotification.getAggType())) {
            notificationBuilder.setGroup(pushNotification.getAggType());
        }

        if (iconResId != 0) {
            notificationBuilder.setSmallIcon(iconResId);
        }

        // The small image becomes the large icon only when no big picture loaded; for example, if
        // only the big picture URL fails, the small image is shown instead.
        if (smallPic != null && bigPic == null) {
            notificationBuilder.setLargeIcon(smallPic);
        }

        //大图样式和小图样式互斥
        if (bigPic != null) {
            notificationBuilder.setLargeIcon(bigPic);
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            // Clearing the big large icon hides the large icon while the notification is expanded,
            // so the big picture does not appear twice.
            bigPictureStyle.bigLargeIcon((Bitmap) null);
            bigPictureStyle.bigPicture(bigPic);
            notificationBuilder.setStyle(bigPictureStyle);
        }

        Notification notification = notificationBuilder.build();

        return notification;
    }
}
