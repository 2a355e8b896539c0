package com.ixdara.bulbul.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixdara.bulbul.MyApplication;
import com.ixdara.bulbul.plivo.PlivoBackend;

/**
 * Sticky service whose only work is to clear notification id 1 when the app's task is removed or
 * the service is destroyed.
 */
public class CallTrackerService extends Service {


    private PlivoBackend backend;

    public CallTrackerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, so it stays
        // around to see task removal.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        handlePlivoOnAppKill();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        handlePlivoOnAppKill();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Reached from both onDestroy and onTaskRemoved, so it can run twice for one kill.
     */
    private void handlePlivoOnAppKill() {
        clearNotifications();
        try {
            MyApplication myApplication = (MyApplication) getApplicationContext();
            backend = myApplication.getBackend();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void clearNotifications() {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Only notification id 1 is cancelled; any other notifications stay.
            notificationManager.cancel(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
