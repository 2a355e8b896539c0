// Stand-in for WebRTC's peer connection (org.webrtc): the served WebRTC library carries only
// native Android code. It carries no media: it writes session descriptions of its own, gathers one
// host candidate once its local description is set, and counts as connected once both
// descriptions are set and a candidate of the far end has been added.
package org.webrtc;

import java.util.UUID;

public class PeerConnection {

    public enum PeerConnectionState {
        NEW, CONNECTED, CLOSED
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onConnectionChange(PeerConnectionState newState);
    }

    private final Observer observer;
    private final long session = UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;
    private SessionDescription local, remote;
    private boolean remoteCandidate;
    private PeerConnectionState state = PeerConnectionState.NEW;

    public PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public void createOffer(SdpObserver sdpObserver) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe()));
    }

    /** Answers the offer set as the remote description. */
    public void createAnswer(SdpObserver sdpObserver) {
        if (remote == null || remote.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("No remote offer to answer");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        local = sdp;
        sdpObserver.onSetSuccess();
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 "
                + (40000 + session % 20000) + " typ host"));
        update();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (sdp.description == null || !sdp.description.startsWith("v=0")) {
            sdpObserver.onSetFailure("Not a session description");
            return;
        }
        remote = sdp;
        sdpObserver.onSetSuccess();
        update();
    }

    /** A candidate can be added only after the remote description. */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (remote == null || state == PeerConnectionState.CLOSED) return false;
        remoteCandidate = true;
        update();
        return true;
    }

    public void close() {
        if (state == PeerConnectionState.CLOSED) return;
        state = PeerConnectionState.CLOSED;
        observer.onConnectionChange(state);
    }

    private String describe() {
        return "v=0\r\no=- " + session + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=sendrecv\r\n";
    }

    private void update() {
        if (state == PeerConnectionState.NEW && local != null && remote != null && remoteCandidate) {
            state = PeerConnectionState.CONNECTED;
            observer.onConnectionChange(state);
        }
    }
}
