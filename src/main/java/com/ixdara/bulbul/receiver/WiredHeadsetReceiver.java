package com.ixdara.bulbul.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.ixdara.bulbul.activity.CallerActivity;

/**
 * Registered by CallerActivity for ACTION_HEADSET_PLUG. A plugged-in headset takes the call audio
 * off the speaker; when it is pulled out, the speaker comes back only if the user had turned it
 * on (CallerActivity.isSpeaker).
 */
public class WiredHeadsetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        // The "state" extra is 1 when a headset is plugged in and 0 when it is pulled out.
        boolean plugged = intent.getIntExtra("state", 0) == 1;
        audioManager.setSpeakerphoneOn(!plugged && CallerActivity.isSpeaker);
    }
}
