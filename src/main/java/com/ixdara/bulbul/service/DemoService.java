package com.ixdara.bulbul.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.ixdara.bulbul.activity.CallRecordingReceiveActivity;

import java.io.File;

/**
 * Opens CallRecordingReceiveActivity with the File passed in the EXTRA_TEXT extra.
 */
public class DemoService extends JobIntentService {

    /**
     * Must differ from the other JobIntentService ids, such as CallUploadService's 2.
     */
    private static final int JOB_ID = 3;
    private Handler mHandler;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, DemoService.class, JOB_ID, work);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        startRecorderActivity(intent);
    }

    private void startRecorderActivity(Intent recorderIntent) {
        // Runs on the main thread; FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
        // service context.
        mHandler.post(() -> {
            Intent popUp = new Intent(DemoService.this, CallRecordingReceiveActivity.class);
            popUp.putExtra(Intent.EXTRA_TEXT, (File) recorderIntent.getExtras().get(Intent.EXTRA_TEXT));
            popUp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(popUp);
        });
    }
}
