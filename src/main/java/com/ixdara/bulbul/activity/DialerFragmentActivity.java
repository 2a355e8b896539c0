/*
 * Runs the dialer screen. It is a ViewPager whose pages are dialer, recents, an optional messages
 * page and contacts, tied to a TabLayout and to a row of bottom icons whose tint follows the
 * selected page. When the stored Plivo username is non-empty, onCreate waits for the Firebase
 * instance token and then logs in to the application-wide PlivoBackend. A successful login sets
 * plivoLogin and enables calling in the dialer fragment. Calls start in showOptionsMenu, which
 * logs in again when needed, then pass through attemptCall. attemptCall checks the number and
 * connectivity, hangs up any current call and hands off to the balance check.
 */
package com.ixdara.bulbul.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ixdara.bulbul.MyApplication;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.adapter.DialerPagerAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.fragment.dialer.DialerFragment;
import com.ixdara.bulbul.plivo.PlivoBackend;
import com.ixdara.bulbul.utility.Utils;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;

public class DialerFragmentActivity extends BaseActivity implements View.OnClickListener {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TextView tvTitle;
    private ImageView ivCall, ivLogs , ivContacts , ivMessages, ivBack;
    public String PLIVO_USERNAME = "";
    private AlertDialog alertDialog;
    /**
     * Set to true only by a successful login; showOptionsMenu reads it to decide between calling
     * at once and logging in first.
     */
    public boolean plivoLogin = false;
    public PlivoBackend backend;
    /**
     * Firebase instance token passed to backend.login; null until the token listener has fired.
     */
    public String newToken;
    /**
     * Holds the fragment that was on screen at the last successful login.
     */
    private Fragment currentFragment;

