package com.ixdara.bulbul.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;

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
 * Uploads the call recordings passed in the "files" extra, deleting each file once the server
 * accepts it.
 */
public class CallUploadIntentService extends IntentService implements Constants {

    private static final String TAG = "CallUploadIntentService";
    private Handler mHandler;


    public CallUploadIntentService() {
        super("CallUploadIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no access token, nothing is uploaded and the files stay on disk for a later run.
        if (CommonData.getAccessToken().isEmpty()) {
            return;
        }
        startWork(intent);


    }

    private void startWork(Intent intent) {
        // The intent must carry "files" as an ArrayList<File>; this cast runs outside the per-file
        // try block.
        ArrayList<File> callRecordingList = (ArrayList<File>) (intent.getExtras().get("files"));
        for (File file : callRecordingList) {
            try {
                if (file.exists()) {
                    // Sleeps one second per existing file on the worker thread, so uploads start
                    // at least a second apart: five files take about five seconds.
                    Thread.sleep(1000);
                    // The Handler was created in onCreate on the main thread, so the upload call
                    // is built there; enqueue then returns without waiting for the network.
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
     * The file name must split on "_" into at least five fields: [1] from number, [2] to number,
     * [3] local start millis, [4] call result. "rec_5551_5552_1000_ok" sends from 5551, to 5552,
     * start 1000, result "ok".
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
        // A number without a leading '+' gets the device's default country code prepended, so
        // "5552" becomes that code followed by "5552".
        if (names[2].charAt(0) != '+') {
            toNumber = Utils.getDefaultCountryCode(this) + names[2];
        }
        MultipartParams params = new MultipartParams.Builder(CallUploadIntentService.this)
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
                .add("call_result", names[4])
                .add("duration", Utils.getDuration(CallUploadIntentService.this, file.getAbsolutePath()))
                .add("device_type", "1").build();
        Call<BaseModel> call = RestClient.getApiInterface(CallUploadIntentService.this).uploadRecording(params.getMap());
        // The file is deleted only on success; on failure it is kept, so a later run can send it
        // again.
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
