/*
 * Initializes the comm facade with a notification config that creates one channel group and one
 * channel for each complete item in a request batch, and reports whether notifications are enabled
 * through PushSupport.
 */
package app.notification;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import comm.facade.CommFacade;
import comm.facade.NotificationConfig;
import comm.facade.PushSupport;
import comm.facade.RequestBatch;
import app.log.Logger;

/**
 * 消息渠道动态初始化工具
 */
public class NotificationChannelInitializer {
    /**
     * context must be an Application instance, or the cast throws ClassCastException.
     */
    public static void initChannels(Context context, final RequestBatch batch) {
        CommFacade.getInstance().init((Application) context, new NotificationConfig() {
            @Override
            public void applyChannels(NotificationManager notificationManager) {
                List<RequestBatch.Item> array = batch.getItems();
                StringBuilder sb = new StringBuilder();
                for (RequestBatch.Item item : array) {
                    if (null == item) {
                        continue;
                    }

                    // Item fields carry other meanings here: type is the group name, path the
                    // channel name, name the group id, host the channel id and priority the
                    // importance.
                    String groupName = item.type;
                    String channelName = item.path;
                    String groupId = item.name;
                    String channelId = item.host;
                    int channelImportance = item.priority;

                    // An item missing any of the four strings creates nothing and logs a warning
                    // that lists all four. Each complete item puts its channel into its own group.
                    if (!(TextUtils.isEmpty(groupId)
                            || TextUtils.isEmpty(groupName)
                            || TextUtils.isEmpty(channelId)
                            || TextUtils.isEmpty(channelName))) {
                        // 创建渠道子组
                        notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(groupId, groupName));
                        // 创建渠道
                        NotificationChannel channel = new NotificationChannel(channelId,
                                channelName, channelImportance);
                        channel.setGroup(groupId);
                        notificationManager.createNotificationChannel(channel);

                    } else {
                        // The builder is cleared before each warning, so one item's message never
                        // carries text from an earlier item.
                        sb.delete(0, sb.length());
                        sb.append("通知消息参数配置不能为空值：");
                        sb.append("groupId = ");
                        sb.append(groupId);
                        sb.append(", groupName = ");
                        sb.append(groupName);
                        sb.append(", channelId = ");
                        sb.append(channelId);
                        sb.append(", channelName = ");
                        sb.append(channelName);

                        Logger.warn("LubanComm", sb.toString());
                    }

                }
            }

            @Override
            public boolean isNotificationEnabled() {
                // Delegates to PushSupport, passing this config.
                return PushSupport.isSupported(this);
            }
        });

    }

}
