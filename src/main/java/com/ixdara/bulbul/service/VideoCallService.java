package com.ixdara.bulbul.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.utility.MyDataClass;

/**
 * Foreground service kept alive while a video call runs, so the call survives the app going to
 * the background. The video screen starts it when the call begins and stops it when the call
 * ends. isServiceRunning is true in between; ContactDetailsActivity then refuses a second call.
 */
public class VideoCallService extends Service {

    public static boolean isServiceRunning = false;
    private static final String CHANNEL_ID = "video_call";
    private static final int NOTIFICATION_ID = 1123;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isServiceRunning = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Video call in progress")
                .setSmallIcon(MyDataClass.getInstance().getNotificationIcon())
                .setOngoing(true)
                .build());
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        isServiceRunning = false;
        super.onDestroy();
    }
}
