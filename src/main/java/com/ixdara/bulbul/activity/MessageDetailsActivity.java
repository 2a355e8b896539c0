/*
 * SMS thread screen that works in one of two modes. Given a PlivoSmsModel under Intent.EXTRA_TEXT,
 * it locks the phone field to that thread's number and loads the thread from the server. Without
 * it, the screen starts blank so the user types or picks a number. Sending checks the phone field,
 * posts the text and, on success, appends a locally built outbound model. Both paths pass the
 * shared messages list through attachHeaders before giving it to the PlivoMessageAdapter, so day
 * headers stay current.
 */
package com.ixdara.bulbul.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.adapter.PlivoMessageAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.plivoMessaging.PlivoSmsListResponse;
import com.ixdara.bulbul.models.plivoMessaging.PlivoSmsModel;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.DateUtils;
import com.ixdara.bulbul.utility.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class MessageDetailsActivity extends BaseActivity {
    private ImageView ivBack, ivChooseContact;
    private EditText etPhone, etMessage;
    private RecyclerView rvData;
    private RelativeLayout rlSend;

    /**
     * Shared by the adapter and both network callbacks; each refresh reassigns it to the list
     * attachHeaders returns and pushes it to the adapter with setData.
     */
    private ArrayList<PlivoSmsModel> messages = new ArrayList<>();
    private PlivoSmsModel messageModel;
    private int skip = 0;
    private static final int LIMIT = 100;

    @Override
    public void onBackPressed() {
        // The keyboard is hidden first. With a "notification_id" extra, HomeActivity is started
        // before finishing; otherwise the launching intent goes back as a RESULT_OK result.
        Utils.hideKeyboard(this);

        if (this.getIntent().hasExtra("notification_id")) {
            startActivity(new Intent(MessageDetailsActivity.this, HomeActivity.class));
            finish();
        } else {
            setResult(RESULT_OK, this.getIntent());
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_details);

        initViews();

        // Without this extra the phone field stays editable, the contact picker stays visible and
        // nothing is fetched.
        if (getIntent().hasExtra(Intent.EXTRA_TEXT)) {
            processData();
        }

        Utils.setOnClickListener((v) -> {
            switch (v.getId()) {
                case R.id.ivBack:
                    onBackPressed();
                    break;

                case R.id.rlSend:
                    Utils.hideKeyboard(this);

                    //empty body validation
                    if (etMessage.getText().toString().trim().isEmpty()) {
                        return;
                    }

                    //empty phone validation
                    if (etPhone.getText().toString().trim().isEmpty()) {
                        Utils.snackBar(this, getStrings(R.string.enter_phone));
                        return;
                    }

                    //country code validation
                    if (etPhone.getText().toString().trim().charAt(0) != '+') {
                        Utils.snackBar(this, getStrings(R.string.countrycode_field_required));
                        return;
                    }

                    //phone number format validation
                    if (!etPhone.getText().toString().trim().matches("^[+][0-9]{8,20}$")) {
                        Utils.snackBar(this, getStrings(R.string.enter_valid_phone));
                        return;
                    }

                    //send message
                    sendMessage(etMessage.getText().toString().trim());
                    break;

                case R.id.ivChooseContact:
                    chooseContact();
                    break;
            }
        }, ivBack, rlSend, ivChooseContact);
    }

    /**
     * Splits on commas and fails if any piece is blank, e.g. "+1,,+2" gives a blank middle piece;
     * String.split drops trailing empty pieces, so "+1," still passes.
     */
    private boolean emptyValidation() {
        String[] phones = etPhone.getText().toString().trim().split(",");

        for (String phone : phones) {
            if (phone.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private boolean countryCodeValidation() {
        String[] phones = etPhone.getText().toString().trim().split(",");

        for (String phone : phones) {
            // charAt(0) throws on a blank piece, so this needs emptyValidation to have passed
            // first.
            if (phone.trim().charAt(0) != '+') {
                return false;
            }
        }
        return true;
    }

    private boolean validatePhoneNumbers() {
        String[] phones = etPhone.getText().toString().trim().split(",");

        for (String phone : phones) {
            // Unlike the two checks above, pieces are not trimmed here, so a space after a comma
            // makes the next piece fail.
            if (!phone.matches("^[+][0-9]{8,20}$")) {
                return false;
            }
        }
        return true;
    }

    private void chooseContact() {
        Intent intent = new Intent(this, ContactsActivity.class);
        intent.putExtra("select_phone_number", true);
        // The picked number comes back in onActivityResult under this same request code.
        startActivityForResult(intent, Constants.RequestCodes.REQUEST_CONTACT_PHONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Constants.RequestCodes.REQUEST_CONTACT_PHONE) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                // The picked number arrives under Intent.EXTRA_TEXT and overwrites anything typed
                // in the phone field.
                etPhone.setText(bundle.getString(Intent.EXTRA_TEXT));
            }
        }
    }

    private void sendMessage(String message) {
        UserData userData = CommonData.getUserData();

        CommonParams params = new CommonParams.Builder(this)
                .add("access_token", userData.getAccessToken())
                .add("user_id", userData.getUserId())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("role", userData.getRole())
                .add("message", message)
                .add("from", userData.getPlivoPhoneNumber())
                .add("to", etPhone.getText().toString())
                .add("device_type", "1")
                .build();

        // The input clears as soon as the request is queued; a failure puts the text back unless
        // something new was typed. The message parameter holds the text for both callbacks.
        etMessage.setText("");
        RestClient.getApiInterface(this).sendMessage(params.getMap()).enqueue(new ResponseResolver<BaseModel>(this, false, true) {
            @Override
            public void success(BaseModel baseModel) {
                // The response body is not read. The sent message is built locally from the
                // message text, added at the end, the headers are recomputed, and the list scrolls
                // to its last item.
                messages.add(generateModel(message));
                messages = attachHeaders(messages);
                ((PlivoMessageAdapter) rvData.getAdapter()).setData(messages);
                rvData.getAdapter().notifyDataSetChanged();
                rvData.scrollToPosition(messages.size() - 1);
            }

            @Override
            public void failure(APIError error) {
                // The text is restored only if the field is still blank, so anything typed after
                // sending is kept.
                if (etMessage.getText().toString().trim().isEmpty()) {
                    etMessage.setText(message);
                }
            }
        });
    }

    /**
     * Builds the row for a message just sent. Direction "Outbound" makes getPhone pick the
     * to-number, and created and updated times share one "now" value in the T-separated form that
     * attachHeaders splits on.
     */
    private PlivoSmsModel generateModel(String message) {
        PlivoSmsModel model = new PlivoSmsModel();
        model.setDirection("Outbound");
        String dateTime = DateUtils.getDateFromMillis(Calendar.getInstance().getTimeInMillis(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true);
        model.setCreatedAt(dateTime);
        model.setUpdatedAt(dateTime);
        model.setFromPhoneNumber(CommonData.getUserData().getPlivoPhoneNumber());
        model.setMessageBody(message);
        model.setToPhoneNumber(etPhone.getText().toString().trim());

        return model;
    }

    private void initViews() {
        ivBack = (ImageView) findViewById(R.id.ivBack);
        etPhone = (EditText) findViewById(R.id.etPhone);
        rvData = (RecyclerView) findViewById(R.id.rvData);
        rlSend = (RelativeLayout) findViewById(R.id.rlSend);
        etMessage = (EditText) findViewById(R.id.etMessage);
        ivChooseContact = (ImageView) findViewById(R.id.ivChooseContact);

        rvData.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is wired with the starting list; later loads replace its data through
        // setData rather than creating a new adapter.
        rvData.setAdapter(new PlivoMessageAdapter(this, messages));
    }

    private void processData() {
        // The extra must be a PlivoSmsModel. The phone field is then locked and the contact picker
        // hidden, so the thread number cannot change.
        messageModel = (PlivoSmsModel) getIntent().getSerializableExtra(Intent.EXTRA_TEXT);

        etPhone.setText(getPhone());
        etPhone.setFocusable(false);
        etPhone.setFocusableInTouchMode(false);
        ivChooseContact.setVisibility(View.GONE);

        getMessageDetails();
    }

    private String getPhone() {
        // For Outbound the other party is the recipient, and for Inbound it is the sender. Any
        // other direction yields "", which getMessageDetails then sends as phone_number.
        switch (messageModel.getDirection()) {
            case "Outbound":
                return messageModel.getToPhoneNumber();

            case "Inbound":
                return messageModel.getFromPhoneNumber();

            default:
                return "";
        }
    }

    /**
     * Turns the count into a 0/1 flag: 0 stays 0, and any other value, negative included, gives 1,
     * e.g. 5 gives 1.
     */
    private int getUnseenCount() {
        if (messageModel.getUnseen_count() == 0){
            return 0;
        }
        return 1;
    }

    private void getMessageDetails() {
        UserData userData = CommonData.getUserData();

        CommonParams params = new CommonParams.Builder(this)
                .add("access_token", userData.getAccessToken())
                .add("user_id", userData.getUserId())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("role", userData.getRole())
                .add("phone_number", getPhone())
                .add("clear_unseen_count", getUnseenCount())
                .add("device_type", "1")
                .build();

        RestClient.getApiInterface(this).getThreadMessages(params.getMap()).enqueue(new ResponseResolver<BaseModel>(this, false, true) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    PlivoSmsListResponse plivoSmsListResponse = baseModel.toResponseModel(PlivoSmsListResponse.class);
                    // Appends to the existing list and then reverses all of it, so the last
                    // message the server sent ends up first, and scrollToPosition shows the list's
                    // end.
                    messages.addAll(plivoSmsListResponse.getMessages());
                    Collections.reverse(messages);
                    messages = attachHeaders(messages);
                    ((PlivoMessageAdapter) rvData.getAdapter()).setData(messages);
                    rvData.getAdapter().notifyDataSetChanged();
                    rvData.scrollToPosition(messages.size() - 1);
                } catch (Exception e) {
                    // Any parse or UI exception is only printed, so the list keeps whatever was
                    // added before the failure.
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * Same header rules as the chat screen, keyed on updatedAt. It changes the given models in
     * place and returns the same list.
     */
    private ArrayList<PlivoSmsModel> attachHeaders(ArrayList<PlivoSmsModel> messages) {
        String today = DateUtils.getDateFromMillis(Calendar.getInstance().getTimeInMillis(), "yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        String yesterday = DateUtils.getDateFromMillis(calendar.getTimeInMillis(), "yyyy-MM-dd");

        for (int i = 0; i < messages.size(); ++i) {
            // updatedAt must contain a date before "T"; models built by generateModel meet this.
            String messageDate = messages.get(i).getUpdatedAt().split("T")[0];
            //setting header
            if (messageDate.equalsIgnoreCase(today)) {
                messages.get(i).setHeader("Today");
            } else if (messageDate.equalsIgnoreCase(yesterday)) {
                messages.get(i).setHeader("Yesterday");
            } else {
                messages.get(i).setHeader(DateUtils.getDate(messageDate, "yyyy-MM-dd", "dd MMMM yyyy"));
            }

            if (i == 0) {
                messages.get(i).setShowHeader(true);
            } else if (messages.get(i).getHeader().equalsIgnoreCase(messages.get(i - 1).getHeader())) {
                messages.get(i).setShowHeader(false);
            } else {
                messages.get(i).setShowHeader(true);
            }
        }
        return messages;
    }
}
