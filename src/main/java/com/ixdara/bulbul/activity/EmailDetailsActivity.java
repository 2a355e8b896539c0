/*
 * Shows one email thread. onCreate reads the thread id, the optional message id, the deal id and
 * the user id from the launching intent, then getThreadDetails posts them with the stored user's
 * credentials. On success the response's messages are kept in the messages field. The first
 * message's Subject header fills the subject line, and every message body is Base64-decoded and
 * stripped of head and style blocks before the list goes to EmailThreadAdapter. The reply button
 * opens NewEmailActivity for the newest message, and a successful send closes this screen with
 * RESULT_OK as well.
 */
package com.ixdara.bulbul.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.adapter.EmailThreadAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.dealMessages.MessageData;
import com.ixdara.bulbul.models.dealMessages.MessageHeader;
import com.ixdara.bulbul.models.dealMessages.MessageModel;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.Utils;

import java.util.ArrayList;

public class EmailDetailsActivity extends BaseActivity {
    private TextView tvTitle;
    private ImageView ivBack;
    private String threadId;
    /**
     * Defaults to empty so the message_id request parameter is sent even when the intent has no
     * messageId extra.
     */
    private String messageId = "";
    private int dealId;
    /**
     * Null until the thread request succeeds; the reply handler checks this to ignore taps made
     * before then.
     */
    private ArrayList<MessageModel> messages;
    private String userId;
    private EmailTask emailTask;
    /**
     * Static, so shared by all instances: it is true from an instance's onStart until the next
     * onStop.
     */
    private static boolean active = false;

    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_details);
        initViews();
        threadId = getIntent().getStringExtra("thread_id");
        if (getIntent().hasExtra("messageId")) {
            messageId = getIntent().getStringExtra("messageId");
        }
        dealId = getIntent().getIntExtra("deal_id", 0);
        userId = getIntent().getStringExtra("user_id");
        // The reply button is shown only when the stored user's mail-sync flag is nonzero.
        if (CommonData.getUserData().getMailSynced() == 0) {
            findViewById(R.id.ivReply).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ivReply).setVisibility(View.VISIBLE);
        }
        getThreadDetails();
        Utils.setOnClickListener(v -> {
            switch (v.getId()) {
                case R.id.ivBack: {
                    onBackPressed();
                    break;
                }
                case R.id.ivReply: {
                    if (messages == null) {
                        return;
                    }
                    Intent intent = new Intent(this, NewEmailActivity.class);
                    intent.putExtra("thread_id", threadId);
                    intent.putExtra("deal_id", dealId + "");
                    // Replies to the last message in the list. The deal id is sent as a String
                    // here, unlike the int this screen receives.
                    intent.putExtra("email_details", messages.get(messages.size() - 1));
                    startActivityForResult(intent, Constants.RequestCodes.REQUEST_NEW_EMAIL);
                    break;
                }
            }
        }, ivBack, findViewById(R.id.ivReply));
    }

    private class EmailTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }
    }

    private void initViews() {
        ivBack = findViewById(R.id.ivBack);
        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(CommonData.getModuleSettings().getActivityTabEmail().getValue());
    }

    /**
     * The response handler runs its steps in order: subject, then decoding, then the list, so the
     * adapter only sees messages whose decoded bodies are already set. If parsing throws, the
     * outer catch leaves the progress bar visible and the list empty.
     */
    private void getThreadDetails() {
        UserData userData = CommonData.getUserData();
        CommonParams commonParams = new CommonParams.Builder(this)
                .add("user_id", userData.getUserId())
                .add("deal_id", dealId)
                .add("access_token", userData.getAccessToken())
                .add("role", userData.getRole())
                .add("thread_id", threadId)
                .add("message_id", messageId)
                .add("device_type", "1")
                .build();
        RestClient.getApiInterface(this).getThreadDetails(commonParams.getMap())
                .enqueue(new ResponseResolver<BaseModel>(this, true, true) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    MessageData messageData = baseModel.toResponseModel(MessageData.class);
                    messages = messageData.getMessages();
                    setSubject();
                    decodeMessages();
                    try {
                        findViewById(R.id.progressBar).setVisibility(View.GONE);
                        setData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A sent reply finishes this screen too, passing its own launch intent back to its caller
        // with RESULT_OK.
        if (requestCode == Constants.RequestCodes.REQUEST_NEW_EMAIL) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, getIntent());
                finish();
            }

        }
    }

    private void setData() {
        // An empty thread leaves the RecyclerView without a layout manager or adapter.
        if (messages.size() == 0) {
            return;
        }

        RecyclerView rvEmails = findViewById(R.id.rvEmails);
        rvEmails.setLayoutManager(new LinearLayoutManager(this));
        EmailThreadAdapter threadAdapter = new EmailThreadAdapter(this, messages, dealId);
        rvEmails.setAdapter(threadAdapter);
        rvEmails.scrollToPosition(0);
    }

    /**
     * Returns an empty string if Base64 or UTF-8 decoding throws. If only the stripping throws,
     * the decoded HTML is returned unstripped.
     */
    private String decodeBody(String base64String) {
        String decodedString = "";
        try {
            byte[] data = Base64.decode(base64String, Base64.DEFAULT);
            decodedString = new String(data, "UTF-8");
            // The backreference \2 makes the closing tag match the opening name, and \b stops
            // <header> from matching, so "<style>p{}</style><p>Hi</p>" becomes "<p>Hi</p>".
            try {
                // Strip <head> and <style> blocks from the HTML body
                decodedString = decodedString.replaceAll("(<(head|style)\\b[^>]*>).*?(<\\/\\2>)", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decodedString;
    }

    /**
     * Returns the value of the first header whose name equals Subject, ignoring case, or an empty
     * string when none matches.
     */
    private String getSubject(ArrayList<MessageHeader> headers) {
        for (MessageHeader header : headers) {
            if (header.getName().equalsIgnoreCase("Subject")) {
                return header.getValue();
            }
        }
        return "";
    }

    /**
     * Falls back to the no_subject string when the header is missing or blank, or when the lookup
     * throws, for example on an empty message list.
     */
    private void setSubject() {
        String subject = getStrings(R.string.no_subject);
        try {
            subject = getSubject(messages.get(0).getHeaders());
            if (subject.trim().isEmpty()) {
                subject = getStrings(R.string.no_subject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        TextView tvSubject = findViewById(R.id.tvSubject);
        tvSubject.setText(subject);
    }

    /**
     * Stores each message's decoded body beside its Base64 source from getHtml, which this loop
     * does not change.
     */
    private void decodeMessages() {
        for (int i = 0; i < messages.size(); i++) {
            messages.get(i).setDecodedBody(decodeBody(messages.get(i).getHtml()));
        }
    }

}
