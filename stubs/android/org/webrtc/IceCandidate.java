// Stand-in for WebRTC's ICE candidate (org.webrtc): the served WebRTC library carries only native
// Android code, so this plain value class holds what the app's signalling sends.
package org.webrtc;

public class IceCandidate {

    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
