/*
 * Singleton socket.io client that relays WebRTC call setup between this device and a peer in a
 * room. init must run first: it stores the callback, connects, and registers the event listeners.
 * The emit methods then send roomId, set through setRoomId, as unique_id in each payload. Incoming
 * events update the shared flags authentication, isChannelReady and isInitiator, then forward to
 * the SignalingInterface callback. close announces the hang-up, tears the socket down and resets
 * authentication and isStarted.
 */
package com.ixdara.bulbul.videoCall;

import com.ixdara.bulbul.appData.Constants;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class SignallingClient implements Constants {

    private static SignallingClient instance;
    private SignalingInterface callback;
    private Socket socket;
    public String roomId = null;
    public boolean authentication = false;
    public boolean isChannelReady = false;
    public boolean isInitiator = true;
    public boolean isStarted = false;

    public static SignallingClient getInstance() {
        if (instance == null) {
            instance = new SignallingClient();
        }
        return instance;
    }

    public void init(SignalingInterface signalingInterface){
        this.callback = signalingInterface;
        try {
            // IO.socket only builds the socket, and connect opens it asynchronously. The client
            // queues the "connection" emit until the link is up.
            socket = IO.socket("https://video-signal.example:3001");
            socket.connect();
            socket.emit("connection", new JSONObject());
            listenEvents();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void listenEvents() {
        // The authentication flag makes onAuthenticationSuccess fire once per session, until close
        // clears the flag.
        socket.on("check", args -> {
            if (!authentication) {
                callback.onAuthenticationSuccess();
                authentication = true;
            }
        });

        // Another peer joined while this side is still the initiator, so the callback can now
        // create and send an offer.
        socket.on("newJoinInRoom", args -> {
            isChannelReady = true;
            callback.onNewPeerJoined();
        });

        // Receiving an offer makes this side the answerer. Only the nested "sdp" object, holding
        // type and sdp, reaches the callback, and a payload without it is just logged.
        socket.on("transferCredsClient", args -> {
            isInitiator = false;
            isChannelReady = true;
            JSONObject jsonArray = (JSONObject) args[0];
            try {
                JSONObject json = jsonArray.getJSONObject("sdp");
                callback.onOfferReceived(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Unlike the offer, the answer is forwarded whole, with its unique_id and device_type
        // wrapper.
        socket.on("transferCredsCallbackClient", args -> {
            JSONObject jsonArray = (JSONObject) args[0];

            callback.onAnswerReceived(jsonArray);
        });

        socket.on("receiveNewIceCandidate", args -> {
            try {
                JSONObject json = (JSONObject) args[0];
                callback.onIceCandidateReceived(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // The remote hang-up carries no reason, so the callback gets an empty message.
        socket.on("callEnded", objects -> callback.onRemoteHangUp(""));
    }

    public String getRoomId() {
        return roomId;
    }

    /**
     * Trimming turns " 42 " into "42". A null id throws a NullPointerException.
     */
    public void setRoomId(String id) {
        roomId = id.trim();
    }

    /**
     * Marks this side as initiator and notifies the callback right after emitting, without waiting
     * for any reply from the server.
     */
    public void createRoom() {
        socket.emit("joinRoom",GetVideoObjects.getInstance().getRoomObject(roomId));
        isInitiator = true;
        callback.onCreatedRoom();
    }

    public void emitAuth() {
        try {
            socket.emit("authentication", GetVideoObjects.getInstance().getSocketAuthenticationObject());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void sendOffer(SessionDescription sampleSDP){
        socket.emit("transferCreds", GetVideoObjects.getInstance().getOfferObject(roomId,sampleSDP));
        // SEND THIS SDP TO OTHER
    }

    public void sendLocalDescription(SessionDescription sampleSDP) {
        socket.emit("transferCredsCallback", GetVideoObjects.getInstance().getOfferObject(roomId,sampleSDP));
    }

    public void emitIceCandidate(IceCandidate iceCandidate) {
        socket.emit("addNewIceCandidate",  GetVideoObjects.getInstance().getIceCandidate(roomId,iceCandidate));

    }


    /**
     * endCall is emitted while the socket is still open. roomId, isChannelReady and isInitiator
     * keep their values.
     */
    public void close() {
        socket.emit("endCall", GetVideoObjects.getInstance().getRoomObject(roomId));
        socket.disconnect();
        socket.close();
        // IO.socket hands the next init the same socket: its listeners go, or each event comes twice.
        socket.off();
        authentication = false;
        isStarted = false;
    }


    /**
     * The offer, answer, ICE and start callbacks default to doing nothing, so a conference call
     * (CallerActivity) that only joins a room can use this client too.
     */
    public interface SignalingInterface {
        void onAuthenticationSuccess();
        void onCreatedRoom();
        void onNewPeerJoined();
        void onJoinedRoom();
        default void onOfferReceived(JSONObject data) {}
        default void onAnswerReceived(JSONObject data) {}
        default void onIceCandidateReceived(JSONObject data) {}
        default void onTryToStart() {}
        void onRemoteHangUp(String msg);
    }
}
