/*
 * Takes a recording File passed in the launching intent's EXTRA_TEXT and, over a transparent
 * layout, shows a dialog for searching contacts on the server. Typing at least three characters
 * sends a search; picking a phone number renames the recording so the number replaces the third
 * underscore-separated part of its name. Dismissing the dialog in any way finishes the activity.
 */
package com.ixdara.bulbul.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.adapter.ContactSearchAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.SearchData;
import com.ixdara.bulbul.models.SearchedContact;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.contacts.ContactModel;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.Utils;

import java.io.File;
import java.util.ArrayList;

import retrofit2.Call;

public class CallRecordingReceiveActivity extends Activity implements Constants {
    private EditText etSearch;
    /**
     * Contacts from the most recent search response that matched the current query.
     */
    private ArrayList<SearchedContact> data;
    private File recordedFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the extras are missing or hold the wrong type, the exception is only logged. The
        // dialog is then never shown, and the transparent activity stays open.
        try {
            data = new ArrayList<>();

            setContentView(R.layout.layout_transparent);
            recordedFile = (File) getIntent().getExtras().get(Intent.EXTRA_TEXT);
            displayContactSelector();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the third "_" segment of the file name. For example, "rec_in_12345_a.mp3" with
     * "555" becomes "rec_in_555_a.mp3". Names with fewer than three segments make the index on the
     * next line fail.
     */
    private void renameRecordedFile(String newFileName) {
        String oldFileName = recordedFile.getName();
        String[] nameSegments = oldFileName.split("_");
        nameSegments[2] = newFileName;
        String finalFileName = "";
        for(String segment : nameSegments) {
            if(finalFileName.isEmpty()) {
                finalFileName = segment;
            } else {
                finalFileName = finalFileName + "_" + segment;
            }
        }
        String oldFilePath = recordedFile.getPath();
        File sdDirectory = Environment.getExternalStorageDirectory();
        if (sdDirectory.exists()) {
            // The file is found by name under external storage plus getDirectory(), not through
            // recordedFile's own path. The rename therefore only happens if the recording is in
            // that folder.
            File oldFile = new File(sdDirectory, getDirectory() + recordedFile.getName());
            File newFile = new File(sdDirectory, getDirectory() + finalFileName);
            if(oldFile.exists()) {
                boolean done = oldFile.renameTo(newFile);
                // Only success is reported; a missing file or a failed rename gives no feedback.
                if(done) {
                    Toast.makeText(this, getString(R.string.success_linked), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void displayContactSelector() {
        Dialog dialog = new Dialog(this, R.style.DialogThemeNew);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_call_recording_contact);
        // The dialog fills the screen width but is only as tall as its content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        TextView tvInfo = (TextView)dialog.findViewById(R.id.tvInfo);
        etSearch = (EditText) dialog.findViewById(R.id.etSearch);
        RecyclerView rvData = (RecyclerView) dialog.findViewById(R.id.rvData);
        ImageView ivClose = (ImageView) dialog.findViewById(R.id.ivClose);

        ivClose.setOnClickListener((v) -> {
            dialog.dismiss();
        });

        rvData.setLayoutManager(new LinearLayoutManager(this));
        // Only choosing a phone number does anything. It renames the file and dismisses the
        // dialog, which in turn finishes the activity.
        ContactSearchAdapter adapter = new ContactSearchAdapter(this, new ContactSearchAdapter.OnRowClickListener() {
            @Override
            public void onPhoneSelectListener(int position, String phoneNumber) {
                Utils.hideKeyboard(CallRecordingReceiveActivity.this);
                renameRecordedFile(phoneNumber);
                dialog.dismiss();
            }

            @Override
            public void onContactClick(int position, ContactModel contactModel) {

            }

            @Override
            public void onItemClick(int position) {

            }
        }, etSearch);
        // The list starts empty until the first search returns.
        adapter.setData(new ArrayList<>());
        rvData.setAdapter(adapter);

        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                getSearchResults(etSearch, rvData, tvInfo);
            }
            // Returning false lets the default handling of the search action run as well.
            return false;
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit triggers a search, so pressing the search key can send a second
                // request for the same text.
                getSearchResults(etSearch, rvData, tvInfo);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The dialog is the whole interface, so closing it ends the activity.
        dialog.setOnDismissListener((DialogInterface dialog1) -> {
            finish();
        });
        dialog.show();
    }

    private String getDirectory() {
        // A relative folder, joined to the external storage root in renameRecordedFile.
        return "BulbulRecordings/";
    }

    public void getSearchResults(EditText etSearch, RecyclerView rvData, TextView tvInfo) {
        String searchText = etSearch.getText().toString().trim();

        // With fewer than three trimmed characters, no request is sent and the list keeps its
        // previous results.
        if(searchText.length() < 3){
            return;
        }

        if (Utils.internetCheck(this)) {
            tvInfo.setText("");
            UserData user = CommonData.getUserData();
            CommonParams commonParams = new CommonParams.Builder(this)
                    .add("user_id", user.getUserId())
                    .add("role", user.getRole())
                    .add("search_string", searchText)
                    .add("search_type", 1)
                    .add("business_owner_id", user.getUserDetails().getBusinessOwnerId())
                    .add("access_token", user.getAccessToken())
                    .add("device_type", "1").build();

            Call<BaseModel> searchList = RestClient.getApiInterface(this).search(commonParams.getMap());
            searchList.enqueue(new ResponseResolver<BaseModel>(this, false, true) {
                @Override
                public void success(BaseModel response) {
                    // Stale responses are ignored. For example, if a search for "abc" returns
                    // after the user has typed "abcd", the text no longer matches, so the result
                    // is dropped.
                    if (!searchText.equals(etSearch.getText().toString().trim())) {
                        return;
                    }
                    try {
                        SearchData searchData = response.toResponseModel(SearchData.class);
                        data.clear();
                        data = searchData.getContacts();

                        ((ContactSearchAdapter)rvData.getAdapter()).setData(data);
                        rvData.getAdapter().notifyDataSetChanged();
                    }catch (Exception e ){
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(APIError error) {
                    Utils.hideSoftKeyboard(CallRecordingReceiveActivity.this, etSearch);
                }
            });
        } else {
            // When offline, the reason is shown in tvInfo. The info text is cleared again on the
            // next online search.
            tvInfo.setText(getString(R.string.no_internet_try_again));
            Utils.hideSoftKeyboard(this, etSearch);
        }
    }
}
