/*
 * Main screen after sign-in: it checks that a stored session exists, routes incoming deep links,
 * and hosts one fragment at a time in the R.id.fragment container, which the bottom bar tabs
 * switch. Each tab click first runs an enable* method that sets toolbar icons, floating-menu
 * options and tab tint, then swaps the fragment in. Screens launched for a result report back
 * through onActivityResult, which forwards the outcome to whichever fragment sits in the container
 * at that moment. The activity also drives the new-user onboarding overlay, Plivo calling through
 * the application's backend, and a logout chain of server logout, then Plivo logout, then clearing
 * local data.
 */
package com.ixdara.bulbul.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixdara.bulbul.MyApplication;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.fragment.analytics.AnalyticsFragment;
import com.ixdara.bulbul.fragment.dialer.ContactsFragment;
import com.ixdara.bulbul.fragment.home.DashboardFragment;
import com.ixdara.bulbul.fragment.home.DealStageFragment;
import com.ixdara.bulbul.fragment.home.DealsFragment;
import com.ixdara.bulbul.fragment.home.SettingsFragment;
import com.ixdara.bulbul.fragment.home.activity.ActivityFragment;
import com.ixdara.bulbul.fragment.tasks.TaskFragment;
import com.ixdara.bulbul.fragment.tasks.TaskSubFragment;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.GmailSync;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.boSettings.ModuleSettings;
import com.ixdara.bulbul.models.deal.Deal;
import com.ixdara.bulbul.models.deal.Pipeline;
import com.ixdara.bulbul.models.getTasks.TaskModel;
import com.ixdara.bulbul.plivo.PlivoBackend;
import com.ixdara.bulbul.plivo.PlivoBackendListener;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.FormatterUtils;
import com.ixdara.bulbul.utility.Utils;
import com.ixdara.bulbul.utility.themeUtils;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hippo.HippoConfig;

import java.io.Serializable;
import java.util.List;

import retrofit2.Call;

