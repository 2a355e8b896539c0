// Part of the stand-in for the Plivo endpoint SDK (see Endpoint): the state that incoming and
// outgoing calls share. A call is live until it is hung up or rejected.
package com.plivo.endpoint;

import android.text.TextUtils;

import java.util.UUID;

abstract class EndpointCall {

    final Endpoint endpoint;
    private final String callId = UUID.randomUUID().toString();
    boolean live = true;
    boolean answered;

    EndpointCall(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public String getCallId() {
        return callId;
    }

    /**
     * No audio is carried, so muting only answers whether the call is live.
     */
    public boolean mute() {
        return live;
    }

    public boolean unmute() {
        return live;
    }

    /**
     * Digits go only over an answered call.
     */
    public boolean sendDigits(String digits) {
        return live && answered && !TextUtils.isEmpty(digits);
    }

    /**
     * Ends a live call and reports the hang-up through the listener.
     */
    public boolean hangup() {
        if (!live) {
            return false;
        }
        live = false;
        endpoint.post(this::reportHangup);
        return true;
    }

    abstract void reportHangup();
}
