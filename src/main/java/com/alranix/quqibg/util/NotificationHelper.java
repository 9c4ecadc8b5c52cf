/*
 * Posts one high-priority notification on a fixed channel and shows an unread badge on the
 * launcher icon through ShortcutBadger. The NotificationManager is fetched once and cached in a
 * static field. On API 26 and later the channel is created at that moment, so
 * getNotificationManager must run before any post; showNotification calls it itself. Each post
 * builds a fresh builder into the shared static field and uses the same id, so a new notification
 * replaces the one already shown.
 */
package com.alranix.quqibg.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.Random;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NotificationHelper {
    private static NotificationCompat.Builder builder;
    private static NotificationManager notificationManager;
    private static final Random random = new Random();
    private static int notificationId = 0;

    public static NotificationCompat.Builder createBuilder(Context context) {
        // The channel id must match the one registered in createNotificationChannel, or on API 26+
        // the notification is not shown.
        builder = new NotificationCompat.Builder(context, "quqi_office_channel_id");
        builder.setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true);
        return builder;
    }

    private static void createNotificationChannel() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {// 如果 SDK 版本 >= 26
            NotificationChannel channel = new NotificationChannel(
                    "quqi_office_channel_id", "quqi_office_channel_name", NotificationManager.IMPORTANCE_DEFAULT);

            channel.enableLights(true); // 开启指示灯
            channel.enableVibration(true); // 设置是否应在收到通知时震动
            channel.setLightColor(Color.GREEN); // 指示灯颜色
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE); // 设置锁屏界面上此频道通知的可见性
            // Reads the static manager, so it may only run after that field is assigned, as
            // getNotificationManager does.
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void showNotification(final Context context,
                                 final String title, final String text, final String ticker,
                                 PendingIntent pendingIntent, int smallIcon, int largeIcon) {
        builder = createBuilder(context);
        notificationManager = getNotificationManager(context);
        builder.setContentTitle(title)
                .setContentText(text)
                .setTicker(ticker)
                .setSmallIcon(smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentIntent(pendingIntent);

        // The test is strictly greater than LOLLIPOP, so public lock-screen visibility is set from
        // API 22 up.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);//在锁屏界面也显示消息
        }

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(text);

        builder.setStyle(bigTextStyle);

        Notification notification = builder.build();
        int badgeCount = PreferenceHelper.getInstance().getDynamicUnread() + PreferenceHelper.getInstance().getTodoUnread();
        LogUtil.logDebug("quqi", "showIntentNotification: 动态" + ": " + PreferenceHelper.getInstance().getDynamicUnread() + " --- " + "待办:" + PreferenceHelper.getInstance().getTodoUnread());
        if (badgeCount > 0) {
            ShortcutBadger.applyNotification(context, notification, badgeCount);
        }

        // Fixed id 1: each post replaces the previous notification instead of adding another.
        notificationManager.notify(1, notification);
    }


    public static NotificationManager getNotificationManager(Context context) {
        if (notificationManager != null) {
            return notificationManager;
        } else {
            synchronized (NotificationHelper.class) {
                if (notificationManager != null) {
                    return notificationManager;
                }
                notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // Runs only when the manager is first cached, so the channel is registered once
                // while the static field holds it.
                createNotificationChannel();
                return notificationManager;
            }
        }
    }
}
