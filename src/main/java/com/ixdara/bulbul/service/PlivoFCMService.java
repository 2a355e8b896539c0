package com.ixdara.bulbul.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.ixdara.bulbul.MyApplication;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.CallerActivity;
import com.ixdara.bulbul.activity.ContactDetailsActivity;
import com.ixdara.bulbul.activity.DealDetailsActivity;
import com.ixdara.bulbul.activity.DialerFragmentActivity;
import com.ixdara.bulbul.activity.MessageDetailsActivity;
import com.ixdara.bulbul.activity.SplashActivity;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.models.User;
import com.ixdara.bulbul.models.contacts.ContactModel;
import com.ixdara.bulbul.models.plivoMessaging.PlivoSmsModel;
import com.ixdara.bulbul.plivo.PlivoBackend;
import com.ixdara.bulbul.utility.MyDataClass;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.hippo.HippoNotificationConfig;
import com.plivo.endpoint.Endpoint;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles FCM pushes of three kinds: Hippo chat pushes, Plivo incoming-call pushes, and app pushes
 * shown as notifications chosen by "flag".
 */
public class PlivoFCMService extends FirebaseMessagingService implements Constants {

    private static final int VIBRATION_DURATION = 300;
    private PlivoBackend backend;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Without an access token every push is dropped, incoming calls included.
        if (CommonData.getAccessToken().isEmpty()) {
            return;
        }
        HippoNotificationConfig hippoNotificationConfig = new HippoNotificationConfig();
        // Hippo payloads are shown by the Hippo library and end here, so they never reach the
        // "message" and "flag" handling below.
        if (hippoNotificationConfig.isFuguNotification(remoteMessage.getData())) {
            hippoNotificationConfig.setSmallIcon(MyDataClass.getInstance().getNotificationIcon())
                    .setNotificationSoundEnabled(true).setPriority(
                    Notification.PRIORITY_MAX)
                    .showNotification(getApplicationContext(), remoteMessage.getData());
            vibrateNotification();
            return;
        }
        Map<String, String> message = remoteMessage.getData();
        // Every non-Hippo push is expected to carry a "message" key.
        if (message.get("message").equalsIgnoreCase("plivo")) {
            Endpoint endPoint = backend.getEndPoint();
            User pUser = CommonData.getPlivoUser();
            // The call push is relayed only if logging in with the stored Plivo credentials
            // returns true; backend is set in onCreate.
            if (endPoint.login(pUser.getUsername(), pUser.getPassword(), pUser.getDeviceToken())) {
                relayPush(remoteMessage.getData());
            }
        } else {
            // "flag" must parse as an integer; it chooses the text layout here and the target
            // screen in displayNotification.
            int notificationId = Integer.parseInt(message.get("flag"));
            String content = "";
            String header = "";
            try {
                // For flag 1 the header is "message" and the content is the caller's number from
                // pushData followed by the title. Other flags use "message" as content and "title"
                // as header. A pushData parse error keeps whatever was assigned before it.
                if (notificationId != 1) {
                    content = message.get("message");
                    header = message.get("title");
                } else {
                    content = new JSONObject(message.get("pushData")).getString("from_phone_number") + " " + message
                            .get("title");
                    header = message.get("message");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            displayNotification(header, content, message);
        }
    }

    private void customizeNotification(RemoteViews remoteViewLollipop, RemoteViews remoteViewLegacy, String header,
                                       String content) {
        remoteViewLollipop.setTextViewText(R.id.timestamp, android.text.format.DateUtils
                .formatDateTime(this, System.currentTimeMillis(), android.text.format.DateUtils.FORMAT_SHOW_TIME));
        remoteViewLollipop.setTextViewText(R.id.notification_message, content);
        remoteViewLegacy.setTextViewText(R.id.timestamp, android.text.format.DateUtils
                .formatDateTime(this, System.currentTimeMillis(), android.text.format.DateUtils.FORMAT_SHOW_TIME));
    }

    private void displayNotification(String header, String content, Map<String, String> message) {
        int flag = Integer.parseInt(message.get("flag"));
        createChannel();
        NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(this,
                "bulbul_notification_channel");

        notificationCompatBuilder.setColor(MyDataClass.getInstance().getNotifColor(this))
                .setSmallIcon(MyDataClass.getInstance().getNotificationIcon())
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher,
                        new BitmapFactory.Options()))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setContentTitle(header).setContentText(content).setAutoCancel(true);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        Intent intent;
        // The push flag decides which screen the notification opens
        switch (flag) {
            case 1:
                intent = new Intent(this, DialerFragmentActivity.class).putExtra(Intent.EXTRA_TEXT, 1);
                break;
            case 2:
                intent = new Intent(this, MessageDetailsActivity.class)
                        .putExtra(Intent.EXTRA_TEXT, generateMessageModel(getPhoneNumber(message)));
                break;
            case 3:
                intent = new Intent(this, DealDetailsActivity.class).putExtra("deal_id", getDealId(message));
                break;
            case 4:
                intent = new Intent(this, DealDetailsActivity.class).putExtra("deal_id", getDealId(message));
                break;
            case 5:
                intent = getIntentForDealAndContact(message);
                break;
            case 6:
                intent = getIntentForDealAndContact(message);
                break;
            case 7:
                intent = new Intent(this, DealDetailsActivity.class).putExtra("deal_id", getDealId(message));
                break;
            case 8:
                intent = getIntentForDealAndContact(message);
                break;
            case 9:
                if (hasDealId(message)) {
                    intent = new Intent(this, DealDetailsActivity.class).putExtra("deal_id", getDealId(message));
                } else {
                    intent = new Intent(this, SplashActivity.class);
                }
                break;
            default:
                intent = new Intent(this, SplashActivity.class);
                break;
        }

