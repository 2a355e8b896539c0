package com.ixdara.bulbul.plivo;

import com.ixdara.bulbul.models.Call;

/**
 * The listeners that PlivoBackend reports to: login, logout, call stack changes and incoming DTMF.
 */
public class PlivoBackendListener {

    public interface LoginListener {
        void onLogin(boolean success);
    }

    public interface LogoutListener {
        void logout();

        void onLogoutFailed();
    }

    /**
     * Told about the current call whenever the call stack changes.
     */
    public interface CallStackListener {
        void onCallChanged(Call call);
    }

    public interface DTMFListener {
        void onDTMFReceived(String digit);
    }

    /**
     * Handed to PlivoBackend.call; the call itself then arrives through the CallStackListener.
     */
    public interface OutgoingCallListener {
    }
}
