package com.ixdara.bulbul.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.ixdara.bulbul.MyApplication;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.CallerActivity;
import com.ixdara.bulbul.models.Call;
import com.ixdara.bulbul.plivo.PlivoBackend;
import com.ixdara.bulbul.utility.MyDataClass;

/**
 * Foreground service kept alive for a Plivo call; bound clients reach it through MyBinder and get
 * call updates through PlivoCallback.
 */
public class PlivoCallService extends Service {


    private final IBinder mBinder = new MyBinder();
    /**
     * Static flag others can read: set in onStartCommand and cleared in hangup, onTaskRemoved and
     * onDestroy.
     */
    public static boolean isServiceRunning = false;
    private PlivoBackend plivoBackend;
    private AudioManager audioManager;
    private PlivoCallback callback;

    public void setCallback(PlivoCallback callback) {
        this.callback = callback;
    }

    public interface PlivoCallback {
        void updateCallUI(Call call);
    }

    public PlivoBackend getPlivoBackend() {
        return plivoBackend;
    }

    public class MyBinder extends Binder {
        public PlivoCallService getService() {
            return PlivoCallService.this;
        }
    }

    public AudioManager getAudioManager() {
        return audioManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        plivoBackend = ((MyApplication)getApplication()).getBackend();
        // State changes are handled only while a callback is set; with no bound UI, even a hangup
        // state leaves the service running.
        plivoBackend.setCallStackListener(call -> {
            if (callback != null) {
                // UI update errors are caught so the hangup handling below still runs.
                try {
                    callback.updateCallUI(call);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Expired, hung-up, rejected or invalid calls stop the service with false, so the
                // backend is not asked to hang up a call that has already ended.
                if (call.isExpired()) {
                    hangup(false);
                } else {
                    switch (call.getState()) {
                        case HANGUP:
                            hangup(false);
                            break;

                        case REJECTED:
                            hangup(false);
                            break;

                        case INVALID:
                            hangup(false);
                            break;

                        default:
                            break;
                    }

                }
            }
        });


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isServiceRunning = true;
        String channelId = "";
        String phone = "";
        // On a sticky restart the intent can be null; the exception is caught and both values stay
        // empty strings.
        try {
            channelId = intent.getStringExtra("channel_id");
            phone = intent.getStringExtra("phone");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent activity = new Intent(this, CallerActivity.class);
        activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // SINGLE_TOP with CLEAR_TOP brings back an existing CallerActivity instead of stacking a
        // new one when the notification is tapped.
        activity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, activity, PendingIntent.FLAG_UPDATE_CURRENT);

        // From Android O a notification needs a channel; the "channel_id" extra names the channel
        // and is also used as the title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String channel_id = createNotificationChannel(notificationManager, channelId);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel_id);
            builder.setContentTitle(channelId);
            builder.setSmallIcon(MyDataClass.getInstance().getNotificationIcon());
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher, new BitmapFactory.Options()));
            builder.setContentIntent(pendingIntent);
            builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
            builder.setVibrate(null);
            builder.setOngoing(true);
            builder.setContentText("Call in progress with " + phone);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            // Both branches use id 1122, which stopForeground(true) in hangup removes.
            startForeground(1122, builder.build());
        } else {
            Notification.Builder builder = new Notification.Builder(this);
            builder.setContentTitle(channelId);
            builder.setSmallIcon(MyDataClass.getInstance().getNotificationIcon());
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher, new BitmapFactory.Options()));
            builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
            builder.setVibrate(null);
            builder.setContentIntent(pendingIntent);
            builder.setOngoing(true);
            builder.setContentText("Call in progress with " + phone);
            builder.setPriority(Notification.PRIORITY_HIGH);
            startForeground(1122, builder.build());
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private String createNotificationChannel(NotificationManager notificationManager, String channelId) {
        CharSequence channelName = getResources().getString(R.string.app_name);
        // Importance cannot change once a channel with this id exists; creating it again leaves
        // the existing settings in place.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        try {
            notificationManager.createNotificationChannel(notificationChannel);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channelId;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        super.unbindService(conn);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isServiceRunning = false;
        if (plivoBackend != null) {
            plivoBackend.setCallStackListener(call -> { });
        }
        callback = null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app away ends the call on the backend (true) before the service stops.
        hangup(true);
        isServiceRunning = false;
        super.onTaskRemoved(rootIntent);
    }

    /**
     * True also hangs up and ends the current call on the backend; false only stops the service
     * and drops its foreground notification. Backend errors, such as having no current call, are
     * caught so the service still stops.
     */
    public void hangup(boolean callFromUI) {
        if (callFromUI) {
            if (plivoBackend != null) {
                try {
                    plivoBackend.hangUp();
                    plivoBackend.endCall(plivoBackend.getCurrentCall().getCallId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            stopSelf();
            isServiceRunning = false;
            stopForeground(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
