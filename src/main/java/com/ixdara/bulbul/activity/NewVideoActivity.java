package com.ixdara.bulbul.activity;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.WebRTCResponseModel;
import com.ixdara.bulbul.models.webrtc.ValidateUrlResponse;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.service.VideoCallService;
import com.ixdara.bulbul.utility.Utils;
import com.ixdara.bulbul.videoCall.SignallingClient;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * The video call of a contact's room ("video_room_id", link "video_link"). It checks the link with
 * the server (a link no longer available is renewed), joins the room through the signalling
 * socket, exchanges offer, answer and ICE candidates with the peer through its PeerConnection, and
 * shows the call's state, the peers that joined and the audio controls; VideoCallService runs
 * while the call lasts. The video itself (camera and renderer) is not drawn here.
 */
public class NewVideoActivity extends BaseActivity implements SignallingClient.SignalingInterface,
        PeerConnection.Observer, SdpObserver {

    private TextView tvStatus, tvPeers, tvMute, tvSpeaker;
    private ImageView ivMute, ivSpeaker;
    private AudioManager audioManager;
    private PeerConnection peerConnection;
    private int peers = 0;
    private boolean ended = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_video);
        tvStatus = findViewById(R.id.tvStatus);
        tvPeers = findViewById(R.id.tvPeers);
        tvMute = findViewById(R.id.tvMute);
        tvSpeaker = findViewById(R.id.tvSpeaker);
        ivMute = findViewById(R.id.ivMute);
        ivSpeaker = findViewById(R.id.ivSpeaker);
        ((TextView) findViewById(R.id.tvLink)).setText(getIntent().getStringExtra("video_link"));

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setSpeaker(true);
        setMute(false);

        Utils.setOnClickListener(view -> {
            switch (view.getId()) {
                case R.id.ivMute:
                    setMute(!audioManager.isMicrophoneMute());
                    break;
                case R.id.ivSpeaker:
                    setSpeaker(!audioManager.isSpeakerphoneOn());
                    break;
                case R.id.ivEndCall:
                    endCall();
                    break;
            }
        }, ivMute, ivSpeaker, findViewById(R.id.ivEndCall));

        ContextCompat.startForegroundService(this, new Intent(this, VideoCallService.class));
        tvStatus.setText("Connecting...");
        peerConnection = new PeerConnection(this);
        checkLink(getIntent().getStringExtra("video_room_id"));
    }

    private CommonParams roomParams(String roomId) {
        UserData userData = CommonData.getUserData();
        return new CommonParams.Builder(this)
                .add("access_token", userData.getAccessToken())
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("unique_id", roomId)
                .add("device_type", "1")
                .build();
    }

    /**
     * The room is joined once the server confirms the link; a link that is no longer available
     * is renewed first.
     */
    private void checkLink(String roomId) {
        RestClient.getApiInterface(this).validateVideoUrl(roomParams(roomId).getMap()).enqueue(new ResponseResolver<BaseModel>(this, false, true) {
            @Override
            public void success(BaseModel baseModel) {
                if (baseModel.toResponseModel(ValidateUrlResponse.class).getIs_room_availble() == 1) joinRoom(roomId);
                else renewLink(roomId);
            }

            @Override
            public void failure(APIError error) {
                setStatus(error.getMessage());
            }
        });
    }

    private void renewLink(String roomId) {
        RestClient.getApiInterface(this).updateVideoUrl(roomParams(roomId).getMap()).enqueue(new ResponseResolver<BaseModel>(this, false, true) {
            @Override
            public void success(BaseModel baseModel) {
                String link = baseModel.toResponseModel(WebRTCResponseModel.class).getLink();
                ((TextView) findViewById(R.id.tvLink)).setText(link);
                joinRoom(link.substring(link.lastIndexOf("/") + 1));
            }

            @Override
            public void failure(APIError error) {
                setStatus(error.getMessage());
            }
        });
    }

    private void joinRoom(String roomId) {
        if (ended) return;
        SignallingClient client = SignallingClient.getInstance();
        client.setRoomId(roomId);
        client.init(this);
        client.emitAuth();
    }

    /**
     * The icons show the action a tap takes, as on the call screen.
     */
    private void setMute(boolean mute) {
        audioManager.setMicrophoneMute(mute);
        ivMute.setImageResource(mute ? R.drawable.ic_unmute : R.drawable.ic_mute);
        tvMute.setText(getStrings(mute ? R.string.unmute : R.string.mute));
    }

    private void setSpeaker(boolean on) {
        audioManager.setSpeakerphoneOn(on);
        ivSpeaker.setImageResource(on ? R.drawable.ic_speaker_off : R.drawable.ic_speaker);
        tvSpeaker.setText(getStrings(on ? R.string.turn_off : R.string.speaker));
    }

    private void setStatus(String status) {
        runOnUiThread(() -> tvStatus.setText(status));
    }

    private void onPeer() {
        runOnUiThread(() -> {
            peers++;
            tvStatus.setText("In call");
            tvPeers.setText(peers + (peers == 1 ? " participant joined" : " participants joined"));
        });
    }

    /**
     * Leaves the room, stops the service and gives the audio back. Safe to call more than once.
     */
    private void endCall() {
        if (ended) return;
        ended = true;
        peerConnection.close();
        try {
            SignallingClient.getInstance().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopService(new Intent(this, VideoCallService.class));
        audioManager.setMicrophoneMute(false);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        finish();
    }

    @Override
    public void onBackPressed() {
        endCall();
    }

    @Override
    protected void onDestroy() {
        endCall();
        super.onDestroy();
    }

    @Override
    public void onAuthenticationSuccess() {
        SignallingClient.getInstance().createRoom();
    }

    @Override
    public void onCreatedRoom() {
        setStatus("Waiting for others to join");
    }

    /**
     * The side already in the room makes the offer.
     */
    @Override
    public void onNewPeerJoined() {
        onPeer();
        runOnUiThread(() -> peerConnection.createOffer(this));
    }

    @Override
    public void onJoinedRoom() {
        setStatus("In call");
    }

    /**
     * An offer means another side is already in the room.
     */
    @Override
    public void onOfferReceived(JSONObject data) {
        onPeer();
        runOnUiThread(() -> {
            peerConnection.setRemoteDescription(this, new SessionDescription(SessionDescription.Type.OFFER, data.optString("sdp")));
            peerConnection.createAnswer(this);
        });
    }

    @Override
    public void onAnswerReceived(JSONObject data) {
        JSONObject sdp = data.optJSONObject("sdp");
        runOnUiThread(() -> peerConnection.setRemoteDescription(this,
                new SessionDescription(SessionDescription.Type.ANSWER, sdp == null ? null : sdp.optString("sdp"))));
    }

    @Override
    public void onIceCandidateReceived(JSONObject data) {
        IceCandidate candidate = new IceCandidate(data.optString("sdpMid"), data.optInt("sdpMLineIndex"), data.optString("candidate"));
        runOnUiThread(() -> peerConnection.addIceCandidate(candidate));
    }

    /**
     * The description goes to the peer before it is set here, so that the peer has it before
     * the candidates that setting it gathers.
     */
    @Override
    public void onCreateSuccess(SessionDescription sdp) {
        if (sdp.type == SessionDescription.Type.OFFER) SignallingClient.getInstance().sendOffer(sdp);
        else SignallingClient.getInstance().sendLocalDescription(sdp);
        peerConnection.setLocalDescription(this, sdp);
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) {
        setStatus(error);
    }

    @Override
    public void onSetFailure(String error) {
        setStatus(error);
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        SignallingClient.getInstance().emitIceCandidate(candidate);
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
        if (newState == PeerConnection.PeerConnectionState.CONNECTED) setStatus("Connected");
    }

    @Override
    public void onRemoteHangUp(String msg) {
        runOnUiThread(() -> {
            tvStatus.setText(getStrings(R.string.call_ended));
            endCall();
        });
    }
}
