/*
 * Runs the screen for one voice call, both placed and received, on top of a bound call service
 * that owns the VoIP backend and the audio manager. Creating the activity starts and binds that
 * service. Once bound, the service hands over its backend, and every later call-state change comes
 * back through a callback into updateUI, which switches between the ringing, in-call and ended
 * views. Button taps go back to the backend for mute, tones, answer, reject and hang-up, or to
 * REST calls that turn the call into a server-side conference. Conference members are saved in
 * shared app data, so the list outlives this activity.
 */
package com.ixdara.bulbul.activity;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.videoCall.SignallingClient;
import com.ixdara.bulbul.dialog.ProgressDialog;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.Call;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.conference.ConfMember;
import com.ixdara.bulbul.plivo.PlivoBackend;
import com.ixdara.bulbul.receiver.CallTrackerReceiver;
import com.ixdara.bulbul.receiver.WiredHeadsetReceiver;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.service.PlivoCallService;
import com.ixdara.bulbul.utility.MyDataClass;
import com.ixdara.bulbul.utility.Utils;
import com.cunoraz.tagview.Tag;
import com.cunoraz.tagview.TagView;
import com.plivo.endpoint.Incoming;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles its own button taps and also receives the signalling client's room callbacks; all state
 * lives in instance fields, which the bound service fills in once binding completes.
 */
public class CallerActivity extends BaseActivity implements View.OnClickListener, SignallingClient.SignalingInterface {

    private static final String TAG = CallerActivity.class.getSimpleName();

    /**
     * Comes from the bound service and stays null until onServiceConnected runs. endCall sets it
     * back to null, which is why so many handlers check it first.
     */
    private PlivoBackend backend;
    private Call currentCall;
    private AudioManager audioManager;
    private TextView tvStatus, tvPhone, tvDuration;
    /**
     * Static, so the last speaker state lasts beyond this activity instance and can be read
     * without one.
     */
    public static boolean isSpeaker = false;
    private RelativeLayout rvEndCall, rlHold, rlSpeaker, rlMute, rlPickCall, rlDeclineCall, rlDialPad, rlConference, rvAddConference;
    private LinearLayout dialPad, llUserInfo;
    private LinearLayout optionsParent;
    private TextView one, two, three, four, five, six, seven, eight, nine, zero, star, hash;
    private WiredHeadsetReceiver wiredHeadsetReceiver;
    private RelativeLayout incomingLayout, conferenceDialer;
    private EditText etDigitsNew;
    private TagView tagGroup;
    /**
     * Created on the thread that builds the activity, so the runnables posted by startTimer run on
     * that thread.
     */
    private Handler callDurationHandler = new Handler();
    /**
     * Timer tick length in milliseconds, also used as the first delay.
     */
    private int delay = 1000;
    private boolean ongoingCall = false;
    /**
     * True when the activity is rebuilt from saved state. handleInitialConditions uses it to avoid
     * dialling the number a second time after a configuration change.
     */
    private boolean recreated;
    private String phone, name = "";
    private int dealId = 0;
    private Vibrator vibrator;
    /**
     * Static player and ringtone, so a tone started by one instance can still be stopped by the
     * next.
     */
    private static MediaPlayer thePlayer;
    private static Ringtone ringtone;

    private final int MY_PERMISSIONS_RECORD_AUDIO = 1;

