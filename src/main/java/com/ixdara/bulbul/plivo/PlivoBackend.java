package com.ixdara.bulbul.plivo;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.layer.plivo.PlivoCallStack;
import com.ixdara.bulbul.models.Call;
import com.ixdara.bulbul.models.Contact;
import com.ixdara.bulbul.models.User;
import com.ixdara.bulbul.utility.Utils;
import com.plivo.endpoint.Endpoint;
import com.plivo.endpoint.EventListener;
import com.plivo.endpoint.Incoming;
import com.plivo.endpoint.Outgoing;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Bridges Plivo endpoint events to the PlivoCallStack. Every call event adds, updates or removes a
 * Call in the stack, and the CallStackListener is always told about the current call.
 */
public class PlivoBackend implements EventListener {

    private static final String TAG = PlivoBackend.class.getSimpleName();

    /**
     * Ten minutes in seconds, 10 * 60 = 600, as passed to setRegTimeout.
     */
    private static final int LOGIN_TIMEOUT = (int) TimeUnit.MINUTES.toSeconds(10);

    private PlivoCallStack callStack;

    private Endpoint endpoint; // Plivo API end point
    private PlivoBackendListener.LoginListener loginListener;  // login listener
    private PlivoBackendListener.LogoutListener logoutListener;
    private PlivoBackendListener.CallStackListener callStackListener;
    private PlivoBackendListener.DTMFListener incomingDTMFListener;
    private PlivoBackendListener.OutgoingCallListener outgoingCallListener;
    private Context context;

    /**
     * Created without a Looper argument, so it binds to the constructing thread's looper. The
     * ringing timeout therefore runs on that thread, and construction needs a thread with a
     * looper.
     */
    private Handler handler = new Handler();

    public PlivoBackend(Context context, PlivoCallStack callStack) {
        this.context = context;
        this.callStack = callStack;
    }

