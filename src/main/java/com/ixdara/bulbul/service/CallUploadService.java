package com.ixdara.bulbul.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.MultipartParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.DateUtils;
import com.ixdara.bulbul.utility.Utils;

import java.io.File;
import java.util.ArrayList;

import retrofit2.Call;

/**
 * JobIntentService counterpart of CallUploadIntentService, with the same file-name format, upload
 * fields and delete-on-success rule.
 */
public class CallUploadService extends JobIntentService implements Constants {

    private static final String TAG = "CallUploadService";
    private Handler mHandler;

    public static void enqueueWork(Context context, Intent work) {
        // The token check runs before enqueueing, so no job is scheduled at all while logged out.
        if (CommonData.getAccessToken().isEmpty()) {
            return;
        }
        // The job id must stay the same for every enqueue of this class and must differ from other
        // JobIntentService ids, such as DemoService's 3.
        enqueueWork(context, CallUploadService.class, JOB_CALL_RECORDING, work);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        ArrayList<File> callRecordingList = (ArrayList<File>) (intent.getExtras().get("files"));
        for (File file : callRecordingList) {
            try {
                if (file.exists()) {
                    // Spaces upload starts at least one second apart per existing file.
                    Thread.sleep(1000);
                    // Posted to the main-thread Handler from onCreate; the network call itself is
                    // asynchronous through enqueue.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            uploadCallRecording(file);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The file name is read as underscore-separated fields: [1] from, [2] to, [3] local start
     * millis, [4] call result; fewer than five fields throws.
     */
    private void uploadCallRecording(File file) {
        UserData userData = CommonData.getUserData();
        String fileName = file.getName();
        String[] names = fileName.split("_");

        if (names[2] == null) {
            file.delete();
            return;
        }

        String toNumber = names[2];
        // A to-number without '+' is prefixed with the default country code, so "5552" is sent
        // with that code in front.
        if (names[2].charAt(0) != '+') {
            toNumber = Utils.getDefaultCountryCode(this) + names[2];
        }

        MultipartParams params = new MultipartParams.Builder(this)
                .addFile("files", file)
                .add("user_id", userData.getUserId())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("deal_id", "")
                .add("role", userData.getRole())
                .add("access_token", userData.getAccessToken())
                .add("domain", userData.getDomain())
                .add("to_phone_number", toNumber)
                .add("from_phone_number", names[1])
                .add("start_time", DateUtils.getUTCMillisFromLocalMillis(Long.parseLong(names[3])))
                .add("is_recording", "1")
                .add("file_name", file.getName())
                .add("duration", Utils.getDuration(this, file.getAbsolutePath()))
                .add("call_result", names[4])
                .add("device_type", "1").build();

        Call<BaseModel> call = RestClient.getApiInterface(this).uploadRecording(params.getMap());

        // Deletion happens only in success; a failed upload leaves the file for a later attempt.
        call.enqueue(new ResponseResolver<BaseModel>(this) {
            @Override
            public void success(BaseModel baseModel) {
                file.delete();
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }
}
