// Part of the stand-in for the Plivo endpoint SDK (see Endpoint): an incoming call made from a
// relayed push. Its header holds the push's "X-PH-..." entries as "key":"value" pairs.
package com.plivo.endpoint;

public class Incoming extends EndpointCall {

    private final String header;

    Incoming(Endpoint endpoint, String header) {
        super(endpoint);
        this.header = header;
    }

    public String getHeader() {
        return header;
    }

    /**
     * Answers a live call that is still ringing.
     */
    public boolean answer() {
        if (!live || answered) {
            return false;
        }
        answered = true;
        return true;
    }

    /**
     * Declines a live call and reports it rejected.
     */
    public void reject() {
        if (live) {
            live = false;
            endpoint.post(() -> endpoint.listener.onIncomingCallRejected(this));
        }
    }

    @Override
    void reportHangup() {
        endpoint.listener.onIncomingCallHangup(this);
    }
}
