// Part of the stand-in for the Plivo endpoint SDK (see Endpoint): an outgoing call, which rings
// and is then answered by the far end.
package com.plivo.endpoint;

import android.text.TextUtils;

import java.util.Map;

public class Outgoing extends EndpointCall {

    private String toContact;

    Outgoing(Endpoint endpoint) {
        super(endpoint);
    }

    /**
     * The SIP URI of the called number, "sip:<number>@stub.endpoint"; null before callH.
     */
    public String getToContact() {
        return toContact;
    }

    /**
     * Dials once, and only while the endpoint is registered. The call is reported ringing at once
     * and answered RING_MILLIS later unless it was hung up first. The headers are not kept.
     */
    public boolean callH(String to, Map<String, String> headers) {
        if (!endpoint.getRegistered() || TextUtils.isEmpty(to) || toContact != null) {
            return false;
        }
        toContact = "sip:" + to + "@stub.endpoint";
        endpoint.started(this);
        endpoint.post(() -> endpoint.listener.onOutgoingCall(this));
        endpoint.postDelayed(() -> {
            if (live) {
                answered = true;
                endpoint.listener.onOutgoingCallAnswered(this);
            }
        }, Endpoint.RING_MILLIS);
        return true;
    }

    @Override
    void reportHangup() {
        endpoint.listener.onOutgoingCallHangup(this);
    }
}
