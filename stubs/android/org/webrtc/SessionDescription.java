// Stand-in for WebRTC's session description (org.webrtc): the served WebRTC library carries only
// native Android code, so this plain value class holds what the app's signalling sends.
package org.webrtc;

public class SessionDescription {

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    public enum Type {
        OFFER, ANSWER
    }
}
