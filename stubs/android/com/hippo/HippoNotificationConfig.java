// Part of the stand-in for the Hippo support chat SDK (see HippoConfig): recognises a chat push by
// its "hippo_push" key and shows it as a plain notification that opens ConversationsActivity. The
// push's "title" and "message" entries give the notification's text.
package com.hippo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Map;

public class HippoNotificationConfig {

    public static final String PUSH_KEY = "hippo_push";
    private static final String CHANNEL_ID = "hippo_chat";
    private static final int NOTIFICATION_ID = 5301;

    private int smallIcon;
    private boolean soundEnabled;
    private int priority;

    public boolean isFuguNotification(Map<String, String> data) {
        return data != null && data.containsKey(PUSH_KEY);
    }

    public HippoNotificationConfig setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
        return this;
    }

    public HippoNotificationConfig setNotificationSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
        return this;
    }

    public HippoNotificationConfig setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * Each chat push replaces the previous one.
     */
    public void showNotification(Context context, Map<String, String> data) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Support chat",
                    NotificationManager.IMPORTANCE_HIGH));
        }
        String title = data.get("title");
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(context, ConversationsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setContentTitle(title == null ? "Support chat" : title)
                .setContentText(data.get("message"))
                .setPriority(priority)
                .setContentIntent(open)
                .setAutoCancel(true);
        if (soundEnabled) {
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