/**
 * Implementing Constants lets RequestCodes and Roles be used unqualified, and this one click
 * handler serves every view registered in onCreate.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener, Constants {

    private TextView tvPipeline, tvLogout, tvNext, tvSkip, tvOnboardingAddDeal, tvOnb;
    /**
     * Set by changeFragment and initFragment as soon as a transaction is committed; the search
     * button reads this field, while most other handlers look up the container through the
     * FragmentManager.
     */
    private Fragment currentFragment;
    private ImageView ivFilter, ivSearch, ivDashboard, ivTasks, ivDeals, ivContacts, ivAnalytics, ivSettings;
    private LinearLayout bottomBar, addContact, addEmail, addCall, addDeal, addTask, addMessage;
    private FloatingActionButton makeCall;
    private FloatingActionMenu floatingActionMenu;
    private View overlay;
    private LinearLayout llDashboard, llActivities, llTasks, llDeals, llContacts, llAnalytics, llSettings, llPipeline;
    private View vTasks, vDeals, vContacts, vSettings;
    private TextView tvHeader;
    /**
     * Cached tab fragments: contactsFragment, analyticsFragment and taskFragment are created once
     * and reused, while activityFragment is replaced with a new instance on every Activities tab
     * click.
     */
    private ActivityFragment activityFragment;
    private TaskFragment taskFragment;
    private AnalyticsFragment analyticsFragment;
    private DealsFragment dealsFragment;
    private ContactsFragment contactsFragment;
    /**
     * Supplied by MyApplication in onCreate; login, call state, hang-up and logout all go through
     * this shared instance.
     */
    private PlivoBackend backend;
    /**
     * An empty value disables in-app calling, because onCreate skips handlePlivo and attemptCall
     * returns at once.
     */
    public String PLIVO_USERNAME = "";
    /**
     * Stays true for 2000 ms after the first back press; a second press inside that window leaves
     * the activity.
     */
    boolean doubleBackToExitPressedOnce = false;
    private RelativeLayout rlOnboarding, toolbar, rlFloater, rlArrowParent;
    private ImageView ivOnboarding;
    /**
     * Tells the tvNext handler whether to close the tutorial or move it to its second image.
     */
    private boolean onboardingStarted = false;
    /**
     * Set through setPipeline; passed to NewDealActivity and used to reload deals after the deal
     * filter screen returns.
     */
    public Pipeline selectedPipeline;
    /**
     * Measured in the post-layout callback in onCreate, so it reads 0 until the first layout pass
     * finishes.
     */
    public int fragmentHeight;
    /**
     * Set to true whenever the launching intent carries any URI that routing finishes without an
     * exception, matched or not.
     */
    private boolean appLink;
    private ImageView ivActivity;
    private AlertDialog alertDialog;
    /**
     * Result of checkSystemTheme taken in onCreate; a value of 1 selects the dark dialog styles
     * and the alternate inactive tab tint.
     */
    private int val;

    /**
     * Handles a new intent delivered to the already running activity, such as a second link tap,
     * using the same session guard as onCreate. Any exception, including one from a null access
     * token, is printed and otherwise ignored.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            if (CommonData.getUserData() == null) {
                gotoLogin();
                return;
            }
            if (CommonData.getUserData().getAccessToken().isEmpty()) {
                gotoLogin();
                return;
            }
            handleDeepLinking(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes the intent that first launched the activity.
     */
    private void handleDeepLinking() {
        handleDeepLinking(null);
    }

    /**
     * Picks the target screen by substring match, checked in order so the first match wins; an
     * intent without data does nothing. For ".../app/activity/42" the tail "42" is parsed and
     * opens DealDetailsActivity with deal_id 42. A non-numeric tail throws NumberFormatException,
     * which the outer catch swallows, so nothing opens and appLink stays false. Contact ids go on
     * as strings, so they need no parsing.
     */
    private void handleDeepLinking(@Nullable Intent receivedIntent) {
        try {
            Intent intent;
            if (receivedIntent == null) {
                intent = getIntent();
            } else {
                intent = receivedIntent;
            }
            Uri uri = intent.getData();
            if (uri == null) {
                return;
            }

            String url = uri.toString();
            if (url.contains("/app/activity")) {
                // Takes everything after the last slash, so a link ending in "/" yields an empty
                // id.
                String activityId = url.substring(url.lastIndexOf("/") + 1);
                int activityIdInt = Integer.parseInt(activityId);
                Intent intentActivity = new Intent(this, DealDetailsActivity.class);
                intentActivity.putExtra("deal_id", activityIdInt);
                startActivity(intentActivity);
            } else if (url.contains("/app/contact")) {
                String contactId = url.substring(url.lastIndexOf("/") + 1);
                Intent intentContact = new Intent(this, ContactDetailsActivity.class);
                intentContact.putExtra("contact_id", contactId);
                startActivity(intentContact);
            } else if (url.contains("/unsubscribe")) {
                try {
                    Intent unsubscribeIntent = new Intent(this, UnsubscribeActivity.class);
                    // Mask "/#" so the fragment part is kept inside the "link" query parameter while parsing
                    url = url.replace("/#", "$123$");
                    Uri u = Uri.parse(url);
                    String redirectUrl = u.getQueryParameter("link");
                    redirectUrl = redirectUrl.replace("$123$", "/#");
                    unsubscribeIntent.putExtra("url", redirectUrl);
                    startActivity(unsubscribeIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            appLink = true;

        } catch (
                Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the stored user as a new sign-up and writes the record back to CommonData.
     */
    private void enableOnboardingForTest() {
        UserData userData = CommonData.getUserData();
        userData.setNewSignup(true);
        CommonData.setUserData(userData);
    }
/**
 * DatePicker reports months counted from 0, so one is added before the value goes to
 * ActivityFragment.setDate. This is the reverse of the minus one in getSelectedMonth. The pick is
 * dropped if another fragment is showing by then.
 */
private DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if(f instanceof ActivityFragment){
            ((ActivityFragment) f).setDate(year,monthOfYear+1,dayOfMonth);
        }

    }
};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be applied before setContentView so the inflated views pick it up.
        themeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_home);
        val = checkSystemTheme();


        // With no user or an empty access token the activity moves to login and returns before any
        // view is set up. If the check itself throws, execution continues into initViews.
        try {
            if (CommonData.getUserData() == null) {
                gotoLogin();
                return;
            }
            if (CommonData.getUserData().getAccessToken().isEmpty()) {
                gotoLogin();
                return;
            }
            handleDeepLinking();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // initViews must run first, because the slider reset, the listener wiring and the layout
        // callbacks below use the fields it fills.
        initViews();
        disableSliderOnboarding();
        backend = ((MyApplication)
                getApplication()).getBackend();
        // One listener for every clickable view; onClick tells them apart by view id.
        Utils.setOnClickListener(this, tvPipeline, ivFilter, ivSearch, overlay, addContact, addDeal, addTask, addMessage, llDashboard, llActivities, llTasks, llDeals, llContacts, llAnalytics, llSettings, tvLogout, addCall, addEmail,

                findViewById(R.id.ivNotification), tvNext, tvSkip, rlOnboarding, findViewById(R.id.ivNewOnbDeal));

        // Runs after the first layout pass so the bottom bar's height is known. The container is
        // placed below the toolbar with a bottom margin equal to that height, so content is not
        // drawn under the bar; a 150 px bar gives a 150 px margin.
        bottomBar.post(() -> {
            int barHeight = bottomBar.getHeight();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.toolbar);
            layoutParams.setMargins(0, 0, 0, barHeight);
            View fragment = findViewById(R.id.fragment);
            fragment.setLayoutParams(layoutParams);
            fragmentHeight = findViewById(R.id.fragment).getHeight();
        });

        // For a new user on the Deals tab, opening the menu goes straight to NewDealActivity in
        // onboarding mode and closes the menu again instead of showing the options.
        floatingActionMenu.setOnMenuToggleListener(opened -> {
            if (isNewUser() && currentFragment instanceof DealsFragment && opened) {
                Intent intent = new Intent(this, NewDealActivity.class);
                intent.putExtra("onboarding", true);
                startActivityForResult(intent, RequestCodes.REQUEST_NEW_DEAL);
                floatingActionMenu.toggle(false);
                return;
            }
            if (opened) {
                showFabOptions(true);
            } else {
                showFabOptions(false);
            }
        });

        setDataAsPerBoSettings();

        // Deals is the starting tab. initFragment swaps it in without first resetting the floater
        // background.
        dealsFragment = new DealsFragment();
        initFragment(dealsFragment);
        enableDeals();
        PLIVO_USERNAME = CommonData.getUserData().getPlivoUsername();
        if (!PLIVO_USERNAME.isEmpty()) {
            handlePlivo();
        }

        // New sign-ups start with the tutorial overlay shown and the add-deal button placed above
        // the bottom bar.
        if (isNewUser()) {
            onboardingStarted = true;
            updateTutorialVisibility(true);
            updateOnboardingText();
            handleOnboardingDimensions();
        } else {
            onboardingStarted = false;
            updateTutorialVisibility(false);
        }
    }

    /**
     * Clearing the task keeps the back button from returning to this screen without a session.
     */
    private void gotoLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * A two-step dialog. While the action label reads R.string.next (compared ignoring case), a
     * tap shows step two and relabels the button "done"; any other label closes the dialog.
     */
    private void startOnboardingJourney() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_onboarding);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);

        ImageView ivClose = dialog.findViewById(R.id.ivClose);
        TextView tvMessage = dialog.findViewById(R.id.tvMessage);
        TextView tvAction = dialog.findViewById(R.id.tvAction);
        ivClose.setOnClickListener(v -> dialog.dismiss());

        // Both messages are assembled from the module settings' custom names for activities and
        // deals.
        String stepOne = getStrings(R.string.welcome_to) + " " + getStrings(R.string.app_name) + ".\n" + getStrings(R.string.ob1) + " " + CommonData.getModuleSettings().getActivity().getPrural();

        String stepTwoMessage = getStrings(R.string.ob2_1) + "\n" + getStrings(R.string.ob2_2) + " " + CommonData.getModuleSettings().getDeal().getPrural() + ".\n" + getStrings(R.string.ob2_3) + " " + CommonData.getModuleSettings().getDeal().getValue() + ".";
        tvAction.setOnClickListener(v -> {
            if (tvAction.getText().toString().equalsIgnoreCase(getString(R.string.next))) {
                tvMessage.setText(stepTwoMessage);
                tvAction.setText(getStrings(R.string.done));
            } else {
                dialog.dismiss();
            }
        });
        tvMessage.setText(stepOne);
        dialog.show();
    }

    /**
     * Fetches the Firebase instance-id token asynchronously and logs in to Plivo with it; only the
     * success path is handled. Binding the listener to this activity removes it when the activity
     * stops.
     */
    private void handlePlivo() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                attemptPlivoLogin(instanceIdResult.getToken());
            }
        });
    }

    /**
     * An empty phone number means log in without placing a call afterwards.
     */
    public void attemptPlivoLogin(String token) {
        attemptPlivoLogin(token, "");
    }

    /**
     * Shows the shared calling-options UI with this user's Plivo name; choosing in-app calling
     * leads into attemptCall.
     */
    public void showCallingOptions(String phoneNumber, View view) {
        super.showCallingOptions(PLIVO_USERNAME, phoneNumber, view, new CallingOptionsSelectListener() {
            @Override
            public void onBulbulCallingSelected() {
                attemptCall(phoneNumber);
            }

            @Override
            public void onSimCallingSelected() {

            }
        });
    }

    /**
     * The Handler uses the looper of the calling thread, and post defers the login to a later pass
     * of that loop. After a successful login a call is placed only when a number was given.
     */
    public void attemptPlivoLogin(String token, String phoneNumber) {
        Handler handler = new Handler();
        handler.post(() -> backend.login(PLIVO_USERNAME, "PLIVO_PASSWORD", token, loginSuccessful -> {
            if (loginSuccessful) {
                if (!phoneNumber.isEmpty()) {
                    attemptCall(phoneNumber);
                }
            }
        }));
    }

    /**
     * Checks run in this order: calling enabled, number not empty, number starts with "+", network
     * available, no call already active. Only then does checkPlivoBalance run. Example:
     * "9876543210" stops at the country-code message, while "+15551234567" with no active call
     * goes on to the balance check.
     */
    public void attemptCall(String phoneNumber) {
        if (PLIVO_USERNAME.isEmpty()) {
            return;
        }

        if (phoneNumber.isEmpty()) {
            Utils.snackBar(this, "Please enter valid phone number!");
        } else if (phoneNumber.charAt(0) != '+') {
            Utils.snackBar(this, "Please add country code!");
        } else {
            if (Utils.internetCheck(this)) {
                if (backend.getCurrentCall() == null) {
                    checkPlivoBalance(phoneNumber);
                } else {
                    Utils.snackBar(this, getStrings(R.string.error_on_call));
                }
            } else {
                Utils.showInternetDialog(this, getString(R.string.no_internet_try_again));
            }
        }
    }

    /**
     * Without module settings the layout's default labels stay. Otherwise the same singular name
     * labels both the floating-menu option and the matching tab.
     */
    private void setDataAsPerBoSettings() {
        ModuleSettings moduleSettings = CommonData.getModuleSettings();
        if (moduleSettings == null) {
            return;
        }
        ((TextView) findViewById(R.id.tvAddDeal)).setText(moduleSettings.getDeal().getValue());
        ((TextView) findViewById(R.id.tvDealsHome)).setText(moduleSettings.getDeal().getValue());

        ((TextView) findViewById(R.id.tvAddContact)).setText(moduleSettings.getContact().getValue());
        ((TextView) findViewById(R.id.tvContacts)).setText(moduleSettings.getContact().getValue());

        ((TextView) findViewById(R.id.tvAddTask)).setText(moduleSettings.getActivity().getValue());
        ((TextView) findViewById(R.id.tvTasksHome)).setText(moduleSettings.getActivity().getValue());
        ((TextView) findViewById(R.id.tvActivityHome)).setText(moduleSettings.getActivity().getValue());

        ((TextView) findViewById(R.id.tvAddEmail)).setText(getStrings(R.string.email));
    }

    /**
     * The dim overlay and the option list are always shown or hidden together, so tapping the
     * overlay can close the menu.
     */
    private void showFabOptions(boolean show) {
        if (show) {
            overlay.setVisibility(View.VISIBLE);
            findViewById(R.id.menu).setVisibility(View.VISIBLE);
        } else {
            overlay.setVisibility(View.GONE);
            findViewById(R.id.menu).setVisibility(View.GONE);
        }

    }

    /**
     * Rotating the down arrow by 180 degrees makes it point up while the pipeline list is open; it
     * is tinted white to match the header.
     */
    public void expand(boolean open) {
        Drawable drawable = getRotateDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_down), 180.0f);
        Drawable close = getRotateDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_down), 0.0f);
        Drawable arrow = open ? drawable : close;
        arrow = getWhiteDrawable(arrow);
        tvPipeline.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);
    }

    /**
     * Back presses are taken in order: first closing the tutorial overlay, then by the settings
     * popup or overdue-task view when those report true, and only then by the press-twice-to-exit
     * check.
     */
    public void onBackPressed() {
        if (rlOnboarding.getVisibility() == View.VISIBLE) {
            updateTutorialVisibility(false);
            return;
        }
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (f instanceof SettingsFragment) {
            if (((SettingsFragment) f).wasPopupVisible()) {
                return;
            }
        } else if (f instanceof TaskSubFragment) {
            if (((TaskSubFragment) f).overDueTasksVisible()) {
                return;
            }
        }
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getStrings(R.string.info_press_back_again), Toast.LENGTH_SHORT).show();

        // Clears the flag after 2000 ms, so two presses three seconds apart show the toast twice.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }


    private void initViews() {
        tvPipeline = findViewById(R.id.tvPipeline);
        ivFilter = findViewById(R.id.ivFilter);
        ivSearch = findViewById(R.id.ivSearch);
        bottomBar = findViewById(R.id.bottomBar);
        makeCall = findViewById(R.id.makeCall);
        floatingActionMenu = findViewById(R.id.material_design_android_floating_action_menu);

        overlay = findViewById(R.id.overlay);
        addContact = findViewById(R.id.addContact);
        addDeal = findViewById(R.id.addDeal);
        addTask = findViewById(R.id.addTask);
        addMessage = findViewById(R.id.addMessage);
        llDashboard = findViewById(R.id.llDashboard);
        llActivities = findViewById(R.id.llActivities);
        llTasks = findViewById(R.id.llTasks);
        llDeals = findViewById(R.id.llDeals);
        llContacts = findViewById(R.id.llContacts);
        llAnalytics = findViewById(R.id.llAnalytics);
        llSettings = findViewById(R.id.llSettings);
        llPipeline = findViewById(R.id.llPipeline);
        tvHeader = findViewById(R.id.tvHeader);
        tvLogout = findViewById(R.id.tvLogout);

        vTasks = findViewById(R.id.vTasks);
        vDeals = findViewById(R.id.vDeals);
        vContacts = findViewById(R.id.vContacts);
        vSettings = findViewById(R.id.vSettings);

        addCall = findViewById(R.id.addCall);
        addEmail = findViewById(R.id.addEmail);


        ivDashboard = findViewById(R.id.ivDashboard);
        ivTasks = findViewById(R.id.ivTasks);
        ivDeals = findViewById(R.id.ivDeals);
        ivContacts = findViewById(R.id.ivContacts);
        ivAnalytics = findViewById(R.id.ivAnalytics);
        ivSettings = findViewById(R.id.ivSettings);
        tvSkip = findViewById(R.id.tvSkip);
        tvNext = findViewById(R.id.tvNext);
        rlOnboarding = findViewById(R.id.rlOnboarding);
        ivOnboarding = findViewById(R.id.ivOnboarding);
        ivActivity = findViewById(R.id.ivActivity);
        toolbar = findViewById(R.id.toolbar);
        rlFloater = findViewById(R.id.rlFloater);
        tvOnboardingAddDeal = findViewById(R.id.tvOnboardingAddDeal);
        rlArrowParent = findViewById(R.id.rlArrowParent);
        tvOnb = findViewById(R.id.tvOnb);


        // The message option follows the call option's visibility and is also hidden when the user
        // has no Plivo phone number.
        if (!canCall()) {
            addCall.setVisibility(View.GONE);
        }
        addMessage.setVisibility(addCall.getVisibility());
        if (CommonData.getUserData().getPlivoPhoneNumber().isEmpty()) {
            addMessage.setVisibility(View.GONE);
        }
        Drawable drawable = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_down);
        Drawable arrow = getWhiteDrawable(drawable);
        tvPipeline.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);
    }

    /**
     * Waits for layout so the bottom bar height is known, then places the onboarding add-deal
     * button that height plus _10dp above the bottom edge.
     */
    private void handleOnboardingDimensions() {
        bottomBar.post(() -> {
            int height = bottomBar.getHeight();
            ImageView ivNewOnbDeal = findViewById(R.id.ivNewOnbDeal);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivNewOnbDeal.getLayoutParams();
            layoutParams.bottomMargin = height + (int) getResources().getDimension(R.dimen._10dp);
            ivNewOnbDeal.setLayoutParams(layoutParams);
        });
    }


    /**
     * Skips network calls when the session token has been cleared. Otherwise it refreshes the
     * notification badge and quietly refreshes the mail-sync flag, since false suppresses the sync
     * prompt.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (CommonData.getUserData().getAccessToken().isEmpty()) {
            return;
        }
        getNotificationCount();
        checkIfEmailSync(false);
    }

    /**
     * Fills the step-one template by literal text replacement of the markers "1$", "2$" and "3$"
     * with the app name, the plural deal name and the lowercased singular deal name.
     */
    private void updateOnboardingText() {
        String onb = getStrings(R.string.bulbul_onboarding_step_1);
        onb = onb.replace("1$", getStrings(R.string.app_name));
        onb = onb.replace("2$", CommonData.getModuleSettings().getDeal().getPrural());
        onb = onb.replace("3$", CommonData.getModuleSettings().getDeal().getValue().toLowerCase());
        tvOnb.setText(onb);
    }

    /**
     * Asks the server for the unseen notification count. On failure the icon keeps its current
     * state.
     */
    private void getNotificationCount() {

        UserData userData = CommonData.getUserData();
        CommonParams.Builder builder = new CommonParams.Builder(this);
        builder.add("access_token", userData.getAccessToken());
        builder.add("role", userData.getRole());
        builder.add("user_id", userData.getUserId());
        builder.add("device_type", "1");
        CommonParams commonParams = builder.build();

        Call<BaseModel> dealsRequest = RestClient.getApiInterface(this).getUnseenNotificationCount(commonParams.getMap());
        dealsRequest.enqueue(new ResponseResolver<BaseModel>(this, false, false) {
            @Override
            public void success(BaseModel response) {
                try {
                    NotificationCountResponse notificationCountResponse = response.toResponseModel(NotificationCountResponse.class);
                    // Zero shows the plain bell; any other count, including a negative one, shows
                    // the highlighted bell. A parse error is caught and leaves the icon unchanged.
                    if (notificationCountResponse.getCount() == 0) {
                        ((ImageView) findViewById(R.id.ivNotification)).setImageResource(R.drawable.ic_notification);
                    } else {
                        ((ImageView) findViewById(R.id.ivNotification)).setImageResource(R.drawable.ic_notification_highlighted);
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

    /**
     * Shows the pipeline's formatted title in the header and saves its id through CommonData.
     */
    public void setPipeline(Pipeline pipeline) {
        this.selectedPipeline = pipeline;
        tvPipeline.setText(FormatterUtils.getInstance().getName(pipeline.getTitle()));
        CommonData.savePipelineId(pipeline.getPipelineId());
    }

    public void updateHeader(String title) {
        tvPipeline.setText(FormatterUtils.getInstance().getName(title));
    }

    /**
     * Wraps the drawable in a LayerDrawable whose draw rotates the canvas about the centre of the
     * inner bounds. save and restore keep the rotation from affecting later drawing. With 25 x 25
     * bounds, integer division puts the pivot at (12, 12).
     */
    private Drawable getRotateDrawable(final Drawable d, final float degrees) {
        final Drawable[] arD = {d};
        return new LayerDrawable(arD) {
            @Override
            public void draw(Canvas canvas) {
                canvas.save();
                canvas.rotate(degrees, d.getBounds().width() / 2, d.getBounds().height() / 2);
                super.draw(canvas);
                canvas.restore();
            }
        };
    }

    /**
     * These three getters seed the date picker from ActivityFragment's current selection and
     * return 0 when another fragment is showing.
     */
    private int getSelectedYear() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (f instanceof ActivityFragment) {
            return ((ActivityFragment) f).yearSelected;
        }
        return 0;
    }

    private int getSelectedMonth() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (f instanceof ActivityFragment) {
            // The fragment stores months from 1 and DatePickerDialog expects them from 0, so March
            // (3) becomes 2.
            return ((ActivityFragment) f).monthSelected - 1;
        }
        return 0;

    }

    private int getSelectedDay() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (f instanceof ActivityFragment) {
            return ((ActivityFragment) f).dateSelected;
        }
        return 0;
    }

    @Override
    public void onClick(View v) {
        // Looked up once per click and reused by the cases below; the addDeal case looks it up
        // again.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment);
        switch (v.getId()) {
            // The header title does different things by tab: on Deals it opens the pipeline
            // picker, and on Activities it opens a date picker seeded with the selected date,
            // styled dark when val is 1.
            case R.id.tvPipeline:

                if (f instanceof DealsFragment) {

                    ((DealsFragment) f).openPipelines();
                } else if (f instanceof ActivityFragment) {
                    if(val == 1){
                        new DatePickerDialog(HomeActivity.this, R.style.my_calander_dialog_theme, date, getSelectedYear(),getSelectedMonth(), getSelectedDay()).show();

                    }else {
                        new DatePickerDialog(HomeActivity.this, date, getSelectedYear(),getSelectedMonth(), getSelectedDay()).show();

                    }

                }
                break;
            case R.id.ivNotification:
                Intent intent = new Intent(HomeActivity.this, NotificationsActivity.class);
                startActivity(intent);
                break;
            // Each tab opens its own filter screen. Deal filters use the literal request code 602,
            // which onActivityResult matches explicitly.
            case R.id.ivFilter:
                if (f instanceof DealsFragment) {
                    Intent filterIntent = new Intent(this, DealFiltersActivity.class);
                    startActivityForResult(filterIntent, 602);
                } else if (f instanceof TaskFragment) {
                    Intent filterIntent = new Intent(this, ActivityFilterNewActivity.class);
                    startActivityForResult(filterIntent, RequestCodes.REQUEST_ACTIVITY_FILTERS);
                } else if (f instanceof TaskSubFragment) {
                    Intent filterIntent = new Intent(this, ActivityFilterNewActivity.class);
                    startActivityForResult(filterIntent, RequestCodes.REQUEST_ACTIVITY_FILTERS);
                } else if (f instanceof DashboardFragment) {
                    Intent filterIntent = new Intent(this, ActivityFilterNewActivity.class);
                    startActivityForResult(filterIntent, RequestCodes.REQUEST_ACTIVITY_FILTERS);
                } else if (f instanceof ContactsFragment) {
                    Intent filterIntent = new Intent(this, ContactFilterActivity.class);
                    startActivityForResult(filterIntent, RequestCodes.REQUEST_CONTACT_FILTERS);
                }
                break;
            // With no current fragment, or on Deals, the search screen gets "deal"; any other tab
            // gets "contact".
            case R.id.ivSearch:
                if (currentFragment == null) {
                    Intent searchIntent = new Intent(this, SearchActivity.class);
                    searchIntent.putExtra(Intent.EXTRA_TEXT, "deal");
                    startActivity(searchIntent);
                    return;
                }
                if (currentFragment instanceof DealsFragment) {
                    Intent searchIntent = new Intent(this, SearchActivity.class);
                    searchIntent.putExtra(Intent.EXTRA_TEXT, "deal");
                    startActivity(searchIntent);
                } else {
                    Intent searchIntent = new Intent(this, SearchActivity.class);
                    searchIntent.putExtra(Intent.EXTRA_TEXT, "contact");
                    startActivity(searchIntent);
                }
                break;

            // Closing the menu fires the toggle listener, which hides this overlay again.
            case R.id.overlay:
                floatingActionMenu.toggle(false);
                break;
            case R.id.addTask:
                floatingActionMenu.toggle(false);
                Fragment f1 = getSupportFragmentManager().findFragmentById(R.id.fragment);
                Intent intentOpenNewTaskScreenMenuOption = new Intent(this, NewTaskActivity.class);
                intentOpenNewTaskScreenMenuOption.putExtra("response_required", false);
                if (f1 instanceof DashboardFragment) {
                }
                startActivityForResult(intentOpenNewTaskScreenMenuOption, RequestCodes.REQUEST_NEW_TASK);
                break;
            // Call and message both open DialerFragmentActivity and differ only in the integer put
            // under EXTRA_TEXT.
            case R.id.addCall:
                floatingActionMenu.toggle(false);
                Intent callIntent = new Intent(this, DialerFragmentActivity.class);
                callIntent.putExtra(Intent.EXTRA_TEXT, 0);
                startActivity(callIntent);
                break;
            case R.id.addMessage:
                floatingActionMenu.toggle(false);
                Intent messageIntent = new Intent(this, DialerFragmentActivity.class);
                messageIntent.putExtra(Intent.EXTRA_TEXT, 2);
                startActivity(messageIntent);
                break;
            case R.id.addContact:
                floatingActionMenu.toggle(false);
                startActivityForResult(new Intent(this, NewContactActivity.class), RequestCodes.REQUEST_NEW_CONTACT);
                break;
            // What tvNext does depends on onboardingStarted: when it is false, the first tap shows
            // the second tutorial image and hides the menu; when it is true, the tap closes the
            // tutorial. onCreate sets it to true for new users.
            case R.id.tvNext:
                if (onboardingStarted) {
                    updateTutorialVisibility(false);
                } else {
                    onboardingStarted = true;
                    ivOnboarding.setImageResource(R.drawable.ic_onboarding_dashboard_2);
                    floatingActionMenu.setVisibility(View.GONE);
                }
                break;
            case R.id.rlOnboarding:
                updateTutorialVisibility(false);
                break;
            // Each tab sets its toolbar state before swapping fragments. Every tab except
            // Dashboard and Analytics also calls endOnBoarding.
            case R.id.llDashboard:
                enableDashboard();
                changeFragment(new DashboardFragment());
                break;
            case R.id.llActivities:
                enableActivities();
                activityFragment = new ActivityFragment();
                changeFragment(activityFragment);
                endOnBoarding();
                break;

            case R.id.llTasks:
                goToActivities();
                endOnBoarding();
                break;
            case R.id.llDeals:
                goToDeals();
                endOnBoarding();
                break;
            case R.id.llContacts:
                enableContacts();
                if (contactsFragment == null) {
                    contactsFragment = new ContactsFragment();
                }
                changeFragment(contactsFragment);
                endOnBoarding();
                break;
            case R.id.llAnalytics:
                enableAnalytics();
                if (analyticsFragment == null) {
                    analyticsFragment = new AnalyticsFragment();
                }
                changeFragment(analyticsFragment);
                break;
            case R.id.llSettings:
                enableSettings();
                changeFragment(new SettingsFragment());
                endOnBoarding();
                break;
            // On the Deals tab with no pipeline chosen the tap is ignored and the menu stays open.
            // Otherwise Deals passes the pipeline and current stage, and Dashboard passes the
            // new-signup flag.
            case R.id.addDeal:
                f = getSupportFragmentManager().findFragmentById(R.id.fragment);
                if (selectedPipeline == null && f instanceof DealsFragment) {
                    return;
                }
                Intent dealIntent = new Intent(this, NewDealActivity.class);
                if (f instanceof DealsFragment) {
                    dealIntent.putExtra("selected_pipeline", selectedPipeline);
                }
                if (f instanceof DealsFragment) {
                    dealIntent.putExtra("current_stage_name", ((DealsFragment) f).getSelectedStage());
                }
                if (f instanceof DashboardFragment) {
                    dealIntent.putExtra("onboarding", CommonData.getUserData().isNewSignup());
                }

                startActivityForResult(dealIntent, RequestCodes.REQUEST_NEW_DEAL);
                floatingActionMenu.toggle(false);
                break;
            case R.id.tvLogout:
                logoutPrompt();
                break;
            case R.id.addEmail:
                floatingActionMenu.toggle(false);
                checkIfEmailSync();
                break;
            // Skip closes the overlay, ends onboarding and hides the slider hint.
            case R.id.tvSkip:
                updateTutorialVisibility(false);
                endOnBoarding();
                disableSliderOnboarding();
                break;
            // Passes the current deal stage of the fragment in the container along with the
            // onboarding flag.
            case R.id.ivNewOnbDeal:
                intent = new Intent(this, NewDealActivity.class);
                intent.putExtra("onboarding", true);
                intent.putExtra("selected_pipeline", selectedPipeline);
                intent.putExtra("current_stage_name", ((DealsFragment) f).getSelectedStage());
                startActivityForResult(intent, RequestCodes.REQUEST_NEW_DEAL);
                break;
        }
    }

    /**
     * The dark dialog style is used when val is 1. Button colours can only be set after show(),
     * because AlertDialog creates its buttons when shown, and the "No" handler reaches the dialog
     * through the alertDialog field.
     */
    public void logoutPrompt(){
        if(val == 1){
            alertDialog = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle(getStrings(R.string.logout)).setMessage(getStrings(R.string.want_to_logout)).setPositiveButton("Yes", (dialog, which) -> logout()).setNegativeButton("No", (dialog, which) -> {
                alertDialog.dismiss();

            }).show();

        }else {
            alertDialog = new AlertDialog.Builder(this).setTitle(getStrings(R.string.logout)).setMessage(getStrings(R.string.want_to_logout)).setPositiveButton("Yes", (dialog, which) -> logout()).setNegativeButton("No", (dialog, which) -> {
                alertDialog.dismiss();

            }).show();

        }
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this,R.color.baseColor));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this,R.color.baseColor));
    }

    /**
     * The no-argument form is the menu path: after the check it either prompts for mail sync or
     * opens the composer.
     */
    private void checkIfEmailSync() {
        checkIfEmailSync(true);
    }

    /**
     * Always stores the server's mail-sync flag in the user data. When checkShouldOpen is true, a
     * flag of 0 prompts the user to open PreferencesActivity with request code 111; any other
     * value opens the composer. Failures are ignored.
     */
    private void checkIfEmailSync(boolean checkShouldOpen) {
        UserData userData = CommonData.getUserData();
        CommonParams.Builder builder = new CommonParams.Builder(this);
        builder.add("user_id", userData.getUserId());
        builder.add("access_token", userData.getAccessToken());
        builder.add("role", userData.getRole());
        builder.add("device_type", "1");
        CommonParams commonParams = builder.build();

        Call<BaseModel> addContactReq = RestClient.getApiInterface(this).checkIfEmailSync(commonParams.getMap());
        addContactReq.enqueue(new ResponseResolver<BaseModel>(this, false, false) {
            @Override
            public void success(BaseModel response) {
                try {
                    GmailSync gmailSync = response.toResponseModel(GmailSync.class);
                    UserData userData = CommonData.getUserData();
                    userData.setMailSynced(gmailSync.getIsGmailSynced());
                    CommonData.setUserData(userData);
                    if (checkShouldOpen) {
                        if (gmailSync.getIsGmailSynced() == 0) {
                            if(val == 1){
                                new AlertDialog.Builder(HomeActivity.this,AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                                        .setMessage(getString(R.string.kindly_sync_email))
                                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                            Intent intent = new Intent(HomeActivity.this, PreferencesActivity.class);
                                            startActivityForResult(intent, 111);
                                        })
                                        .setNegativeButton(getString(R.string.cancel), null)
                                        .show();
                            }
                            else {
                                new AlertDialog.Builder(HomeActivity.this)
                                        .setMessage(getString(R.string.kindly_sync_email))
                                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                            Intent intent = new Intent(HomeActivity.this, PreferencesActivity.class);
                                            startActivityForResult(intent, 111);
                                        })
                                        .setNegativeButton(getString(R.string.cancel), null)
                                        .show();
                            }
                        } else {
                            openEmail();
                        }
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

    /**
     * Opens the composer with deal_id "0" as a string.
     */
    private void openEmail() {
        Intent addEmailIntent = new Intent(this, NewEmailActivity.class);
        addEmailIntent.putExtra("deal_id", "0");
        startActivityForResult(addEmailIntent, RequestCodes.REQUEST_NEW_EMAIL);
    }

    /**
     * Counts Plivo logout retries: the first try plus retries while the count is below 2 makes
     * three tries, after which the failure listener stops calling logout.
     */
    int logoutAttempt = 0;

    /**
     * The server logout comes first. If Plivo is logged in and the network is up, a Plivo logout
     * must succeed before openLogin runs. When offline, only a dialog is shown and local data
     * stays. Without a Plivo session, openLogin runs directly. A server failure does nothing.
     */
    private void logout() {
        UserData userData = CommonData.getUserData();
        CommonParams.Builder builder = new CommonParams.Builder(this);
        builder.add("access_token", userData.getAccessToken());
        builder.add("business_owner_id", userData.getUserDetails().getBusinessOwnerId());
        builder.add("user_id", userData.getUserId());
        builder.add("role", userData.getRole());
        builder.add("device_type", "1");
        CommonParams commonParams = builder.build();
        Call<BaseModel> logoutCall = RestClient.getApiInterface(this).logout(commonParams.getMap());
        logoutCall.enqueue(new ResponseResolver<BaseModel>(this, false, false) {
            @Override
            public void success(BaseModel response) {
                if (backend.isLogin()) {
                    if (Utils.internetCheck(HomeActivity.this)) {
                        backend.logout(new PlivoBackendListener.LogoutListener() {
                            @Override
                            public void logout() {
                                openLogin();
                            }

                            @Override
                            public void onLogoutFailed() {
                                if (logoutAttempt < 2) {
                                    logoutAttempt++;
                                    backend.logout(this);
                                }
                            }
                        });
                    } else {
                        Utils.showInternetDialog(HomeActivity.this, getStrings(R.string.no_internet_try_again));
                    }
                } else {
                    openLogin();
                }

            }

            @Override
            public void failure(APIError error) {
            }
        });
    }

    /**
     * Hangs up any call, then wipes local data while keeping the device token: it is read before
     * clearData and saved again afterwards. finishAffinity closes this task's activities before
     * the login screen starts.
     */
    private void openLogin() {
        if (backend != null) {
            backend.hangUp();
        }

        String token = CommonData.getDeviceToken();
        CommonData.setAccessToken("");
        Utils.clearData(this);
        HippoConfig.clearHippoData(this);
        CommonData.saveDeviceToken(token);
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityCompat.finishAffinity(HomeActivity.this);
        startActivity(intent);
        finish();
    }

    /**
     * commit is asynchronous, so findFragmentById may still return the old fragment until the
     * transaction runs, while currentFragment already holds the new one. The floater background is
     * reset here, and handleOnboarding may tint it again.
     */
    private void changeFragment(Fragment fragment) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment, fragment);
        transaction.commit();
        this.currentFragment = fragment;
        rlFloater.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        handleOnboarding(currentFragment);
    }

    /**
     * The slider hint, with its tinted floater, label and moving arrow, appears only on the Deals
     * tab for a new user; every other case hides it.
     */
    private void handleOnboarding(Fragment fragment) {
        if (fragment instanceof DealsFragment) {
            if (isNewUser()) {
                rlFloater.setBackgroundColor(ContextCompat.getColor(this, R.color.onboarding_bottom_back));
                tvOnboardingAddDeal.setText(getStrings(R.string.add_a) + " " + CommonData.getModuleSettings().getDeal().getValue());
                tvOnboardingAddDeal.setVisibility(View.VISIBLE);
                rlArrowParent.setVisibility(View.VISIBLE);
                animateArrow();
            } else {
                disableSliderOnboarding();
            }
        } else {
            disableSliderOnboarding();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the hint's space in the layout, so nearby views do not
     * shift.
     */
    private void disableSliderOnboarding() {
        rlArrowParent.setVisibility(View.INVISIBLE);
        tvOnboardingAddDeal.setVisibility(View.INVISIBLE);
        rlFloater.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
    }

    /**
     * Used once from onCreate; unlike changeFragment it does not reset the floater background
     * first.
     */
    private void initFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment, fragment);
        transaction.commit();
        this.currentFragment = fragment;
        handleOnboarding(currentFragment);
    }

    /**
     * After layout the arrow slides from 0 to the parent width minus the icon width, so it stops
     * at the right edge. A 600 px parent with a 48 px icon gives 552 px. Each pass lasts 800 ms,
     * reversing without end.
     */
    private void animateArrow() {
        ImageView ivArrow = findViewById(R.id.ivArrow);
        rlArrowParent.post(() -> {
            int width = rlArrowParent.getWidth();
            int iconWidth = (int) getResources().getDimension(R.dimen.deal_arrow);
            TranslateAnimation animation = new TranslateAnimation(
                    0.0f,
                    width - iconWidth, 0.0f, 0.0f);
            animation.setDuration(800);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setFillAfter(true);
            ivArrow.startAnimation(animation);
        });
    }

    /**
     * Reuses the onboarding dialog layout as a one-step success message, closed by either button.
     */
    private void showOnboardingSuccessDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_onboarding);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);

        ImageView ivClose = dialog.findViewById(R.id.ivClose);
        TextView tvMessage = dialog.findViewById(R.id.tvMessage);
        TextView tvAction = dialog.findViewById(R.id.tvAction);
        tvAction.setText(getStrings(R.string.lets_go));
        tvAction.setOnClickListener(v -> dialog.dismiss());
        ivClose.setOnClickListener(v -> dialog.dismiss());
        tvMessage.setText(getStrings(R.string.good_to_go));
        dialog.show();
    }

    /**
     * While the tutorial overlay shows, the floating menu is INVISIBLE so it cannot be tapped
     * through the overlay.
     */
    private void updateTutorialVisibility(boolean visible) {
        if (visible) {
            rlOnboarding.setVisibility(View.VISIBLE);
            findViewById(R.id.onboardingOverlay).setVisibility(View.VISIBLE);
            floatingActionMenu.setVisibility(View.INVISIBLE);
        } else {
            floatingActionMenu.setVisibility(View.VISIBLE);
            rlOnboarding.setVisibility(View.GONE);
            findViewById(R.id.onboardingOverlay).setVisibility(View.GONE);
        }
    }

    /**
     * Turns the tutorial overlay into a success screen: it hides Next, the add-deal button and the
     * arrow, centres the message, and relabels Skip as an underlined "let's go", so a tap ends
     * onboarding through the tvSkip handler. Afterwards the visible deal stage reloads to show the
     * new deal.
     */
    private void onOnboardingComplete() {
        updateTutorialVisibility(true);
        tvNext.setVisibility(View.INVISIBLE);
        findViewById(R.id.ivNewOnbDeal).setVisibility(View.GONE);
        findViewById(R.id.ivOnbArrow).setVisibility(View.GONE);
        tvOnb.setText(getStrings(R.string.good_to_go));
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvOnb.getLayoutParams();
        // -1 is RelativeLayout.TRUE, which switches vertical centring on.
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        tvOnb.setLayoutParams(layoutParams);
        disableSliderOnboarding();

        SpannableString letsGo = new SpannableString(getStrings(R.string.lets_go));
        letsGo.setSpan(new UnderlineSpan(), 0, letsGo.length(), 0);
        tvSkip.setText(letsGo);

        Fragment f = getCurrentFragment();
        if (f instanceof DealsFragment) {
            Fragment fragment = ((DealsFragment) f).getCurrentFragment();
            if (fragment == null) {
                return;
            }
            if (fragment instanceof DealStageFragment) {
                ((DealStageFragment) fragment).refreshData();
            }
        }
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Override

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go only to the fragment in the container at return time, so a result arriving
        // after the user switched to an unrelated tab has no effect there.
        switch (requestCode) {
            case RequestCodes.REQUEST_NEW_TASK:
                // Assumes the result intent carries "created_task" and that the task tab's inner
                // fragment is a TaskSubFragment.
                if (resultCode == RESULT_OK) {
                    Utils.snackbarSuccess(this, getStrings(R.string.success_msg_added));
                    Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment);
                    if (f instanceof TaskFragment) {
                        Fragment fragment = ((TaskFragment) f).getCurrentFragment();
                        if (fragment == null) {
                            return;
                        }
                        Bundle bundle = data.getExtras();
                        TaskModel taskModel = (TaskModel) bundle.getSerializable("created_task");
                        ((TaskSubFragment) fragment).addAnotherTask(taskModel);
                    }
                }
                break;
            case RequestCodes.REQUEST_NEW_CONTACT:

                if (resultCode == RESULT_OK) {
                    Utils.snackbarSuccess(this, getStrings(R.string.success_msg_added));
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
                    if (fragment instanceof ContactsFragment) {
                        ((ContactsFragment) fragment).refresh();
                    }
                }
                break;
            case RequestCodes.REQUEST_ACTIVITY_FILTERS:
                if (resultCode == RESULT_OK) {
                    Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment);
                    if (f instanceof TaskFragment) {
                        ((TaskFragment) f).refreshData();
                    } else if (f instanceof TaskSubFragment) {
                        ((TaskSubFragment) f).refresh();
                    } else if (f instanceof ContactsFragment) {
                        ((ContactsFragment) f).refresh();
                    }
                }
                break;
            case RequestCodes.REQUEST_DEAL_DETAILS:
                if (resultCode == RESULT_OK) {
                    endOnBoarding();
                }
                break;
            // 602 is the deal-filter request code from onClick; the deals list reloads for the
            // selected pipeline.
            case 602:
                if (resultCode == RESULT_OK) {
                    Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment);
                    if (f instanceof DealsFragment) {
                        ((DealsFragment) f).viewDeals(selectedPipeline);
                    }
                }
                break;
            case RequestCodes.REQUEST_NEW_EMAIL:
                if (resultCode == RESULT_OK) {
                    Utils.snackbarSuccess(this, getStrings(R.string.success_msg_sent));
                }
                break;
            // The mail-sync flag is refreshed whatever the result, because the user may have
            // synced inside preferences.
            case 111:
                checkIfEmailSync(false);
                break;
            case RequestCodes.REQUEST_CONTACT_FILTERS:
                if (resultCode == RESULT_OK) {
                    Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment);
                    if (f instanceof ContactsFragment) {
                        ((ContactsFragment) f).refresh();
                    }
                }
                break;
            case RequestCodes.REQUEST_NEW_DEAL:
                // A first deal from a new sign-up completes onboarding instead of showing a
                // snackbar, and the new deal is added to the stage list if one is showing. A
                // cancelled result hides the tutorial and the slider hint.
                if (resultCode == RESULT_OK) {
                    if (CommonData.getUserData().isNewSignup()) {
                        onOnboardingComplete();
                    } else {
                        Utils.snackbarSuccess(this, getStrings(R.string.success_msg_added));
                    }
                    Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment);
                    if (f instanceof DealsFragment) {
                        Fragment fragment = ((DealsFragment) f).getCurrentFragment();
                        if (fragment == null) {
                            return;
                        }
                        if (fragment instanceof DealStageFragment) {
                            Bundle bundle = data.getExtras();
                            Deal newDeal = null;
                            try {
                                newDeal = (Deal) bundle.getSerializable("created_deal");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            ((DealStageFragment) fragment).addAnotherDeal(newDeal);
                        }
                    }
                } else {
                    updateTutorialVisibility(false);
                    disableSliderOnboarding();
                }
                break;
        }
    }


    /**
     * setHeader arguments are, in order: filter, pipeline title, search, logout, header text and
     * notification bell.
     */
    private void enableDashboard() {
        setHeader(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.VISIBLE);
        floatingActionMenu.setVisibility(View.VISIBLE);
        setTabSelection(true, false, false, false, false, false);
        tvHeader.setText(getStrings(R.string.dashboard));
        updateDrawables(true, false, false, false, false, false);
        addDeal.setVisibility(View.VISIBLE);
        addTask.setVisibility(View.VISIBLE);
        addContact.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);
    }


    /**
     * Selects the first tab row and tints the dashboard and activity icons, the same selection
     * enableDashboard uses, but shows the pipeline title as a date header instead of header text.
     */
    private void enableActivities() {
        setHeader(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.VISIBLE);
        floatingActionMenu.setVisibility(View.VISIBLE);
        setTabSelection(true, false, false, false, false, false);
        updateDrawables(true, false, false, false, false, false);
        addDeal.setVisibility(View.GONE);
        addTask.setVisibility(View.VISIBLE);
        addContact.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);
    }

    private void enableTasks() {
        setHeader(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.VISIBLE);
        floatingActionMenu.setVisibility(View.VISIBLE);
        setTabSelection(false, true, false, false, false, false);
        tvHeader.setText(CommonData.getModuleSettings().getActivity().getValue());
        updateDrawables(false, true, false, false, false, false);
        addDeal.setVisibility(View.GONE);
        addTask.setVisibility(View.VISIBLE);
        addContact.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);
    }

    private void enableDeals() {
        setHeader(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.VISIBLE);
        floatingActionMenu.setVisibility(View.VISIBLE);
        setTabSelection(false, false, true, false, false, false);
        updateDrawables(false, false, true, false, false, false);
        addDeal.setVisibility(View.VISIBLE);
        addTask.setVisibility(View.GONE);
        addContact.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);
    }

    private void enableContacts() {
        // Members get no filter icon on the Contacts tab; other roles do.
        if (CommonData.getUserData().getRole() == Roles.MEMBER) {
            setHeader(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE);
        } else {
            setHeader(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE);
        }
        floatingActionMenu.setVisibility(View.VISIBLE);
        setTabSelection(false, false, false, true, false, false);
        tvHeader.setText(CommonData.getModuleSettings().getContact().getValue());
        updateDrawables(false, false, false, true, false, false);
        addDeal.setVisibility(View.GONE);
        addTask.setVisibility(View.GONE);
        addContact.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Settings hides the whole toolbar and the floating menu; the logout text is the one header
     * item set visible.
     */
    private void enableSettings() {
        setHeader(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
        floatingActionMenu.setVisibility(View.GONE);
        setTabSelection(false, false, false, false, true, false);
        updateDrawables(false, false, false, false, true, false);
        toolbar.setVisibility(View.GONE);
    }

    /**
     * The analytics header text is a fixed English string rather than a module-settings name.
     */
    private void enableAnalytics() {
        setHeader(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.VISIBLE);
        floatingActionMenu.setVisibility(View.GONE);
        setTabSelection(false, false, false, false, false, true);
        tvHeader.setText("Analytics");
        updateDrawables(false, false, false, false, false, true);
        toolbar.setVisibility(View.GONE);
    }

    /**
     * There is no separate dashboard flag; the first argument drives the activities row, which
     * both Dashboard and Activities select.
     */
    private void setTabSelection(boolean isActivitySelected, boolean isTaskSelected, boolean isDealSelected, boolean isContactsSelected, boolean isSettingsSelected, boolean isAnalyticsSelected) {
        llActivities.setSelected(isActivitySelected);
        llTasks.setSelected(isTaskSelected);
        llDeals.setSelected(isDealSelected);
        llContacts.setSelected(isContactsSelected);
        llSettings.setSelected(isSettingsSelected);
        llAnalytics.setSelected(isAnalyticsSelected);
    }

    /**
     * Parameter names do not match the views: task controls the pipeline title, priority the
     * logout text and profile the notification bell.
     */
    private void setHeader(int filter, int task, int search, int priority, int header, int profile) {
        ivFilter.setVisibility(filter);
        llPipeline.setVisibility(task);
        ivSearch.setVisibility(search);
        tvLogout.setVisibility(priority);
        tvHeader.setVisibility(header);
        findViewById(R.id.ivNotification).setVisibility(profile);
    }

    /**
     * Forwards deal counts to the Deals tab and is ignored while any other fragment is showing.
     */
    public void updateDealCount(int count) {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (f instanceof DealsFragment) {
            ((DealsFragment) f).updateDealCount(count);
        }
    }

    public void clearDealCount() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (f instanceof DealsFragment) {
            ((DealsFragment) f).clearDealCount();
        }
    }


    public void call(String phoneNumber) {

    }

    /**
     * Gson fills count from "unseen_count"; a missing field leaves it 0, which shows the plain
     * bell.
     */
    private class NotificationCountResponse implements Serializable {
        @Expose
        @SerializedName("unseen_count")
        private int count;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

    }

    /**
     * Tints the wrapped drawable white and returns the drawable that was passed in.
     */
    private Drawable getWhiteDrawable(Drawable drawable) {
        DrawableCompat.setTint(DrawableCompat.wrap(drawable), Color.WHITE);
        return drawable;
    }

    /**
     * The dashboard and activity icons are always tinted as a pair. When val is 1, the other
     * inactive icons use filter_text_color; otherwise every inactive icon uses medium_grey.
     */
    private void updateDrawables(boolean isDashboard, boolean isTask, boolean isDeal, boolean isContact, boolean isSetting, boolean analytics) {
        if(val == 1){
            if (isDashboard) {
                changeDrawableTint(ivDashboard, R.color.baseColor);
                changeDrawableTint(ivActivity, R.color.baseColor);
            } else {
                changeDrawableTint(ivDashboard, R.color.medium_grey);
                changeDrawableTint(ivActivity, R.color.medium_grey);
            }
            if (isTask) {
                changeDrawableTint(ivTasks, R.color.baseColor);
            } else {
                changeDrawableTint(ivTasks, R.color.filter_text_color);
            }

            if (isDeal) {
                changeDrawableTint(ivDeals, R.color.baseColor);
            } else {
                changeDrawableTint(ivDeals, R.color.filter_text_color);
            }

            if (isContact) {
                changeDrawableTint(ivContacts, R.color.baseColor);
            } else {
                changeDrawableTint(ivContacts, R.color.filter_text_color);
            }

            if (isSetting) {
                changeDrawableTint(ivSettings, R.color.baseColor);
            } else {
                changeDrawableTint(ivSettings, R.color.filter_text_color);
            }
            if (analytics) {
                changeDrawableTint(ivAnalytics, R.color.baseColor);
            } else {
                changeDrawableTint(ivAnalytics, R.color.filter_text_color);
            }
        }else {
            if (isDashboard) {
                changeDrawableTint(ivDashboard, R.color.baseColor);
                changeDrawableTint(ivActivity, R.color.baseColor);
            } else {
                changeDrawableTint(ivDashboard, R.color.medium_grey);
                changeDrawableTint(ivActivity, R.color.medium_grey);
            }
            if (isTask) {
                changeDrawableTint(ivTasks, R.color.baseColor);
            } else {
                changeDrawableTint(ivTasks, R.color.medium_grey);
            }

            if (isDeal) {
                changeDrawableTint(ivDeals, R.color.baseColor);
            } else {
                changeDrawableTint(ivDeals, R.color.medium_grey);
            }

            if (isContact) {
                changeDrawableTint(ivContacts, R.color.baseColor);
            } else {
                changeDrawableTint(ivContacts, R.color.medium_grey);
            }

            if (isSetting) {
                changeDrawableTint(ivSettings, R.color.baseColor);
            } else {
                changeDrawableTint(ivSettings, R.color.medium_grey);
            }
            if (analytics) {
                changeDrawableTint(ivAnalytics, R.color.baseColor);
            } else {
                changeDrawableTint(ivAnalytics, R.color.medium_grey);
            }
        }
    }

    /**
     * Switches the toolbar to the deals layout, then shows a newly created DealsFragment in the
     * container.
     */
    public void goToDeals() {
        enableDeals();
        if (dealsFragment == null) {
            dealsFragment = new DealsFragment();
        }
        changeFragment(new DealsFragment());
    }

    /**
     * Reuses the cached TaskFragment, creating it on first use.
     */
    public void goToActivities() {
        enableTasks();
        if (taskFragment == null) {
            taskFragment = new TaskFragment();
        }
        changeFragment(taskFragment);
    }

    /**
     * Clears the translucent flag and lets the window draw bar backgrounds; the colour is only
     * applied on API 21 and later. Color.parseColor throws IllegalArgumentException for a string
     * such as "red1".
     */
    public void updateStatusBarColor(String color) {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(Color.parseColor(color));
        }
    }


}