        // Taken from pushData; 0 when it is missing or not numeric.
        intent.putExtra("notification_id", getNotificationId(message));
        stackBuilder.addNextIntent(intent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent((int) System.currentTimeMillis(),
                PendingIntent.FLAG_UPDATE_CURRENT);
        notificationCompatBuilder.setContentIntent(pendingIntent);
        vibrateNotification();
        NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(
                NOTIFICATION_SERVICE);
        // Epoch seconds modulo Integer.MAX_VALUE give each push its own id; for example, 5,000 ms
        // gives id 5. Two pushes in the same second share an id, and the later replaces the
        // earlier.
        int n = (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE);
        try {
            mNotificationManager.notify(n, notificationCompatBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels any running vibration, then vibrates once for 300 ms, using VibrationEffect from
     * Android O and the plain duration call before that.
     */
    private void vibrateNotification() {
        try {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v == null) {
                return;
            }
            v.cancel();
            if (v == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(VIBRATION_DURATION, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(VIBRATION_DURATION);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the sender number and an "Inbound" direction are set on this model.
     */
    private PlivoSmsModel generateMessageModel(String phoneNumber) {
        PlivoSmsModel messageModel = new PlivoSmsModel();
        messageModel.setFromPhoneNumber(phoneNumber);
        messageModel.setDirection("Inbound");
        return messageModel;
    }

    /**
     * Order of preference: deal, then contact, then splash as the fallback.
     */
    private Intent getIntentForDealAndContact(Map<String, String> message) {
        Intent intent;
        if (hasDealId(message)) {
            intent = new Intent(this, DealDetailsActivity.class)
                    .putExtra("deal_id", getDealId(message));
        } else if (hasContactId(message)) {
            intent = new Intent(this, ContactDetailsActivity.class)
                    .putExtra("contact_details", getContactModel(getContactId(message)));
        } else {
            intent = new Intent(this, SplashActivity.class);
        }
        return intent;
    }

    private ContactModel getContactModel(String contactId) {
        ContactModel contactModel = new ContactModel();
        contactModel.setId(contactId);
        return contactModel;
    }

    /**
     * True only when pushData parses and contains "deal_id"; any parse error gives false.
     */
    private boolean hasDealId(Map<String, String> message) {
        try {
            JSONObject jsonObject = new JSONObject(message.get("pushData"));
            return jsonObject.has("deal_id") && jsonObject.getString("deal_id") != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean hasContactId(Map<String, String> message) {
        try {
            JSONObject jsonObject = new JSONObject(message.get("pushData"));
            return jsonObject.has("contact_id") && jsonObject.getString("contact_id") != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private String getPhoneNumber(Map<String, String> message) {
        try {
            JSONObject jsonObject = new JSONObject(message.get("pushData"));
            return jsonObject.getString("from_phone_number");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns 0 when pushData is missing or unparsable, or deal_id is absent or not numeric.
     */
    private int getDealId(Map<String, String> message) {
        int dealId = 0;
        try {
            JSONObject jsonObject = new JSONObject(message.get("pushData"));
            dealId = Integer.parseInt(jsonObject.getString("deal_id"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dealId;
    }

    /**
     * Defaults to "0" when pushData or contact_id is missing.
     */
    private String getContactId(Map<String, String> message) {
        String contactId = "0";
        try {
            JSONObject jsonObject = new JSONObject(message.get("pushData"));
            contactId = jsonObject.getString("contact_id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contactId;
    }

    private int getNotificationId(Map<String, String> message) {
        int notificationId = 0;
        try {
            JSONObject jsonObject = new JSONObject(message.get("pushData"));
            notificationId = Integer.parseInt(jsonObject.getString("notification_id"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notificationId;
    }

    /**
     * Called for every notification; only the first creation fixes the channel's importance.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Bulbul";
            String description = "Description";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("bulbul_notification_channel", name, importance);
            mChannel.setDescription(description);
            NotificationManager notificationManager = (NotificationManager)
                    getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * CallerActivity is opened with INCOMING_CALL_FROM_PUSH before the payload is handed to the
     * endpoint. NEW_TASK is required because a service has no activity task.
     */
    private void relayPush(Map<String, String> payload) {
        Intent intent = new Intent(this, CallerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("INCOMING_CALL_FROM_PUSH", true);
        startActivity(intent);
        this.backend.getEndPoint().relayVoipPushNotification(payload);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once here; the Plivo branch of onMessageReceived depends on it being set.
        this.backend = ((MyApplication) getApplication()).getBackend();
    }
}