    /**
     * This performs a fresh login with the stored Plivo user rather than reading a state flag. Any
     * exception, such as no stored user, gives false.
     */
    public boolean isLogin() {
        try {
            User user = CommonData.getPlivoUser();
            return getEndPoint().login(user.getUsername(), user.getPassword(), user.getDeviceToken());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Set call stack listener,
     * This listener will be notify on call stack change
     *
     * @param callStackListener
     */
    public void setCallStackListener(PlivoBackendListener.CallStackListener callStackListener) {
        this.callStackListener = callStackListener;
    }

    /**
     * Set DTMF listener,
     * This listener will be notify on incoming DTMF change
     *
     * @param incomingDTMFListener
     */
    public void setIncomingDTMFListener(PlivoBackendListener.DTMFListener incomingDTMFListener) {
        this.incomingDTMFListener = incomingDTMFListener;
    }


    /**
     * Get end point.
     * if end point is null then create new end point.
     *
     * @return endpoint
     */
    public Endpoint getEndPoint() {
        // The endpoint is created once, on first use, and this object receives all of its events.
        if (endpoint == null) {
            endpoint = Endpoint.newInstance(true, this);
        }
        return endpoint;
    }

    /**
     * Login with PlivoBackend API
     *
     * @param userName
     * @param password
     * @param uuid
     * @param listener
     */
    public void login(String userName, String password, String uuid, PlivoBackendListener.LoginListener listener) {
        // The listener gets only the value Endpoint.login returns, and it gets it synchronously.
        // onLogin and onLoginFailed below do nothing, so no later result reaches it. The listener
        // must not be null.
        loginListener = listener;
        getEndPoint().setRegTimeout(LOGIN_TIMEOUT);
        if (getEndPoint().login(userName, password, uuid)) {
            listener.onLogin(true);
        } else {
            listener.onLogin(false);
        }
    }

    /**
     * Overload login method
     *
     * @param activity
     * @param userName
     * @param password
     * @param uuid
     * @param listener
     */
    public void login(Activity activity, String userName, String password, String uuid, PlivoBackendListener.LoginListener listener) {
        loginListener = listener;
        getEndPoint().setRegTimeout(LOGIN_TIMEOUT);
        if (getEndPoint().login(userName, password, uuid)) {
            listener.onLogin(true);
        } else {
            listener.onLogin(false);
        }
    }

    /**
     * Logout from Plivo
     *
     * @param listener notify on successfully userLogout or failed
     */
    public void logout(PlivoBackendListener.LogoutListener listener) {
        // A failed reset is only printed, so logout is still attempted. Failure is reported at
        // once; success arrives later through onLogout.
        logoutListener = listener;
        try {
            getEndPoint().resetEndpoint();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!getEndPoint().logout()) {
            logoutListener.onLogoutFailed();
        }
    }

    /**
     * Never returns null: gives "" when there is no call UUID or the endpoint throws.
     */
    public String getCallUUID() {
        try {
            String uuid = getEndPoint().getCallUUID();
            if (uuid == null) {
                uuid = "";
            }
            return uuid;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Mute mic
     *
     * @return return true on success or else false
     */
    public boolean mute() {
        // Routes to the Incoming or Outgoing object depending on the current call's direction.
        if (getCurrentCall() == null) {
            return false;
        }

        if (getCurrentCall().isIncoming()) {
            return incoming().mute();
        }

        return outgoing().mute();
    }

    /**
     * Un-mute mic
     *
     * @return true on success or else false
     */
    public boolean unMute() {
        if (getCurrentCall() == null) {
            return false;
        }

        if (getCurrentCall().isIncoming()) {
            return incoming().unmute();
        }

        return outgoing().unmute();
    }


    /**
     * Answer incoming call
     */
    public void answer() {
        // Only a successful answer marks the call ANSWERED, notifies the listener and cancels the
        // ringing timeout.
        if (incoming() == null) {
            return;
        }
        if (incoming().answer()) {
            getCurrentCall().setState(Call.STATE.ANSWERED);
            notifyCallStackChange(getCurrentCall());
            cancelRingingTimeout(getCurrentCall().getId());
        }
    }

    /**
     * Initiate call
     *
     * @param toUserName
     * @param customHeaders
     * @param outgoingCallListener
     */
    public void call(String toUserName, Map<String, String> customHeaders, PlivoBackendListener.OutgoingCallListener outgoingCallListener) {
        // The result of callH is not checked. The Call enters the stack later, through
        // onOutgoingCall.
        this.outgoingCallListener = outgoingCallListener;
        Outgoing outgoingCall = getEndPoint().createOutgoingCall();

        if (outgoingCall != null) {
            try {
                outgoingCall.callH(toUserName, customHeaders);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receive PlivoBackend logout
     */
    @Override
    public void onLogout() {
        if (logoutListener != null) {
            try {
                logoutListener.logout();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This will receive DTMF digits and send it to related listeners
     *
     * @param digit
     */
    @Override
    public void onIncomingDigitNotification(String digit) {
        if (TextUtils.isEmpty(digit)) {
            return;
        }

        // "-6" becomes "*" and "-13" becomes "#". Every other string is passed through unchanged.
        if (digit.equals("-6")) {
            digit = "*";
        } else if (digit.equals("-13")) {
            digit = "#";
        }

        notifyDTMF(digit);
    }

    /**
     * Notify DTMF to listeners
     *
     * @param digit DTMF string
     */
    protected void notifyDTMF(String digit) {
        if (incomingDTMFListener != null) {
            incomingDTMFListener.onDTMFReceived(digit);
        }
    }

    /**
     * Handle when receive incoming call
     * Notify {@link PlivoBackendListener.CallStackListener} for call notification
     *
     * @param incoming
     */
    @Override
    public void onIncomingCall(Incoming incoming) {
        // An incoming call enters the stack as RINGING. Its contact, deal id and tags all come
        // from the header string.
        addToCallStack(new Call.Builder()
                .setId(incoming.getCallId())
                .setType(Call.TYPE.INCOMING)
                .setState(Call.STATE.RINGING)
                .setContact(getPlivoContact(incoming.getHeader()))
                .setData(incoming)
                .setDealId(getDealId(incoming.getHeader()))
                .setTags(getTags(incoming.getHeader()))
                .setConference(false)
                .setConferenceId("")
                .build());

        // Unless answer, hangup, reject or invalid cancels it first, the timeout terminates
        // this call. Each call has its own timeout, so cancelling one leaves the others pending.
        startRingingTimeout(incoming.getCallId());
    }

    /**
     * The header is wrapped in braces to parse as a JSON object, so it must be comma-separated
     * "key":"value" pairs. Any parse failure leaves the name "".
     */
    private Contact getPlivoContact(String header) {

        String name = "";

        try {
            // Creating JSON object
            JSONObject headerObject = new JSONObject("{" + header + "}");

            // The name header is preferred over the phone header, and the lowercase spelling over
            // the uppercase one.
            if (headerObject.has("X-PH-nameApp"))
                name = headerObject.getString("X-PH-nameApp");
            else if (headerObject.has("X-PH-NAMEAPP"))
                name = headerObject.getString("X-PH-NAMEAPP");
            else if (headerObject.has("X-PH-phoneApp"))
                name = headerObject.getString("X-PH-phoneApp");
            else if (headerObject.has("X-PH-PHONEAPP"))
                name = headerObject.getString("X-PH-PHONEAPP");

            if (headerObject.has("X-PH-phoneApp"))
                headerObject.getString("X-PH-phoneApp");
            else if (headerObject.has("X-PH-PHONEAPP"))
                headerObject.getString("X-PH-PHONEAPP");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The same string is used as both name and phone number.
        return new Contact.Builder().setName(name).setPhoneNumber(name).build();
    }

    /**
     * Get Deal Id from Header data, There is not issue is It is empty.
     *
     * @param header
     * @return Returns Deal Id
     */
    private String getDealId(String header) {

        // Stays "" when the header has no deal id key or cannot be parsed.
        String dealId = "";

        try {
            // Creating JSON object
            JSONObject headerObject = new JSONObject("{" + header + "}");

            if (headerObject.has("X-PH-dealid"))
                dealId = headerObject.getString("X-PH-dealid");
            else if (headerObject.has("X-PH-DEALID"))
                dealId = headerObject.getString("X-PH-DEALID");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return dealId;
    }

    private ArrayList<String> getTags(String header) {

        // Collects at most two tags, tag1 before tag2, with the lowercase key winning. For
        // example, "X-PH-tag1":"a","X-PH-TAG2":"b" gives [a, b]. A failure after tag1 keeps tag1.
        ArrayList<String> tags = new ArrayList<>();

        try {
            // Creating JSON object
            JSONObject headerObject = new JSONObject("{" + header + "}");

            if (headerObject.has("X-PH-tag1"))
                tags.add(headerObject.getString("X-PH-tag1"));
            else if (headerObject.has("X-PH-TAG1"))
                tags.add(headerObject.getString("X-PH-TAG1"));

            if (headerObject.has("X-PH-tag2"))
                tags.add(headerObject.getString("X-PH-tag2"));
            else if (headerObject.has("X-PH-TAG2"))
                tags.add(headerObject.getString("X-PH-TAG2"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return tags;
    }

    /**
     * Notify when incoming call is invalid
     *
     * @param incoming
     */
    @Override
    public void onIncomingCallInvalid(Incoming incoming) {
    }

    /**
     * Notify when incoming call hangup
     *
     * @param incoming
     */
    @Override
    public void onIncomingCallHangup(Incoming incoming) {
        // The notification is cleared before the lookup, so it goes away even when the call is not
        // in the stack.
        clearCallPush();
        Call call = getCall(incoming.getCallId());
        if (call != null) {
            call.setState(Call.STATE.HANGUP);
            removeFromCallStack(call);
        }
        cancelRingingTimeout(incoming.getCallId());
    }

    /**
     * Notify when incoming call is rejected.
     *
     * @param incoming
     */
    @Override
    public void onIncomingCallRejected(Incoming incoming) {
        Call call = getCall(incoming.getCallId());
        if (call != null) {
            call.setState(Call.STATE.REJECTED);
            removeFromCallStack(call);
        }
        cancelRingingTimeout(incoming.getCallId());
    }

    /**
     * Returns null when the id is not in the stack.
     */
    protected Call getCall(String callId) {
        return callStack.getCall(callId);
    }

    /**
     * Notify when outgoing call is initialize.
     *
     * @param outgoing
     */
    @Override
    public void onOutgoingCall(Outgoing outgoing) {
        // The contact is looked up from the user part of the SIP "to" URI; see to().
        addToCallStack(new Call.Builder()
                .setId(outgoing.getCallId())
                .setType(Call.TYPE.OUTGOING)
                .setState(Call.STATE.RINGING)
                .setContact(Utils.getContact(context, to(outgoing.getToContact())))
                .setData(outgoing)
                .setCallId(outgoing.getCallId())
                .setConference(false)
                .setConferenceId("")
                .build());

        startRingingTimeout(outgoing.getCallId());
    }

    /**
     * Notify when outgoing call is answered.
     *
     * @param outgoing
     */
    @Override
    public void onOutgoingCallAnswered(Outgoing outgoing) {
        Call call = getCall(outgoing.getCallId());
        if (call != null) {
            call.setCallId(outgoing.getCallId());
            call.setState(Call.STATE.ANSWERED);
        }
        cancelRingingTimeout(outgoing.getCallId());
        // When the call was not found, call is null and notifyCallStackChange ignores it.
        notifyCallStackChange(call);
    }

    /**
     * Notify when out going call is rejected.
     *
     * @param outgoing
     */
    @Override
    public void onOutgoingCallRejected(Outgoing outgoing) {
        Call call = getCall(outgoing.getCallId());
        if (call != null) {
            call.setState(Call.STATE.REJECTED);
            removeFromCallStack(call);
        }
        cancelRingingTimeout(outgoing.getCallId());
    }

    /**
     * Notify  when out going call is hungup
     *
     * @param outgoing
     */
    @Override
    public void onOutgoingCallHangup(Outgoing outgoing) {
        clearCallPush();
        Call call = getCall(outgoing.getCallId());
        if (call != null) {
            call.setState(Call.STATE.HANGUP);
            removeFromCallStack(call);
        }
        cancelRingingTimeout(outgoing.getCallId());
    }

    /**
     * Notify when out going call is invalid
     *
     * @param outgoing
     */
    @Override
    public void onOutgoingCallInvalid(Outgoing outgoing) {
        Call call = getCall(outgoing.getCallId());
        if (call != null) {
            call.setState(Call.STATE.INVALID);
            removeFromCallStack(call);
        }
        cancelRingingTimeout(outgoing.getCallId());
    }

    /**
     * Notify when successfully login
     */
    @Override
    public void onLogin() {
    }

    /**
     * Notify when login failed
     */
    @Override
    public void onLoginFailed() {
    }

    /**
     * Notify mediaMetrics
     *
     * @param eventHash
     */
    @Override
    public void mediaMetrics(HashMap eventHash) {
    }

    private final Map<String, Runnable> ringingTimeouts = Collections.synchronizedMap(new HashMap<>());

    /**
     * This will handle ringing timeout.
     * When the call keeps ringing too long, that call is terminated.
     */
    private void startRingingTimeout(String callId) {
        Runnable timeout = () -> {
            ringingTimeouts.remove(callId);
            Call call = getCall(callId);
            if (call != null) {
                if (call.isIncoming()) {
                    ((Incoming) call.getData()).reject();
                } else {
                    ((Outgoing) call.getData()).hangup();
                }
                removeFromCallStack(call);
            }
        };
        ringingTimeouts.put(callId, timeout);
        handler.postDelayed(timeout, Call.CALL_RINGING_TIMEOUT);
    }

    private void cancelRingingTimeout(String callId) {
        Runnable timeout = ringingTimeouts.remove(callId);
        if (timeout != null) {
            handler.removeCallbacks(timeout);
        }
    }

    /**
     * Only local state changes here: the stack entry is removed but nothing is sent to the
     * endpoint.
     */
    public void endCall(String callId) {
        clearCallPush();
        Call call = getCall(callId);
        if (call != null) {
            call.setState(Call.STATE.HANGUP);
            removeFromCallStack(call);
        }
        cancelRingingTimeout(callId);
    }

    /**
     * Initiate outgoing call
     *
     * @param toNumber
     * @param extraHeaders
     * @return
     */
    public boolean outCall(String toNumber, Map<String, String> extraHeaders) {
        // Unlike call(), this stores no listener and returns the callH result directly.
        Outgoing out = createOutgoing();
        if (out != null) {
            return out.callH(toNumber, extraHeaders);
        }
        return false;
    }

    private Outgoing createOutgoing() {
        return getEndPoint().createOutgoingCall();
    }

    /**
     * Falls back to fromUri, then to "". A quoted display name is cut out: "abc" <sip:abc@host>
     * gives abc.
     */
    private String from(String fromContact, String fromUri) {
        if (TextUtils.isEmpty(fromContact)) {
            if (TextUtils.isEmpty(fromUri)) {
                fromContact = "";
            } else {
                fromContact = fromUri;
            }
        }

        if (fromContact.contains("\"")) {
            fromContact = fromContact.substring(fromContact.indexOf("\"") + 1,
                    fromContact.lastIndexOf("\""));
        }

        return fromContact;
    }

    /**
     * Parse contact from toContact.
     *
     * @param toContact
     */
    private String to(String toContact) {
        // Expects a URI with '@' after ':'. For example, "sip:1234@host" gives "1234".
        return TextUtils.isEmpty(toContact) ? "" : toContact.substring(toContact.indexOf(":") + 1, toContact.indexOf("@"));
    }

    /**
     * Terminate call
     */
    public void terminateCall() {
        // An incoming call is rejected and an outgoing one hung up. The call is removed from the
        // stack whatever the endpoint returns.
        Call call = getCurrentCall();
        if (call != null) {
            if (call.isIncoming()) {
                reject();
            } else {
                hangUp();
            }
            removeFromCallStack(call);
        }
    }

    /**
     * Add new call to the call stack
     *
     * @param call
     */
    protected void addToCallStack(Call call) {
        // Listeners hear only when the stack reports a change, so a duplicate add or remove is
        // silent.
        if (callStack.addToCallStack(call)) {
            notifyCallStackChange(call);
        }
    }

    /**
     * Remove call from call stack
     *
     * @param call
     */
    protected void removeFromCallStack(Call call) {
        if (callStack.removeFromCallStack(call)) {
            notifyCallStackChange(call);
        }
    }

    /**
     * Notify call to the registered listeners
     *
     * @param call new call changes
     */
    protected void notifyCallStackChange(Call call) {
        if (call == null) return;
        notifyWhenCurrent(call);
    }

    /**
     * Notify call to @CallStackListener only if {@param call} is current call
     * If not than notify current call
     *
     * @param call
     */
    private void notifyWhenCurrent(Call call) {
        if (call == null) return;
        // When another call is current, the listener gets that call instead. A change to a
        // background call thus still refreshes the current one.
        if (getCurrentCall() != null && !getCurrentCall().getId().equals(call.getId())) {
            notifyDirect(getCurrentCall());
        } else {
            notifyDirect(call);
        }
    }

    /**
     * Send call to @CallStackListener
     *
     * @param call
     */
    private void notifyDirect(Call call) {
        if (callStackListener != null) {
            callStackListener.onCallChanged(call);
        }
    }

    /**
     * Reject PlivoBackend call
     */
    public void reject() {
        incoming().reject();
    }


    /**
     * Send DTMF to remote end
     *
     * @param digits DTMF string
     */
    public boolean dtmf(String digits) {
        try {
            // Any exception, including having no current call, gives false.
            if (getCurrentCall().isIncoming()) {
                return incoming().sendDigits(digits);
            } else {
                return outgoing().sendDigits(digits);
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Hangup PlivoBackend call
     */
    public boolean hangUp() {
        Call call = getCurrentCall();
        if (call == null) {
            return false;
        }
        if (call.isIncoming()) {
            return incoming().hangup();
        }
        return outgoing().hangup();
    }

    /**
     * Cast current call to Outgoing and returns it.
     *
     * @return PlivoBackend {@link Outgoing}, return null when cast is failed
     */
    public Outgoing outgoing() {
        try {
            return (Outgoing) getCurrentCall().getData();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Cast current call to Incoming and returns it.
     *
     * @return PlivoBackend {@link Incoming}, return null when cast is failed
     */
    public Incoming incoming() {
        try {
            return (Incoming) getCurrentCall().getData();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Get current call form stack
     *
     * @return current call, return null when no call available
     */
    public Call getCurrentCall() {
        // The stack is queried twice, once for the log and once for the return value.
        Call call = callStack.getCurrentCall();
        if (call != null)
            Log.d(TAG, "getCurrentCall " + call.getId() + " " + call.getType() + " " + call.getState());
        return callStack.getCurrentCall();
    }


    /*Android record functions*/


    /**
     * Clear phone call notification
     */
    public void clearCallPush() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes only a notification posted with this same id and no tag.
        nm.cancel(1122);
    }


    private MediaRecorder recorder;
    File audiofile = null;

    /**
     * Start recording
     *
     * @param context Context obj
     * @throws IOException if the recorder cannot be prepared.
     */
    public void startRecording(Context context) throws IOException {

        // The file goes in the external storage root: "bulbul-recording", a generated part, then
        // the millis and ".3gp". If it cannot be created, no recorder is started and stopRecording
        // must not be called.
        File sampleDir = Environment.getExternalStorageDirectory();
        try {
            audiofile = File.createTempFile("bulbul-recording", "" + Calendar.getInstance().getTimeInMillis() + ".3gp", sampleDir);
        } catch (IOException e) {
            Log.e(TAG, "external storage access error");
            return;
        }
        // start recording
        recorder = new MediaRecorder();
        // MediaRecorder requires this order: source, format, encoder, output file, prepare, start.
        // Any other order throws IllegalStateException.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(audiofile.getAbsolutePath());
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            recorder.release();
            throw e;
        }
    }

    public void stopRecording(Context context) {
        // Valid only after a successful startRecording. The recorder is released, so a new
        // recording needs startRecording again.
        try {
            recorder.stop();
        } finally {
            recorder.release();
        }
        addRecordingToMediaLibrary(context);
    }

    /**
     * Register recorded audio file to android phone library
     *
     * @param context Context obj
     */
    protected void addRecordingToMediaLibrary(Context context) {
        ContentValues values = new ContentValues(4);
        long current = System.currentTimeMillis();
        values.put(MediaStore.Audio.Media.TITLE, "audio" + audiofile.getName());
        // DATE_ADDED is in seconds: 5,500 ms becomes 5.
        values.put(MediaStore.Audio.Media.DATE_ADDED, (int) (current / 1000));
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/3gpp");
        values.put(MediaStore.Audio.Media.DATA, audiofile.getAbsolutePath());
        ContentResolver contentResolver = context.getContentResolver();
        Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri newUri = contentResolver.insert(base, values);
        // Asks the media scanner to scan the newly inserted entry.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri));
    }

}
