/*
 * Shows a dial pad with a number field and a paged, date-grouped list of past calls, and places
 * calls through the application's shared calling backend. On creation it wires the views and reads
 * the user's calling username. If that username is non-empty, it fetches a Firebase instance token
 * and logs in to the backend with it, and a successful login sets plivoLogin and restyles the call
 * button. The call button logs in when plivoLogin is false, and otherwise validates the typed
 * number and hands it to checkPlivoBalance. Call logs are fetched LIMIT rows at a time with skip
 * as the offset, restarting from zero on every resume and extended by the scroll listener. Logout
 * asks for confirmation, logs out of the backend when needed, clears the access token and restarts
 * at the splash screen.
 */
package com.ixdara.bulbul.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.MyApplication;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.adapter.CallLogsAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.callLogs.CallData;
import com.ixdara.bulbul.models.callLogs.CallLog;
import com.ixdara.bulbul.plivo.PlivoBackend;
import com.ixdara.bulbul.plivo.PlivoBackendListener;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.DateUtils;
import com.ixdara.bulbul.utility.Utils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.plivo.endpoint.Endpoint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

public class DialerActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Page size sent as "limit" with each call-log request, and the step by which skip grows; the
     * third page is requested with skip 200.
     */
    private static final int LIMIT = 100;
    private static final int PERMISSIONS_REQUEST_CODE = 21;
    /**
     * Ten minutes expressed in seconds, which is 600.
     */
    private static final int LOGIN_TIMEOUT = (int) TimeUnit.MINUTES.toSeconds(10);
    /**
     * Set to true only by a successful backend login; onClick reads it to choose between logging
     * in and placing a call.
     */
    private boolean plivoLogin = false;
    /**
     * Stays null until the instance-id success listener in onCreate fills it, and every login
     * attempt passes it to backend.login.
     */
    private String newToken; // FCM token
    private Timer callTimer;
    private TextView one, two, three, four, five, six, seven, eight, nine, star, hash, tvLogout;
    private RelativeLayout zero;
    private RelativeLayout rvCall;
    private EditText etPhone;
    private ImageView ivDelete, ivBack, ivHideDialPad, ivShowDialPad;
    private RecyclerView rvLogs;
    private CallLogsAdapter adapter;
    /**
     * Offset of the next call-log page; when it is 0, getCallLogs replaces the list instead of
     * appending to it.
     */
    private int skip = 0;
    private int totalCount, tick;
    /**
     * Gates the scroll listener. It is cleared when a next page is requested or a request fails,
     * and set again only while the loaded list is shorter than totalCount, so scrolling cannot
     * queue a second page request before the first returns.
     */
    private boolean loading = true;
    private LinearLayoutManager layoutManager;
    private int visibleItemCount, totalItemCount, pastVisiblesItems;
    private ArrayList<CallLog> callLogs = new ArrayList<>();
    private LinearLayout dialParent;
    /**
     * Value from checkSystemTheme; 1 selects the dark device theme for both dialogs.
     */
    private int themeStyle;
    /**
     * Most recently shown dialog; the negative buttons dismiss through this field, so it is
     * assigned from show() before any button can be pressed.
     */
    private AlertDialog alertDialog;

    private Endpoint endpoint;
    private PlivoBackend backend;
    /**
     * Static and refilled in onCreate from the stored user data; an empty value stops setup before
     * any login is attempted.
     */
    public static String PLIVO_USERNAME = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialer);

        initViews();
        themeStyle = checkSystemTheme();
        // Routes taps on all listed views to onClick.
        Utils.setOnClickListener(this, ivBack, rvCall, ivDelete, tvLogout, one, two, three, four, five, six, seven, eight, nine, zero, star, hash, ivShowDialPad, ivHideDialPad);
        // The backend comes from the application object, so its login and current call are shared
        // beyond this activity.
        backend = ((MyApplication) getApplication()).getBackend();

        // A long press on zero inserts "+" at the cursor, and attemptCall requires that character
        // first.
        zero.setOnLongClickListener(view -> {
            addToPhoneNumber("+");
            return true;
        });

        // Lets the field handle the touch so the cursor moves, then hides the soft keyboard, so
        // digits come only from the on-screen pad but still go where the user tapped.
        etPhone.setOnTouchListener((view, motionEvent) -> {
            view.onTouchEvent(motionEvent);
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if ( imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            return true;
        });

        // A long press on delete clears the whole number, while a short tap removes one character.
        ivDelete.setOnLongClickListener(view -> {
            etPhone.setText("");
            return true;
        });

        PLIVO_USERNAME = CommonData.getUserData().getPlivoUsername();
        // With no calling username, onCreate ends here: no token is fetched, no login runs and the
        // scroll listener below is not attached.
        if (PLIVO_USERNAME.isEmpty())
            return;
        // The token arrives asynchronously and login needs it, so login is started from the
        // listener; passing the activity scopes the listener to this activity's lifecycle.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(DialerActivity.this, instanceIdResult -> {
            newToken = instanceIdResult.getToken();
            attemptPlivoLogin(false);
        });

        rvLogs.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                    // Only downward scrolls can reach the end of the list.
                    if (dy > 0) //check for scroll down
                    {
                        visibleItemCount = layoutManager.getChildCount();
                        totalItemCount = layoutManager.getItemCount();
                        pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                        // The last row is on screen when the first visible position plus the
                        // visible count reaches the item count. For example, 10 rows visible from
                        // position 90 out of 100 loaded gives 100 >= 100, so skip goes from 0 to
                        // 100 and the next page is requested.
                        if (loading && (visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            loading = false;
                            skip += LIMIT;
                            // Posts to the main looper with a 100 ms delay. loading was already
                            // cleared above, so further scroll events cannot trigger another
                            // request meanwhile.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getCallLogs();
                                }
                            }, 100);
                        }
                    }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume reloads from the first page, and skip 0 makes the response replace the list
        // rather than duplicate it.
        skip = 0;
        getCallLogs();
    }

    /**
     * Runs the login on the main-thread handler. On success it marks the login, restyles the call
     * button and optionally calls. On failure it logs the user id and email joined by "_" and
     * shows a retry dialog. Every shown caller passes false for makeCall.
     */
    private void attemptPlivoLogin(boolean makeCall) {
        new Handler().post(() -> {

            backend.login(PLIVO_USERNAME , "PLIVO_ENDPOINT_PASSWORD", newToken, success -> {
                if (success) {
                    plivoLogin = true;
                    enableCall();
                    // attemptCall reads and clears the text field, so it is run on the UI thread.
                    runOnUiThread(() -> {
                        if (makeCall) {
                            attemptCall();
                        }
                    });
                } else {
                    String id = CommonData.getUserData().getUserId() + "_"
                            + CommonData.getUserData().getUserDetails().getEmail();
                    log("Plivo login failed!" + "_" + id);
                    runOnUiThread(()-> plivoLoginFailed());
                }
            });
        });
    }

    /**
     * Changes only the call button's background, on the UI thread since the login callback may
     * arrive elsewhere.
     */
    private void enableCall() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rvCall.setBackgroundResource(R.drawable.call_back);
            }
        });
    }

    private void plivoLoginFailed() {
        if ( themeStyle == 1) {
            // Retry repeats the login without placing a call, so the user must tap call again
            // afterwards.
            alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setMessage("Some Error Occurred! Please try again!")
                .setPositiveButton("Retry", (dialog, which) -> attemptPlivoLogin(false))
                .setNegativeButton("cancel", (dialog, which) -> alertDialog.dismiss())
                .show();
        } else {
            alertDialog = new AlertDialog.Builder(this)
                    .setMessage("Some Error Occurred! Please try again!")
                    .setPositiveButton("Retry", (dialog, which) -> attemptPlivoLogin(false))
                    .setNegativeButton("cancel", (dialog, which) -> alertDialog.dismiss())
                    .show();
        }
        // AlertDialog returns its buttons only once shown, so the colouring has to follow show().
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.baseColor));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.baseColor));
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an open dial pad and leaves the screen only when the pad is already
        // hidden.
        if (dialParent.getVisibility() == View.VISIBLE) {
            hideDialer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.rvCall:
                // Without a login, a tap only starts the login; the number stays in the field for
                // the next tap.
                if ( !plivoLogin) {
                    attemptPlivoLogin(false);
                } else {
                    attemptCall();
                }
                break;

            case R.id.ivHideDialPad:
                hideDialer();
                break;

            case R.id.ivShowDialPad:
                dialParent.setVisibility(View.VISIBLE);
                ivShowDialPad.setVisibility(View.INVISIBLE);
                break;

            case R.id.ivDelete:
                removeConstantStr();
                break;

            case R.id.tvLogout:
                if (themeStyle == 1) {
                    // Only the Yes button logs out; No just closes the dialog through the
                    // alertDialog field.
                    alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle("Logout")
                            .setMessage("Would you like to logout?")
                            .setPositiveButton("Yes", (dialog, which) -> logout())
                            .setNegativeButton("No", (dialog, which) -> alertDialog.dismiss())
                            .show();
                } else {
                    alertDialog = new AlertDialog.Builder(this).setTitle("Logout")
                            .setMessage("Would you like to logout?")
                            .setPositiveButton("Yes", (dialog, which) -> logout())
                            .setNegativeButton("No", (dialog, which) -> alertDialog.dismiss())
                            .show();
                }
                // Buttons exist only after show(), so they are coloured here.
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.baseColor));
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.baseColor));
                break;

            case R.id.ivBack:
                onBackPressed();
                break;

            case R.id.two:
                addToPhoneNumber("2");
                break;

            case R.id.five:
                addToPhoneNumber("5");
                break;

            case R.id.eight:
                addToPhoneNumber("8");
                break;

            case R.id.zero:
                addToPhoneNumber("0");
                break;

            case R.id.three:
                addToPhoneNumber("3");
                break;

            case R.id.six:
                addToPhoneNumber("6");
                break;

            case R.id.nine:
                addToPhoneNumber("9");
                break;

            case R.id.star:
                addToPhoneNumber("*");
                break;

            case R.id.one:
                addToPhoneNumber("1");
                break;

            case R.id.four:
                addToPhoneNumber("4");
                break;

            case R.id.seven:
                addToPhoneNumber("7");
                break;

            case R.id.hash:
                addToPhoneNumber("#");
                break;
        }
    }

    private void hideDialer() {
        dialParent.setVisibility(View.GONE);
        ivShowDialPad.setVisibility(View.VISIBLE);
    }

    /**
     * Checks run in order: empty number, calling enabled, leading "+", then connectivity. The
     * empty check must come first because charAt(0) would throw on an empty string.
     */
    private void attemptCall() {
        String destination = etPhone.getText().toString();
        if (destination.isEmpty()) {
            Utils.snackBar(this, "Please enter valid phone number!");
            return;

        }
        if ( !checkIfPlivoIntegrated()) {
            Utils.snackBar(this, "Bulbul calling is not activated for this account!");
            return;
        }
        if ( destination.charAt(0) != '+') {
            Utils.snackBar(this, "Please add country code!");
            return;
        }

        if ( Utils.internetCheck(this)) {
            // With no active call, the field is cleared and the number is passed on. Otherwise the
            // current call is hung up first, and only a true result from hangUp continues, so a
            // failed hang-up leaves the typed number in place.
            if (backend.getCurrentCall() == null) {
                etPhone.setText("");
                checkPlivoBalance(destination);
            } else {
                if (backend.hangUp()) {
                    etPhone.setText("");
                    checkPlivoBalance(destination);
                }
            }
        } else {
            Utils.showInternetDialog(this, getStrings(R.string.no_internet_try_again));
        }
    }

    private boolean checkIfPlivoIntegrated() {
        String plivoUsername = CommonData.getUserData().getPlivoUsername();
        // A null username counts as empty, so this returns false for both.
        return !((plivoUsername == null ? "" : plivoUsername)).isEmpty();
    }

    private void logout() {
        // A logged-in backend is logged out first, which needs a connection. A failed logout only
        // logs and keeps the user here, while a backend that is not logged in goes straight to the
        // splash screen.
        if ( backend.isLogin()) {
            if ( Utils.internetCheck(this)) {
                backend.logout(new PlivoBackendListener.LogoutListener() {
                    @Override
                    public void logout() {
                        openSplash();
                    }

                    @Override
                    public void onLogoutFailed() {
                        log("Logout failed");
                    }
                });
            } else {
                Utils.showInternetDialog(this, getStrings(R.string.no_internet_try_again));
            }
        } else {
            openSplash();
        }
    }

    private void openSplash() {
        // Clears the stored access token, then finishes every activity in this task's affinity
        // before starting the splash screen in a fresh task.
        CommonData.setAccessToken("");
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ActivityCompat.finishAffinity(this);
        startActivity(intent);
        finish();
    }

    private void addToPhoneNumber(String number) {
            insertConstantStr(number);
    }

    public void insertConstantStr(String string) {
        String etText = etPhone.getText().toString();
        int start;
        // getSelectionStart returns -1 when the field has no cursor, so insertion falls back to
        // the front. For example, "+12" with the cursor at 1 and "5" inserted gives "+512", with
        // the cursor at 2 after the new digit.
        if (etPhone.getSelectionStart() >= 0)
            start = etPhone.getSelectionStart();
        else
            start = 0;

        StringBuilder stringBuilder = new StringBuilder(etText);
        stringBuilder.insert(start, string);
        etPhone.setText(stringBuilder.toString());
        etPhone.setSelection(start + string.length());
    }

    public void removeConstantStr() {
        String pass = etPhone.getText().toString();
        int last = etPhone.getSelectionEnd();
        // Deletes the character just before the selection end and moves the cursor back one. For
        // example, "+123" with the cursor at 2 becomes "+23" with the cursor at 1, and a cursor at
        // 0 changes nothing.
        if (last > 0 && pass.length() > 0) {
            String temp = pass.substring(0, last - 1) + pass.substring(last, pass.length());
            etPhone.setText(temp);
            if (last > 0) {
                etPhone.setSelection(last - 1);
            }
        }
    }

    private enum STATE {IDLE, RINGING, ANSWERED, HANGUP, REJECTED, INVALID}

    private void initViews() {
        one             = findViewById(R.id.one);
        two             = findViewById(R.id.two);
        three           = findViewById(R.id.three);
        four            = findViewById(R.id.four);
        five            = findViewById(R.id.five);
        six             = findViewById(R.id.six);
        seven           = findViewById(R.id.seven);
        eight           = findViewById(R.id.eight);
        nine            = findViewById(R.id.nine);
        zero            = findViewById(R.id.zero);
        star            = findViewById(R.id.star);
        hash            = findViewById(R.id.hash);
        rvCall          = findViewById(R.id.rvCall);
        etPhone         = findViewById(R.id.etPhone);
        ivDelete        = findViewById(R.id.ivDelete);
        tvLogout        = findViewById(R.id.tvLogout);
        ivBack          = findViewById(R.id.ivBack);
        rvLogs          = findViewById(R.id.rvLogs);
        dialParent      = findViewById(R.id.dialParent);
        ivHideDialPad   = findViewById(R.id.ivHideDialPad);
        ivShowDialPad   = findViewById(R.id.ivShowDialPad);

        rvCall.setClickable(false);

        // The scroll listener reads its positions from this same manager.
        layoutManager = new LinearLayoutManager(this);
        rvLogs.setLayoutManager(layoutManager);
    }

    private void getCallLogs() {
        UserData userData = CommonData.getUserData();
        // skip and LIMIT select the page; the user fields identify the account the logs belong to.
        CommonParams commonParams = new CommonParams.Builder(this)
                .add("role", userData.getRole())
                .add("user_id", userData.getUserId())
                .add("access_token", userData.getAccessToken())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("limit", LIMIT)
                .add("skip", skip)
                .add("device_type", "1")
                .build();

        RestClient.getApiInterface(this).getCallLogs(commonParams.getMap()).enqueue(new ResponseResolver<BaseModel>(this, false, false) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    CallData callData = baseModel.toResponseModel(CallData.class);
                    totalCount = callData.getCount();
                    // A first-page response replaces the list, while later pages are appended.
                    if (skip == 0) {
                        callLogs.clear();
                    }
                    callLogs.addAll(callData.getCallLogs());
                    // Pagination stays open only while rows remain. For example, with totalCount
                    // 250, loading is set again after 100 and 200 rows but not after 250, so
                    // further scrolling requests nothing.
                    if (callLogs.size() < totalCount) {
                        loading = true;
                    }

                    // Headers are recomputed over the whole list after each page, since sorting
                    // can move earlier rows and change which row opens a date group.
                    attachHeaders();

                    // The adapter is built once around callLogs; later responses hand it the same
                    // list and refresh all rows.
                    if (adapter == null) {
                        adapter = new CallLogsAdapter(DialerActivity.this, callLogs, new CallLogsAdapter.OnCallListener() {
                            @Override
                            public void onCallLogClick(int pos, String phoneNumber, View view) {
                                // A null display name is replaced by an empty string before the
                                // row's number is passed to checkPlivoBalance with 0.
                                String name = callLogs.get(pos).getDisplayName();
                                if ( name == null)
                                    name = "";
                                checkPlivoBalance(phoneNumber, name, 0);
                            }
                        });
                        rvLogs.setAdapter(adapter);
                    } else {
                        adapter.setData(callLogs);
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    // A response that fails to parse is only printed, leaving the list, adapter
                    // and loading flag as they were.
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
                // A failed request leaves loading false, so scrolling requests no more pages until
                // a later successful load sets it again.
                loading = false;
            }
        });
    }

    /**
     * Sorts by CallLog's own ordering and labels each row by the date part of its start time:
     * "Today", "Yesterday" or "dd MMMM yyyy". A header is shown only on a row whose label differs
     * from the previous row's, so equal dates must be adjacent after the sort. For example, rows
     * from today, today and three days ago show headers true, false, true.
     */
    private void attachHeaders() {
        Collections.sort(callLogs);

        String today = DateUtils.getDateFromMillis(Calendar.getInstance().getTimeInMillis(), "yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -1);
        String yesterday = DateUtils.getDateFromMillis(cal.getTimeInMillis(), "yyyy-MM-dd");
        String date;
        for (int pos = 0; pos < callLogs.size(); pos++) {
            // The date is the text before the first space of the start time, compared with
            // "yyyy-MM-dd" strings built for today and yesterday.
            date = callLogs.get(pos).getStartTime().split(" ")[0];
            if ( date.equalsIgnoreCase(today)) {
                callLogs.get(pos).setHeader("Today");
            } else if ( date.equalsIgnoreCase(yesterday)) {
                callLogs.get(pos).setHeader("Yesterday");
            } else {
                callLogs.get(pos).setHeader(DateUtils.getDate(date, "yyyy-MM-dd", "dd MMMM yyyy"));
            }

            // The first row always opens a group, and each later row is compared with the one
            // before it.
            if ( pos == 0) {
                callLogs.get(pos).setShowHeader(true);
            } else {
                if ( callLogs.get(pos).getHeader().equalsIgnoreCase(callLogs.get(pos - 1).getHeader())) {
                    callLogs.get(pos).setShowHeader(false);
                } else {
                    callLogs.get(pos).setShowHeader(true);
                }
            }
        }
    }
}
