// Part of the stand-in for the Plivo endpoint SDK (see Endpoint): the events an endpoint reports,
// exactly those that the app's PlivoBackend receives.
package com.plivo.endpoint;

import java.util.HashMap;

public interface EventListener {

    void onLogin();

    void onLogout();

    void onLoginFailed();

    void onIncomingDigitNotification(String digits);

    void onIncomingCall(Incoming incoming);

    void onIncomingCallHangup(Incoming incoming);

    void onIncomingCallRejected(Incoming incoming);

    void onIncomingCallInvalid(Incoming incoming);

    void onOutgoingCall(Outgoing outgoing);

    void onOutgoingCallAnswered(Outgoing outgoing);

    void onOutgoingCallRejected(Outgoing outgoing);

    void onOutgoingCallHangup(Outgoing outgoing);

    void onOutgoingCallInvalid(Outgoing outgoing);

    void mediaMetrics(HashMap metrics);
}