    @Override
    public void onBackPressed() {
        // A launch from a notification carries "notification_id", so back opens HomeActivity and
        // finishes rather than returning to whatever launched this screen.
        if (getIntent().hasExtra("notification_id")) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tvTitle);
        ivBack = findViewById(R.id.ivBack);
        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.viewpager);
        ivCall = findViewById(R.id.ivCall);
        ivLogs = findViewById(R.id.ivLogs);
        ivMessages = findViewById(R.id.ivMessages);
        ivContacts = findViewById(R.id.ivContacts);
        // The starting title matches page 0, the dialer.
        tvTitle.setText(getStrings(R.string.bulbul_calling));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialer_new);

        initViews();
        // The backend is owned by the application object, so its login and current call are shared
        // with other screens.
        backend = ((MyApplication) getApplication()).getBackend();
        PLIVO_USERNAME = CommonData.getUserData().getPlivoUsername();
        Log.e("PLIVO_USERNAME====>>>>", PLIVO_USERNAME);
        // An empty username means no Plivo account, so no login is attempted and plivoLogin stays
        // false.
        if (!PLIVO_USERNAME.isEmpty()) {
            // The listener is registered against this activity, so it is dropped when the activity
            // stops. The login waits for the token because login needs it.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(
                    this, instanceIdResult -> {
                        newToken = instanceIdResult.getToken();
                        attemptPlivoLogin(false);
                    });
        }

        if (getIntent().hasExtra("notification_id")) {
            updateNotificationStatus(getIntent().getIntExtra("notification_id", 0));
        }
        // Must run before the EXTRA_TEXT handling below, because the tabs are only created inside
        // setViewPager.
        setViewPager();

        if (getIntent().hasExtra(Intent.EXTRA_TEXT)) {
            // Here EXTRA_TEXT carries an int page index, for example 1 to open recents. The icons
            // are tinted directly as well as selecting the tab.
            int position = getIntent().getIntExtra(Intent.EXTRA_TEXT, 0);
            tabLayout.getTabAt(position).select();
            handleTabsUI(position);
        }

        ivBack.setOnClickListener(v -> onBackPressed());

        // Opens search in contact mode with deals hidden.
        findViewById(R.id.ivSearch).setOnClickListener(v -> {
            Intent intent = new Intent(DialerFragmentActivity.this, SearchActivity.class);
            intent.putExtra(Intent.EXTRA_TEXT, "contact");
            intent.putExtra("hide_deals", true);
            startActivity(intent);
        });
    }

    /**
     * Posts the login to a Handler on the calling thread's looper. The result callback finds the
     * page currently shown through the "android:switcher:<pager id>:<page>" fragment tag. On
     * success, calling is enabled only if that page is the DialerFragment. With isCall set, the
     * number typed in that fragment's etPhone is then dialled. On failure it only logs the user id
     * and email.
     */
    public void attemptPlivoLogin(boolean isCall) {
        new Handler().post(() -> {
            backend.login(PLIVO_USERNAME, "YOUR_PLIVO_PASSWORD", newToken, loginSuccess -> {
                Fragment dialerFragment = getSupportFragmentManager()
                        .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + viewPager.getCurrentItem());
                if (loginSuccess) {
                    plivoLogin = true;
                    currentFragment = dialerFragment;
                    if (currentFragment instanceof DialerFragment) {
                        ((DialerFragment) dialerFragment).enableCall();
                        // attemptCall touches views, so it is run on the UI thread in case the
                        // login callback arrives on another thread.
                        runOnUiThread(() -> {
                            if (isCall)
                                attemptCall(((DialerFragment) dialerFragment).etPhone.getText().toString());
                        });
                    }
                } else {
                    String emailInfo = CommonData.getUserData().getUserId() + "_" +
                            CommonData.getUserData().getUserDetails().getEmail();
                    log("Plivo login failed!_" + emailInfo);
                }
            });
        });
    }

    private void plivoLoginFailed() {
        alertDialog = new AlertDialog.Builder(this)
                .setMessage("Some Error Occurred! Please try again!")
                .setPositiveButton("Retry", (dialog, which) -> {
                    attemptPlivoLogin(false);
                })
                .setNegativeButton("cancel", (dialog, which) -> {
                    alertDialog.dismiss();
                })
                .show();

        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(this, R.color.baseColor));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(this, R.color.baseColor));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ivBack) {
            onBackPressed();
        }
    }

    /**
     * Returns true only for a non-null, non-empty username; for example "" gives false.
     */
    public boolean checkIfPlivoIntegrated() {
        String plivoUsername = CommonData.getUserData().getPlivoUsername();
        if (plivoUsername == null) {
            return false;
        }
        return !plivoUsername.isEmpty();
    }

    /**
     * Function to set view pager
     */
    private void setViewPager() {
        // The dialer, recents and contacts tabs are always added.
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());

        // A fourth tab and the messages icon row appear only when the user has a Plivo phone
        // number. The tab count is passed to the adapter so the pages match the tabs.
        if (CommonData.getUserData().getPlivoPhoneNumber().isEmpty()) {
            findViewById(R.id.rlMessages).setVisibility(View.GONE);
        } else {
            findViewById(R.id.rlMessages).setVisibility(View.VISIBLE);
            tabLayout.addTab(tabLayout.newTab());
        }

        DialerPagerAdapter adapter = new DialerPagerAdapter(this, getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                // The plural contact label from module settings becomes the title of the contacts
                // page.
                String contactTitle = CommonData.getModuleSettings().getContact().getPrural();
                handleTabsUI(position);
                switch (position) {
                    case 0:
                        tvTitle.setText(getStrings(R.string.bulbul_calling));
                        findViewById(R.id.ivSearch).setVisibility(View.GONE);
                        break;
                    case 1:
                        tvTitle.setText(getStrings(R.string.recents));
                        findViewById(R.id.ivSearch).setVisibility(View.GONE);

                        break;
                    case 2:
                        // Only the contacts page shows the search icon; every other page hides it.
                        if (!CommonData.getUserData().getPlivoPhoneNumber().isEmpty()) {
                            tvTitle.setText(getStrings(R.string.messages));
                            findViewById(R.id.ivSearch).setVisibility(View.GONE);
                            break;
                        }
                        // without a messages tab, position 2 is the contacts tab
                    case 3:
                        tvTitle.setText(contactTitle);
                        findViewById(R.id.ivSearch).setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    /**
     * Re-enables the call control only when the visible page is the DialerFragment; on any other
     * page it does nothing.
     */
    private void enableCallingInDialerFragment() {
        Fragment dialerFragment = getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + viewPager.getCurrentItem());
        if (dialerFragment instanceof DialerFragment) {
            ((DialerFragment) dialerFragment).enableRvCall();
        }
    }

    /**
     * Shows the calling options for the given number
     */
    public void showOptionsMenu(String phone, View view, String callLogsName, boolean fromDialer) {
        showCallingOptions(CommonData.getUserData().getPlivoUsername(), phone, view, new CallingOptionsSelectListener() {

            @Override
            public void onBulbulCallingSelected() {
                // Dialer path. Without a Plivo account it shows a snackbar and re-enables the call
                // control. If not logged in, it logs in with isCall true, so the login callback
                // dials the etPhone text rather than the phone argument.
                if (fromDialer) {
                    if (!checkIfPlivoIntegrated()) {
                        Utils.snackBar(DialerFragmentActivity.this, "Bulbul calling is not activated for this account!");
                        enableCallingInDialerFragment();
                        return;
                    }

                    if (!plivoLogin) {
                        attemptPlivoLogin(true); //re login
                        return;
                    }
                    attemptCall(phone);
                } else {
                        // Call-log path. It skips the login check and goes straight to the balance
                        // check with the logged name, using "" when that name is null.
                        String name;
                        if (callLogsName == null) {
                            name = "";
                        } else {
                            name = callLogsName;
                        }

                        checkPlivoBalance(phone, name, 0, new PlivoCallback() {
                            @Override
                            public void onPlivoCallInit() {
                                enableCallingInDialerFragment();
                            }
                        });
                }
            }

            @Override
            public void onSimCallingSelected() {
            }
        });
    }

    public void attemptCall(String phoneNumber) {
        // The number must begin with '+', so "+15551234567" proceeds while "5551234567" only shows
        // the country-code snackbar.
        if (phoneNumber.charAt(0) == '+') {
            if (Utils.internetCheck(this)) {
                if (!(backend.getCurrentCall() != null)) { //no current call: call right away, otherwise hang up first
                    checkPlivoBalance(phoneNumber, new PlivoCallback() {
                        @Override
                        public void onPlivoCallInit() {
                            enableCallingInDialerFragment();
                        }
                    });
                } else {
                    // When a call is already active it is hung up first. If hangUp returns false,
                    // no call is placed.
                    if (backend.hangUp()) {
                        checkPlivoBalance(phoneNumber, new PlivoCallback() {
                            @Override
                            public void onPlivoCallInit() {
                                enableCallingInDialerFragment();
                            }
                        });
                    }
                }
            } else {
                // With no connection, a dialog is shown and the call control is re-enabled so the
                // user can retry.
                Utils.showInternetDialog(this, getString(R.string.no_internet_try_again));
                enableCallingInDialerFragment();
            }
        } else {
            Utils.snackBar(this, "Please add country code!");
            enableCallingInDialerFragment();
        }
    }

    /**
     * Function to handle bottom tabs UI changes on tab change
     */
    private void handleTabsUI(int position) {
        // The icon for the given page gets baseColor and the other three get textColorLight.
        // Position 2 falls through to contacts when there is no messages tab. Any unknown index is
        // treated as the dialer.
        switch (position) {
            case 0:
                changeDrawableTint(ivCall, R.color.baseColor);
                changeDrawableTint(ivLogs, R.color.textColorLight);
                changeDrawableTint(ivMessages, R.color.textColorLight);
                changeDrawableTint(ivContacts, R.color.textColorLight);
                break;
            case 1:
                changeDrawableTint(ivCall, R.color.textColorLight);
                changeDrawableTint(ivLogs, R.color.baseColor);
                changeDrawableTint(ivMessages, R.color.textColorLight);
                changeDrawableTint(ivContacts, R.color.textColorLight);
                break;
            case 2:
                if (!CommonData.getUserData().getPlivoPhoneNumber().isEmpty()) {
                    changeDrawableTint(ivCall, R.color.textColorLight);
                    changeDrawableTint(ivLogs, R.color.textColorLight);
                    changeDrawableTint(ivMessages, R.color.baseColor);
                    changeDrawableTint(ivContacts, R.color.textColorLight);
                    break;
                }
                // without a messages tab, position 2 is the contacts tab
            case 3:
                changeDrawableTint(ivCall, R.color.textColorLight);
                changeDrawableTint(ivLogs, R.color.textColorLight);
                changeDrawableTint(ivMessages, R.color.textColorLight);
                changeDrawableTint(ivContacts, R.color.baseColor);
                break;
            default:
                changeDrawableTint(ivCall, R.color.baseColor);
                changeDrawableTint(ivLogs, R.color.textColorLight);
                changeDrawableTint(ivMessages, R.color.textColorLight);
                changeDrawableTint(ivContacts, R.color.textColorLight);
        }
    }
}
