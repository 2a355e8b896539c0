package com.ixdara.bulbul.activity;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.service.VideoCallService;
import com.ixdara.bulbul.utility.Utils;
import com.ixdara.bulbul.videoCall.SignallingClient;

import org.json.JSONObject;

/**
 * The video call of a contact's room ("video_room_id", link "video_link"). It joins the room
 * through the signalling socket and shows the call's state, the peers that joined and the audio
 * controls; VideoCallService runs while the call lasts. The video itself (camera and renderer)
 * is not drawn here.
 */
public class NewVideoActivity extends BaseActivity implements SignallingClient.SignalingInterface {

    private TextView tvStatus, tvPeers, tvMute, tvSpeaker;
    private ImageView ivMute, ivSpeaker;
    private AudioManager audioManager;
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
        SignallingClient client = SignallingClient.getInstance();
        client.setRoomId(getIntent().getStringExtra("video_room_id"));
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

    @Override
    public void onNewPeerJoined() {
        onPeer();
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
    }

    @Override
    public void onRemoteHangUp(String msg) {
        runOnUiThread(() -> {
            tvStatus.setText(getStrings(R.string.call_ended));
            endCall();
        });
    }
}