    //service things
    private PlivoCallService boundService;
    /**
     * Set only by the connection callbacks and cleared in unbindService, so unbinding never
     * happens twice.
     */
    boolean isBound = false;
    private ServiceConnection mServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    isBound = false;
                    boundService = null;
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // The binder is cast to the service's own binder type, which only works for
                    // the in-process service started in startForegroundService.
                    PlivoCallService.MyBinder b = (PlivoCallService.MyBinder) service;
                    boundService = b.getService();
                    isBound = true;
                    // The backend and status callback are taken only on the first connect, so a
                    // later reconnect keeps the existing backend and does not add a second
                    // callback.
                    if (backend == null) {
                        backend = boundService.getPlivoBackend();
                        boundService.setCallback(new PlivoCallService.PlivoCallback() {
                            @Override
                            public void updateCallUI(Call call) {
                                updateUI(call);
                            }
                        });
                    }
                    // The audio manager is refreshed on every connect. handleInitialConditions
                    // needs both it and the backend, so it must run only after these assignments.
                    audioManager = boundService.getAudioManager();
                    handleInitialConditions();
                }
            };

    /**
     * Starts the call service in the foreground and binds to it. Binding is what finally triggers
     * onServiceConnected and the rest of the setup.
     */
    private void startForegroundService() {
        Intent serviceIntent = new Intent(this, PlivoCallService.class);
        // The channel id and display text are passed as extras so the service can build its own
        // ongoing notification.
        serviceIntent.putExtra("channel_id", getStrings(R.string.app_name) + " Call");
        serviceIntent.putExtra("phone", getDataToDisplayInNotification());
        try {
            ContextCompat.startForegroundService(this, serviceIntent);
            // BIND_AUTO_CREATE lets the bind succeed even if the foreground start is delayed. Any
            // exception is only printed, which leaves the screen without a backend.
            bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the notification text. A phone extra wins over a name extra, and the result is an
     * empty string when neither is present.
     */
    private String getDataToDisplayInNotification() {
        if (getIntent().hasExtra("phone")) {
            phone = getIntent().getStringExtra("phone");
            return phone;
        }
        if (getIntent().hasExtra("name")) {
            name = getIntent().getStringExtra("name");
            return name;
        }
        return "";
    }

    /**
     * Decides which of three cases the activity was opened for, then shows any call the backend
     * already has. Needs tvPhone, backend and audioManager to be set.
     */
    private void handleInitialConditions() {
        try {
            if (getIntent().hasExtra("phone")) {
                phone = getIntent().getStringExtra("phone");
                tvPhone.setText(phone);
            }
            // The name is applied after the phone, so when both extras are present the screen
            // shows the name.
            if (getIntent().hasExtra("name")) {
                name = getIntent().getStringExtra("name");
                tvPhone.setText(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An incoming push only shows a progress dialog and stops any tone. The ringing view
        // appears later, when the service reports the call through updateUI.
        if (getIntent().getBooleanExtra("INCOMING_CALL_FROM_PUSH", false)) {
            // A return of 1 from checkSystemTheme picks the dialog form that shows a message.
            if (checkSystemTheme() == 1) {
                ProgressDialog.show(this, "incoming call processing..", 1);
            } else {
                ProgressDialog.show(this, 0);
            }
            updateUI(null);
            turnSpeakerOff();
        } else if (getIntent().hasExtra("ONGOING_CALL_FROM_PUSH ")) {
            ongoingCall = true;
            currentCall = getIntent().getParcelableExtra("ONGOING_CALL_FROM_PUSH ");
            updateUI(currentCall);
            speakerWork();
        } else if (!recreated) {
            call(phone);
            turnSpeakerOff();
        }

        // Runs after every branch above, so a call the service is already carrying takes over the
        // display even on a rebuilt screen.
        if (null != backend.getCurrentCall()) {
            ongoingCall = true;
            currentCall = backend.getCurrentCall();
            updateUI(currentCall);
            speakerWork();
        }
    }

    /**
     * Guarded by isBound and wrapped in try because it is reached from both onBackPressed and
     * onDestroy, and the second unbind would throw.
     */
    private void unbindService() {
        try {
            if (isBound) {
                unbindService(mServiceConnection);
                isBound = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Places an outgoing call through the backend. The headers tell the server who is calling, in
     * what role, for which deal and to whom.
     */
    private void call(String phone) {
        if (null == phone) return;

        // Strips every '+' and then puts exactly one in front. Both "15551234" and "++15551234"
        // become "+15551234".
        phone = "+" + phone.replace("+", "");
        final UserData userData = CommonData.getUserData();
        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("X-PH-businessOwnerId", userData.getUserDetails().getBusinessOwnerId());
        extraHeaders.put("X-PH-userId", userData.getUserId());
        extraHeaders.put("X-PH-role", String.valueOf(userData.getRole()));
        extraHeaders.put("X-PH-sharedSecret", "<shared-secret>");
        extraHeaders.put("X-PH-dealId", "" + dealId);
        extraHeaders.put("X-PH-to", phone);

        // The caller-number header is sent only when the user has a non-empty number of their own
        // on file.
        if (userData.getPlivoPhoneNumber() != null && !userData.getPlivoPhoneNumber().isEmpty()) {
            extraHeaders.put("X-PH-from", userData.getPlivoPhoneNumber());
        }

        // outCall returns false when the call could not start. The call UUID, registration state
        // and user are then logged to help trace the failure.
        if (!backend.outCall(phone, extraHeaders)) {
            try {
                String userId = CommonData.getUserData().getUserId() + "_" + CommonData.getUserData().getUserDetails().getEmail();
                log("Outgoing Unsuccessful Android ----->>>> Call UUID: " + backend.getEndPoint().getCallUUID() + "\nEndpoint Registered: " + backend.getEndPoint().getRegistered() + "\nUser: " + userId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Joins the tags with ", ". For example, ["a", "b"] gives "a, b" and an empty list gives "".
     */
    private String getTagsInfo(ArrayList<String> tags) {
        String tagData = "";
        for (String tag : tags) {
            if (tagData.isEmpty()) {
                tagData = tag;
            } else {
                tagData = tagData + ", " + tag;
            }
        }
        return tagData;
    }

    /**
     * Single entry point for call-state changes from the service callback, and it may run off the
     * main thread, so every view change is posted with runOnUiThread. Any ringtone or vibration is
     * stopped first, even when call is null, and that is how the push path silences a tone.
     */
    private void updateUI(Call call) {
        stopCallerTone();
        if (call == null) return;
        try {
            // Diagnostic logging only. The try covers a backend that has no current call.
            Log.e("CallUUID--->>>>>", getUUID());
            Log.e("Call ID", backend.getCurrentCall().getCallId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.currentCall = call;
        Log.d(TAG, call.getState().name());
        runOnUiThread(() -> ((TextView) findViewById(R.id.tvIncomingPhone)).setText(call.getContact().getPhoneNumber()));
        // A ringing incoming call is checked before expiry and state, so it always gets the answer
        // and decline view.
        if (call.isIncoming() && call.isRinging()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleCallerTone();
                    tvPhone.setText(call.getContact().getPhoneNumber());
                    incomingLayout.setVisibility(View.VISIBLE);
                    rlPickCall.setVisibility(View.VISIBLE);
                    rlDeclineCall.setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tvIncomingStatus)).setText(getStrings(R.string.incoming_call));
                    ProgressDialog.dismiss();
                    showCallInfo(call);
                }
            });
        } else if (call.isExpired()) {
            runOnUiThread(() -> incomingLayout.setVisibility(View.GONE));
            endCall(getStrings(R.string.call_ended));
        } else {
            switch (call.getState()) {
                case HANGUP:
                    try {
                        log("Call Hangup Android. Call ID-->>>>" + call.getCallId() + "\nPhone Number-->>>>" + call.getContact().getPhoneNumber() + "\nCalled by: " + CommonData.getUserData().getUserDetails().getEmail() + "\nPlivo Username: " + CommonData.getUserData().getPlivoUsername());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    endCall(getStrings(R.string.call_ended));
                    break;
                case REJECTED:
                    try {
                        log("Call Rejected Android. Call ID-->>>>" + call.getCallId() + "\nPhone Number-->>>>" + call.getContact().getPhoneNumber() + "\nCalled by: " + CommonData.getUserData().getUserDetails().getEmail() + "\nPlivo Username: " + CommonData.getUserData().getPlivoUsername());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    endCall(getStrings(R.string.call_rejected));
                    break;
                case INVALID:
                    try {
                        log("Call Invalid Android. Call ID-->>>>" + call.getCallId() + "\nPhone Number-->>>>" + call.getContact().getPhoneNumber() + "\nCalled by: " + CommonData.getUserData().getUserDetails().getEmail() + "\nPlivo Username: " + CommonData.getUserData().getPlivoUsername());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    endCall("");
                    break;
                // The conference button and in-call view are updated together on the UI thread.
                // Other states, such as ringing on an outgoing call, leave the screen as it is.
                case ANSWERED:
                    runOnUiThread(() -> {
                        handleConferenceUI(call);
                        showCall(call);
                    });
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows the deal id line only when the call has one, and adds each tag as a tag chip that
     * cannot be deleted.
     */
    private void showCallInfo(Call call) {
        String dealId = call.getDealId() == null ? "" : call.getDealId();
        if (dealId.isEmpty()) {
            findViewById(R.id.tvDealId).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tvDealId).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tvDealId)).setText(CommonData.getModuleSettings().getDeal().getValue() + " ID: " + dealId);
        }
        // The loop returns at the first null or empty tag, so any tags after it are not shown.
        for (String t : call.getTags()) {
            if (null == t) {
                return;
            }
            if (t.isEmpty()) {
                return;
            }
            t = getFormattedTag(t);
            Tag tag = new Tag(t);
            tag.isDeletable = false;
            // The border value is a dimension resource rounded to whole pixels.
            tag.layoutBorderColor = Math.round(getResources().getDimension(R.dimen._2dp));
            tag.layoutColor = ContextCompat.getColor(this, R.color.dark_grey);
            tagGroup.addTag(tag);
        }
    }

    /**
     * Shortens long tags to a fixed width. A 20-character tag becomes its first 13 characters plus
     * "..", 15 characters in all; a tag of 15 characters or fewer is kept as is.
     */
    private String getFormattedTag(String tag) {
        String finalTag;
        if (tag.length() > 15) {
            finalTag = tag.substring(0, 13) + "..";
        } else {
            finalTag = tag;
        }
        return finalTag;
    }

    /**
     * Only outgoing calls get the add-to-conference button. Incoming calls, and calls that are
     * neither, hide it.
     */
    private void handleConferenceUI(Call call) {
        if (call.isIncoming()) {
            rlConference.setVisibility(View.GONE);
        } else if (call.isOutgoing()) {
            rlConference.setVisibility(View.VISIBLE);
        } else {
            rlConference.setVisibility(View.GONE);
        }
    }

    /**
     * Vibration is cancelled before the ringtone check, so it stops even when no ringtone was ever
     * created.
     */
    private void stopCallerTone() {
        stopVibration();
        if (ringtone == null) return;
        if (ringtone.isPlaying()) {
            ringtone.stop();
        }
        stopRingtone();
    }

    /**
     * Follows the phone's ringer mode. Silent does nothing, vibrate starts the repeating pattern,
     * and normal loops the user's default ringtone until stopCallerTone runs.
     */
    private void handleCallerTone() {
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:

                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                startVibration();
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                Uri notificationUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
                ringtone = RingtoneManager.getRingtone(getApplicationContext(), notificationUri);
                ringtone.setLooping(true);
                ringtone.play();
                break;
        }
    }

    /**
     * Plays the default ringtone through a MediaPlayer stored in the static field, so stopRingtone
     * can later stop it and release it.
     */
    private void startRingtone() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            thePlayer = MediaPlayer.create(getApplicationContext(), notification);
            thePlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopRingtone() {
        if (thePlayer == null) return;
        if (thePlayer.isPlaying()) {
            thePlayer.stop();
            thePlayer.release();
        }
    }

    /**
     * Switches from the incoming view to the in-call view. The stored name is shown when there is
     * one, otherwise the contact's number, and the mute button is matched to the call's mute flag.
     */
    private void showCall(Call call) {
        incomingLayout.setVisibility(View.GONE);
        // name can become null when the intent has a name extra with no value, so it is reset to
        // "" before isEmpty is called.
        if (null == name) {
            name = "";
        }
        if (name.isEmpty()) {
            tvPhone.setText(call.getContact().getPhoneNumber());
        } else {
            tvPhone.setText(name);
        }
        tvStatus.setVisibility(View.GONE);
        if (call.isMute()) {
            setMute(true, getStrings(R.string.unmute));
        } else {
            setMute(false, getStrings(R.string.mute));
        }
    }

    /**
     * Elapsed call time in whole seconds, counted up by startTimer and formatted by
     * showCallDuration.
     */
    long seconds = 0;

    /**
     * The runnable posts itself again before counting, so seconds goes up by one every delay
     * milliseconds until its callbacks are removed.
     */
    private void startTimer() {
        callDurationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callDurationHandler.postDelayed(this, delay);
                seconds++;
            }
        }, delay);
    }

    private void stopTimer() {
        callDurationHandler.removeCallbacks(null);
    }

    /**
     * Formats seconds as hh:mm:ss, padding each part below 10 with a zero. For example, 3725
     * seconds gives "01:02:05".
     */
    private void showCallDuration() {
        int[] ints = splitToComponentTimes(seconds);
        int hours = ints[0];
        int mins = ints[1];
        int secs = ints[2];

        String h = hours + "";
        String m = mins + "";
        String s = secs + "";

        String duration;
        if (hours < 10) {
            h = "0" + h;
        }
        if (mins < 10) {
            m = "0" + m;
        }
        if (secs < 10) {
            s = "0" + s;
        }
        duration = h + ":" + m + ":" + s;
        tvDuration.setText(duration);
    }

    /**
     * Splits a seconds count into hours, minutes and seconds. The cast to int is applied to the
     * value before dividing. For example, 3725 gives hours 1, a remainder of 125, minutes 2 and
     * seconds 5.
     */
    public static int[] splitToComponentTimes(long biggy) {
        long longVal = biggy;
        int hours = (int) longVal / 3600;
        int remainder = (int) longVal - hours * 3600;
        int mins = remainder / 60;
        remainder = remainder - mins * 60;
        int secs = remainder;

        return new int[]{hours, mins, secs};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null saved state means the system rebuilt the activity, which
        // handleInitialConditions uses to avoid dialling twice.
        recreated = savedInstanceState != null;
        // These window flags keep the call screen on and show it above the lock screen, so an
        // incoming call can be answered without unlocking.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_caller);
        wiredHeadsetReceiver = new WiredHeadsetReceiver();
        // Views must be bound before the service connects, because handleInitialConditions writes
        // into them.
        initViews();
        // boundService is always null in a new instance, so every creation starts and binds the
        // service.
        if (boundService == null) {
            startForegroundService();
        }
        Utils.setOnClickListener(this, rvEndCall, rlMute, rlSpeaker, rlDialPad, one, two, three, four, five, six, seven, eight, nine, zero, star, hash, rlPickCall, rlDeclineCall, rlConference, rvAddConference, findViewById(R.id.tvViewMembers));
        // Keep the soft keyboard hidden while the digits field is touched
        etDigitsNew.setOnTouchListener((v, motionEvent) -> {
            // The event is passed on first so the cursor still moves to the touched spot.
            // Returning true then stops the default handling from opening the keyboard.
            v.onTouchEvent(motionEvent);
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            return true;
        });
        // A long press on zero inserts '+', the only way to type the country-code prefix that
        // rvAddConference requires.
        findViewById(R.id.zeroNew).setOnLongClickListener(v -> {
            addToPhoneNumber("+");
            return true;
        });
        // A long press on delete clears the whole field, while a plain tap removes one character.
        findViewById(R.id.ivDelete).setOnLongClickListener(v -> {
            etDigitsNew.setText("");
            return true;
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The headset receiver is registered only while the activity is visible.
        registerReceiver(wiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    @Override
    protected void onStop() {
        try {
            // Unregistering is wrapped in try because onDestroy unregisters again, and a second
            // unregister throws.
            unregisterReceiver(wiredHeadsetReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService();
        try {
            unregisterReceiver(wiredHeadsetReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open conference dialer. Only when it is already closed does back
        // unbind and leave.
        if (conferenceDialer.getVisibility() == View.VISIBLE) {
            conferenceDialer.setVisibility(View.GONE);
            return;
        }
        unbindService();
        super.onBackPressed();
    }

    private void turnSpeakerOff() {
        // Puts audio into communication mode with the earpiece before any voice is routed.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(false);
        isSpeaker = false;
    }

    /**
     * Does not change the speakerphone route. It sets the route to what it already is and makes
     * the button label and icon match.
     */
    private void speakerWork() {
        if (!audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(false);
            isSpeaker = false;
            setSpeaker(getStrings(R.string.speaker), R.drawable.ic_speaker);
        } else {
            audioManager.setSpeakerphoneOn(true);
            isSpeaker = true;
            setSpeaker(getStrings(R.string.turn_off), R.drawable.ic_speaker_off);
        }
    }

    /**
     * Closes the screen at once without asking the service to hang up. It is used when there is no
     * backend, call or endpoint left to hang up.
     */
    private void forceEndCall() {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the call notification under that id before finishing.
        notificationManager.cancel(1122);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlDialPad:
                if (dialPad.getVisibility() == View.VISIBLE) {
                    dialPad.setVisibility(View.GONE);
                    llUserInfo.setVisibility(View.VISIBLE);
                } else {
                    dialPad.setVisibility(View.VISIBLE);
                    llUserInfo.setVisibility(View.GONE);
                }
                ((TextView) findViewById(R.id.tvDigits)).setText("");
                break;
            case R.id.ivDelete:
                removeConstantStr(etDigitsNew);
                break;
            // Each keypad digit is sent as a tone on the live call and echoed in tvDigits.
            case R.id.one:
                dtmf("1");
                break;
            case R.id.two:
                dtmf("2");
                break;
            case R.id.three:
                dtmf("3");
                break;
            case R.id.four:
                dtmf("4");
                break;
            case R.id.five:
                dtmf("5");
                break;
            case R.id.six:
                dtmf("6");
                break;
            case R.id.seven:
                dtmf("7");
                break;
            case R.id.eight:
                dtmf("8");
                break;
            case R.id.nine:
                dtmf("9");
                break;
            case R.id.zero:
                dtmf("0");
                break;
            case R.id.star:
                dtmf("*");
                break;
            case R.id.hash:
                dtmf("#");
                break;
            case R.id.rlMute:
                // Mute needs both a backend and a tracked call. Without them the tap is ignored.
                if (null == backend) return;
                if (null == currentCall) return;

                if (Utils.internetCheck(CallerActivity.this)) {
                    // Both the local call and the backend's current call are updated, because
                    // currentCall can be a separate copy unpacked from the notification intent.
                    // The flag changes only when the backend reports success.
                    if (currentCall.isMute()) {
                        if (backend.unMute()) {
                            currentCall.setMute(false);
                            backend.getCurrentCall().setMute(false);
                            setMute(false, "Mute");
                        }
                    } else {
                        if (backend.mute()) {
                            currentCall.setMute(true);
                            backend.getCurrentCall().setMute(true);
                            setMute(true, "Unmute");
                        }
                    }
                } else {
                    Utils.showInternetDialog(CallerActivity.this, getStrings(R.string.no_internet_try_again));
                }
                break;
            case R.id.rlSpeaker:
                // The audio route is switched on a worker thread. setSpeaker posts the label and
                // icon update back to the UI thread.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            if (!audioManager.isSpeakerphoneOn()) {
                                audioManager.setSpeakerphoneOn(true);
                                isSpeaker = true;
                                setSpeaker(getStrings(R.string.turn_off), R.drawable.ic_speaker_off);
                            } else {
                                audioManager.setSpeakerphoneOn(false);
                                isSpeaker = false;
                                setSpeaker(getStrings(R.string.speaker), R.drawable.ic_speaker);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                thread.start();
                break;
            case R.id.rlPickCall:
                // Answering needs microphone permission. If it is missing, the permission is
                // requested and the call is answered later in onRequestPermissionsResult, once
                // permission is granted.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                        Toast.makeText(this, "Please grant permissions to record audio", Toast.LENGTH_LONG).show();
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_RECORD_AUDIO);
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_RECORD_AUDIO);
                    }
                } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    pickCall();
                }
                break;

            case R.id.rlDeclineCall:
                ((Incoming) backend.getCurrentCall().getData()).reject();
                break;

            case R.id.rlConference:
                if (conferenceDialer.getVisibility() == View.GONE) {
                    conferenceDialer.setVisibility(View.VISIBLE);
                } else {
                    conferenceDialer.setVisibility(View.GONE);
                }
                // Opening or closing the conference dialer always starts with an empty number
                // field.
                etDigitsNew.setText("");
                break;

            case R.id.rvAddConference:
                String phone = etDigitsNew.getText().toString().trim();
                if (phone.isEmpty()) return;
                // Conference numbers must start with '+'. A number without the country code is
                // refused with a message.
                if (phone.charAt(0) != '+') {
                    Utils.snackBar(this, "Please add country code!");
                    return;
                }
                // The owner id plus the current time in milliseconds gives a fresh conference
                // name. For example, owner 42 at 123456 ms gives "42_123456".
                final String conferenceName = CommonData.getUserData().getUserDetails().getBusinessOwnerId() + "_" + Calendar.getInstance().getTimeInMillis();
                // The add button is disabled until hideConferenceDialpad turns it back on, which
                // blocks a second request while one is pending.
                rvAddConference.setEnabled(false);
                // The first added number turns the call into a conference on the server. Later
                // numbers are added to the existing one.
                if (backend.getCurrentCall().isConference()) {
                    addMemberToConference(phone);
                } else {
                    initPlivoConference(conferenceName, phone);
                }
                break;

            case R.id.rvEndCall:
                // If the backend, the call or the endpoint is missing, nothing is left to hang up,
                // so the screen simply closes.
                if (null == backend) {
                    forceEndCall();
                    return;
                }

                if (null == backend.getCurrentCall()) {
                    forceEndCall();
                    return;
                }

                if (null == backend.getEndPoint()) {
                    forceEndCall();
                    return;
                }

                if (Utils.internetCheck(CallerActivity.this)) {
                    try {
                        // A conference is ended through the server, and endConference then hangs
                        // up. A plain call is hung up through the service and the screen closes at
                        // once.
                        if (backend.getCurrentCall().isConference()) {
                            endConference();
                        } else {
                            boundService.hangup(true);
                            forceEndCall();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Utils.showInternetDialog(CallerActivity.this, getStrings(R.string.no_internet_try_again));
                }
                break;
            case R.id.tvViewMembers:
                showConferenceMembersPopup();
                break;
        }
    }

    /**
     * Lists the saved conference members' numbers in a popup anchored to the view-members button.
     */
    private void showConferenceMembersPopup() {
        PopupMenu popup = new PopupMenu(this, findViewById(R.id.tvViewMembers));
        for (ConfMember confMember : CommonData.getPlivoConferenceMembers()) {
            popup.getMenu().add(confMember.getPhone());
        }
        popup.show();
    }

    /**
     * Returns "" when there is no backend or when reading the UUID throws, so callers can use the
     * result in logs and headers without a check.
     */
    private String getUUID() {
        try {
            if (null != backend) {
                return backend.getCallUUID();
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Asks the server to merge the current call and the new number into a conference with the
     * given name, sending the current call's UUID so the server can find the live leg.
     */
    private void initPlivoConference(final String conferenceName, final String phone) {
        // The dialer is hidden and the add button re-enabled before the request goes out.
        hideConferenceDialpad();
        final UserData userData = CommonData.getUserData();
        CommonParams commonParams = new CommonParams.Builder(CallerActivity.this)
                .add("X-PH-confName", conferenceName)
                .add("X-PH-userId", userData.getUserId())
                .add("X-PH-role", userData.getRole())
                .add("X-PH-businessOwnerId", userData.getUserDetails().getBusinessOwnerId())
                .add("X-PH-to", phone)
                .add("X-PH-dealId", dealId)
                .add("X-PH-from", userData.getPlivoPhoneNumber())
                .add("X-PH-callUUID", getUUID())
                .add("X-PH-sharedSecret", "<shared-secret>")
                .add("device_type", "1")
                .add("access_token", userData.getAccessToken())
                .add("role", userData.getRole())
                .add("user_id", userData.getUserId())
                .build();
        RestClient.getApiInterface(CallerActivity.this).initPlivoConference(commonParams.getMap())
                .enqueue(new ResponseResolver<BaseModel>(CallerActivity.this, false, true) {
            @Override
            public void success(BaseModel responses) {
                try {
                    // Only a successful start marks the call as a conference. Any exception in
                    // that step is dropped.
                    onConferenceInitSuccess(conferenceName, phone);
                } catch (Exception e) {

                }
            }

            @Override
            public void failure(APIError error) {
                hideConferenceDialpad();
            }
        });
    }

    /**
     * Marks the backend's call as a conference under the new name and starts a fresh saved member
     * list that holds just the first added number.
     */
    private void onConferenceInitSuccess(String conferenceName, String phone) {
        hideConferenceDialpad();
        backend.getCurrentCall().setConference(true);
        backend.getCurrentCall().setConferenceId(conferenceName);
        CommonData.savePlivoConferenceMembers(new ArrayList<>());
        addMemberToConferenceList(getConfMember(phone));
    }

    /**
     * Reads the saved member list, appends the member, saves the list back and shows the
     * view-members button. Duplicate numbers are not checked.
     */
    private void addMemberToConferenceList(ConfMember confMember) {
        ArrayList<ConfMember> members = CommonData.getPlivoConferenceMembers();
        members.add(confMember);
        CommonData.savePlivoConferenceMembers(members);
        findViewById(R.id.tvViewMembers).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The member button is shown again on return whenever saved members exist, because the
        // list outlives the activity.
        if (CommonData.getPlivoConferenceMembers().size() > 0) {
            findViewById(R.id.tvViewMembers).setVisibility(View.VISIBLE);
        }
    }

    private ConfMember getConfMember(String phone) {
        ConfMember confMember = new ConfMember();
        confMember.setPhone(phone);
        return confMember;
    }

    private void hideConferenceDialpad() {
        conferenceDialer.setVisibility(View.GONE);
        rvAddConference.setEnabled(true);
    }

    /**
     * Adds one number to the running conference. It does nothing when the call has no conference
     * id.
     */
    private void addMemberToConference(final String phone) {
        if (getConferenceId().isEmpty()) {
            return;
        }
        hideConferenceDialpad();
        final UserData userData = CommonData.getUserData();
        String conferenceName = getConferenceId();
        CommonParams commonParams = new CommonParams.Builder(CallerActivity.this)
                .add("X-PH-confName", conferenceName)
                .add("X-PH-userId", userData.getUserId())
                .add("X-PH-role", userData.getRole())
                .add("X-PH-businessOwnerId", userData.getUserDetails().getBusinessOwnerId())
                .add("X-PH-to", phone)
                .add("X-PH-sharedSecret", "<shared-secret>")
                .add("device_type", "1")
                .add("access_token", userData.getAccessToken())
                .add("role", userData.getRole())
                .add("user_id", userData.getUserId()).build();
        RestClient.getApiInterface(CallerActivity.this).addMemberToPlivoConference(commonParams.getMap())
                .enqueue(new ResponseResolver<BaseModel>(CallerActivity.this, false, false) {
            @Override
            public void success(BaseModel responses) {
                hideConferenceDialpad();
                addMemberToConferenceList(getConfMember(phone));
            }

            @Override
            public void failure(APIError error) {
                // The member is also recorded in the list when the request fails. Exceptions here
                // are dropped.
                try {
                    hideConferenceDialpad();
                    addMemberToConferenceList(getConfMember(phone));
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Ends the server-side conference, then hangs up the local leg and closes. With no conference
     * id it just closes the screen.
     */
    private void endConference() {
        if (getConferenceId().isEmpty()) {
            forceEndCall();
            return;
        }
        UserData userData = CommonData.getUserData();
        String conferenceName = getConferenceId();
        CommonParams commonParams = new CommonParams.Builder(CallerActivity.this)
                .add("X-PH-confName", conferenceName)
                .add("device_type", "1")
                .add("access_token", userData.getAccessToken())
                .add("role", userData.getRole())
                .add("user_id", userData.getUserId()).build();
        RestClient.getApiInterface(CallerActivity.this).endPlivoConference(commonParams.getMap())
                .enqueue(new ResponseResolver<BaseModel>(CallerActivity.this, false, false) {
            @Override
            public void success(BaseModel responses) {
                // Success and failure take the same steps: clear the saved members, hang up
                // through the service when possible, then close.
                clearConfMembers();
                // Both operands are plain null comparisons, so the non-short-circuit & gives the
                // same result as &&.
                if ((backend != null) & (boundService != null)) {
                    boundService.hangup(false);
                }
                endCall("");
            }

            @Override
            public void failure(APIError error) {
                clearConfMembers();

                if ((backend != null) & (boundService != null)) {
                    boundService.hangup(false);
                }

                endCall("");
            }
        });
    }

    private void clearConfMembers() {
        CommonData.savePlivoConferenceMembers(new ArrayList<>());
    }

    /**
     * Any exception, such as a null backend after endCall, gives "". Callers treat that as "not a
     * conference".
     */
    private String getConferenceId() {
        try {
            return backend.getCurrentCall().getConferenceId();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Sends the number's digits, without '+', as tones on the call, then points the shared
     * signalling client at the conference room and starts it with this activity as listener.
     */
    private void initSocket(String conferenceName, String number) {
        try {
            String phone = number.replace("+", "");
            backend.dtmf(phone);
            SignallingClient.getInstance().setRoomId(conferenceName);
            SignallingClient.getInstance().init(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the conference name, access token and role as JSON. putOpt leaves out a key whose
     * value is null.
     */
    private JSONObject getConferenceObject(String confName) {
        JSONObject object = new JSONObject();
        try {
            object.putOpt("conf_name", confName);
            object.putOpt("access_token", CommonData.getUserData().getAccessToken());
            object.putOpt("role", CommonData.getUserData().getRole());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    private void pickCall() {
        backend.answer();
    }

    /**
     * Adds the digit to the on-screen record and sends it as a tone on the live call.
     */
    private void dtmf(String digit) {
        TextView textView = ((TextView) findViewById(R.id.tvDigits));
        textView.setText(textView.getText().toString() + digit);
        backend.dtmf(digit);
    }

    /**
     * Updates the label and icon on the UI thread. A muted call shows the unmute icon, so the
     * button shows what a tap will do.
     */
    private void setMute(final boolean isMute, final String muteStatus) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.tvMute)).setText(muteStatus);
                if (!isMute) {
                    ((ImageView) findViewById(R.id.ivMute)).setImageResource(R.drawable.ic_mute);
                } else {
                    ((ImageView) findViewById(R.id.ivMute)).setImageResource(R.drawable.ic_unmute);
                }
            }
        });
    }

    private void setSpeaker(final String speakerStatus, final int resource) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.tvSpeaker)).setText(speakerStatus);
                ((ImageView) findViewById(R.id.ivSpeaker)).setImageResource(resource);
            }
        });
    }

    /**
     * Maps each key of the conference dialer to the character it inserts at the cursor in the
     * number field.
     */
    public void addDigit(View view) {
        switch (view.getId()) {
            case R.id.oneNew:
                addToPhoneNumber("1");
                break;
            case R.id.twoNew:
                addToPhoneNumber("2");
                break;
            case R.id.threeNew:
                addToPhoneNumber("3");
                break;
            case R.id.fourNew:
                addToPhoneNumber("4");
                break;
            case R.id.fiveNew:
                addToPhoneNumber("5");
                break;
            case R.id.sixNew:
                addToPhoneNumber("6");
                break;
            case R.id.sevenNew:
                addToPhoneNumber("7");
                break;
            case R.id.eightNew:
                addToPhoneNumber("8");
                break;
            case R.id.nineNew:
                addToPhoneNumber("9");
                break;
            case R.id.zeroNew:
                addToPhoneNumber("0");
                break;
            case R.id.starNew:
                addToPhoneNumber("*");
                break;
            case R.id.hashNew:
                addToPhoneNumber("#");
                break;
        }
    }

    private void addToPhoneNumber(String val) {
        insertConstantStr(val);
    }

    /**
     * Inserts at the cursor and moves the cursor after the new text. For example, "123" with the
     * cursor at 1 and "9" gives "1923" with the cursor at 2. A negative selection, meaning no
     * cursor, inserts at the start.
     */
    public void insertConstantStr(String constantStr) {
        String message = etDigitsNew.getText().toString();
        StringBuilder sb = new StringBuilder(message);
        int insertPoint;
        if (etDigitsNew.getSelectionStart() >= 0) {
            insertPoint = etDigitsNew.getSelectionStart();
        } else {
            insertPoint = 0;
        }
        sb.insert(insertPoint, constantStr);
        etDigitsNew.setText(sb.toString());
        etDigitsNew.setSelection(insertPoint + constantStr.length());
    }

    /**
     * Deletes the character just before the selection end and moves the cursor back one. For
     * example, "1923" with the cursor at 2 gives "123" with the cursor at 1. Nothing happens at
     * position 0 or on an empty field.
     */
    public void removeConstantStr(EditText etText) {
        String message = etText.getText().toString();
        int cursor = etText.getSelectionEnd();
        if (cursor > 0 && message.length() > 0) {
            etText.setText(message.substring(0, cursor - 1) + message.substring(cursor, message.length()));
            if (cursor > 0) {
                etText.setSelection(cursor - 1);
            }
        }
    }

    /**
     * Common close path for every ended state. It hangs up through the service only while bound,
     * then updates the UI and schedules finish.
     */
    private void endCall(final String status) {
        try {
            if (null != boundService) {
                if (isBound) {
                    boundService.hangup(false);
                }
            }
            runOnUiThread(() -> {
                // Setting backend to null makes later handlers see no call, for example in
                // getConferenceId and the end-call button checks.
                backend = null;
                stopTimer();
                tvStatus.setText(status);
                optionsParent.setVisibility(View.INVISIBLE);
                rvEndCall.setVisibility(View.INVISIBLE);
                // Finish is delayed so the final status text stays visible briefly.
                killActivity();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void killActivity() {
        // The handler posts to the thread that calls this method. It is reached from the UI
        // thread, so finish runs there after 500 ms.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            finish();
        }, 500);
    }


    private void initViews() {
        tvStatus = (TextView) findViewById(R.id.tvStatus);
        tvPhone = (TextView) findViewById(R.id.tvPhone);
        optionsParent = (LinearLayout) findViewById(R.id.optionsParent);
        rvEndCall = (RelativeLayout) findViewById(R.id.rvEndCall);
        rlSpeaker = (RelativeLayout) findViewById(R.id.rlSpeaker);
        rlMute = (RelativeLayout) findViewById(R.id.rlMute);
        rlHold = (RelativeLayout) findViewById(R.id.rlHold);
        rlDialPad = (RelativeLayout) findViewById(R.id.rlDialPad);
        dialPad = (LinearLayout) findViewById(R.id.dialPad);
        one = (TextView) findViewById(R.id.one);
        two = (TextView) findViewById(R.id.two);
        three = (TextView) findViewById(R.id.three);
        four = (TextView) findViewById(R.id.four);
        five = (TextView) findViewById(R.id.five);
        six = (TextView) findViewById(R.id.six);
        seven = (TextView) findViewById(R.id.seven);
        eight = (TextView) findViewById(R.id.eight);
        nine = (TextView) findViewById(R.id.nine);
        zero = (TextView) findViewById(R.id.zero);
        star = (TextView) findViewById(R.id.star);
        hash = (TextView) findViewById(R.id.hash);
        llUserInfo = (LinearLayout) findViewById(R.id.llUserInfo);
        tvDuration = (TextView) findViewById(R.id.tvDuration);
        rlConference = (RelativeLayout) findViewById(R.id.rlConference);
        conferenceDialer = (RelativeLayout) findViewById(R.id.conferenceDialer);
        etDigitsNew = (EditText) findViewById(R.id.etDigitsNew);
        rvAddConference = (RelativeLayout) findViewById(R.id.rvAddConference);
        tagGroup = (TagView) findViewById(R.id.tag_view);
        incomingLayout = (RelativeLayout) findViewById(R.id.incomingLayout);
        rlPickCall = (RelativeLayout) findViewById(R.id.rlPickCall);
        rlDeclineCall = (RelativeLayout) findViewById(R.id.rlDeclineCall);
    }

    /**
     * Posts an ongoing call notification. Its hang-up action sends a "HANGUP" broadcast, and
     * tapping it reopens this activity with the call attached under the key that
     * handleInitialConditions reads.
     */
    private void showCallPush(Call call) {
        // The channel must exist before the notification is posted on Android 8 and later, and its
        // id must match the one given to the builder.
        createChannel();

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "bulbul_notification_channel")
                        .setSmallIcon(MyDataClass.getInstance().getNotificationIcon())
                        .setContentTitle("Bulbul Call!")
                        .setAutoCancel(true)
                        .setContentText("Call in progress with " + call.getContact().getPhoneNumber())
                        .setOngoing(true);

        Intent hangupIntent = new Intent();
        hangupIntent.setAction("HANGUP");
        PendingIntent hangupPendingIntent = PendingIntent.getBroadcast(this, 12345, hangupIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.addAction(R.drawable.ic_call_end, getStrings(R.string.hangup).toUpperCase(), hangupPendingIntent);

        Intent intent = new Intent(this, CallerActivity.class);
        // NEW_TASK together with CLEAR_TOP reuses the call screen if it is already on the stack
        // rather than opening a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("ONGOING_CALL_FROM_PUSH ", call);

        PendingIntent pi;
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(intent);
        pi = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(pi);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(1, mBuilder.build());
    }

    /**
     * Schedules a repeating wake-up broadcast to the call tracker receiver about every 500 ms,
     * starting now. Nothing is scheduled while a call is already ongoing.
     */
    private void startingBackgroundService() {
        if (ongoingCall) {
            return;
        }
        Intent alarmIntent = new Intent(this.getApplicationContext(), CallTrackerReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same pending intent, so running this
        // again replaces the earlier schedule rather than adding another.
        PendingIntent pending = PendingIntent.getBroadcast(this.getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        long current = System.currentTimeMillis();
        AlarmManager alarmMgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

        // Inexact repeating lets the system batch these alarms, so the real interval can be far
        // longer than 500 ms.
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, current,
                500, pending);
    }

    @Override
    public void createChannel() {
        // Notification channels are only available in OREO and higher.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create a notification manager object.
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Create the NotificationChannel with all the parameters.
            NotificationChannel notificationChannel = new NotificationChannel
                    ("bulbul_notification_channel",
                            "Notifications",
                            NotificationManager.IMPORTANCE_DEFAULT);

            // Creating a channel that already exists does not create a second one, so calling this
            // before every notification is harmless.
            notificationChannel.setDescription(getStrings(R.string.app_name) + " Calling");
            notificationManager.createNotificationChannel
                    (notificationChannel);


        }
    }

    private void startVibration() {
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Start without a delay
// Each element then alternates between vibrate, sleep, vibrate, sleep...
        long[] pattern = {0, 1000, 1000};

// The '0' here means to repeat indefinitely
// '0' is actually the index at which the pattern keeps repeating from (the start)
        vibrator.vibrate(pattern, 0);
    }

    /**
     * The vibrator is fetched again because the field stays null when vibration never started, and
     * stopCallerTone calls this on every update.
     */
    private void stopVibration() {
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();
    }

    @Override
    public void onAuthenticationSuccess() {
        // Once signalling authentication succeeds, the room is created for the conference set up
        // in initSocket.
        SignallingClient.getInstance().createRoom();
    }

    /**
     * The remaining signalling callbacks need no action on this screen.
     */
    @Override
    public void onCreatedRoom() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Answers the ringing call only when the microphone permission was just granted. An
            // empty result array means the request was cancelled and counts as a denial.
            case MY_PERMISSIONS_RECORD_AUDIO: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    pickCall();

                } else {
                    Toast.makeText(this, "Permissions Denied to record audio", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onJoinedRoom() {

    }

    @Override
    public void onNewPeerJoined() {

    }

    @Override
    public void onRemoteHangUp(String msg) {

    }
}
