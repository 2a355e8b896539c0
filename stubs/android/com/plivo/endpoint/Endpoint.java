// Stand-in for the Plivo endpoint SDK (VoIP calling), which no registry serves: a plain telephony
// service and device. A login with a user name and password registers; an outgoing call rings and
// is answered by the far end RING_MILLIS later; a relayed push becomes an incoming call. Every
// event reaches the EventListener on the main looper. No audio is carried.
package com.plivo.endpoint;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.Map;

public class Endpoint {

    /**
     * How long an outgoing call rings before the far end answers it.
     */
    public static final long RING_MILLIS = 2000;

    final EventListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean registered;
    private String callUUID;

    private Endpoint(EventListener listener) {
        this.listener = listener;
    }

    public static Endpoint newInstance(boolean debug, EventListener listener) {
        return new Endpoint(listener);
    }

    /**
     * Registration here never expires, so the timeout is not used.
     */
    public void setRegTimeout(int seconds) {
    }

    /**
     * Registers when both user name and password are given; the result is returned at once and
     * reported through onLogin or onLoginFailed.
     */
    public boolean login(String username, String password, String deviceToken) {
        registered = !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
        post(registered ? listener::onLogin : listener::onLoginFailed);
        return registered;
    }

    public boolean logout() {
        registered = false;
        post(listener::onLogout);
        return true;
    }

    /**
     * Drops the registration and forgets the last call, without reporting anything.
     */
    public void resetEndpoint() {
        registered = false;
        callUUID = null;
    }

    public boolean getRegistered() {
        return registered;
    }

    /**
     * The id of the last call made or received, or null before any.
     */
    public String getCallUUID() {
        return callUUID;
    }

    public Outgoing createOutgoingCall() {
        return new Outgoing(this);
    }

    /**
     * Turns a call push into a ringing incoming call. Each "X-PH-..." entry of the push becomes a
     * "key":"value" pair of the call's header, which is how the caller's custom headers arrive.
     */
    public void relayVoipPushNotification(Map<String, String> data) {
        StringBuilder header = new StringBuilder();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (entry.getKey().startsWith("X-PH-")) {
                if (header.length() > 0) {
                    header.append(',');
                }
                header.append(JSONObject.quote(entry.getKey())).append(':')
                        .append(JSONObject.quote(entry.getValue()));
            }
        }
        Incoming incoming = new Incoming(this, header.toString());
        started(incoming);
        post(() -> listener.onIncomingCall(incoming));
    }

    void started(EndpointCall call) {
        callUUID = call.getCallId();
    }

    void post(Runnable event) {
        handler.post(event);
    }

    void postDelayed(Runnable event, long millis) {
        handler.postDelayed(event, millis);
    }
}
