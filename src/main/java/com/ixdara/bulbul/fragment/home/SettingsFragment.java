/*
 * Builds the settings screen: the user's name and email, entries that open profile editing,
 * password change, analytics, preferences, store rating, in-app feedback, an About popup and
 * logout, plus switches for call recording and the app theme. onAttach keeps the host activity,
 * and onViewCreated then binds views, fills the header, tints the icons and wires all listeners.
 * Two pieces of state are shared with the rest of the app: the cached UserData in CommonData,
 * which is read at setup and updated once the server accepts a recording change, and the theme
 * preference file, which the theme switch rewrites before asking themeUtils to switch themes.
 * Results from the profile and password screens return through onActivityResult and reload the
 * header.
 */
package com.ixdara.bulbul.fragment.home;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.AnalyticsActivity;
import com.ixdara.bulbul.activity.BaseActivity;
import com.ixdara.bulbul.activity.ChangePasswordActivity;
import com.ixdara.bulbul.activity.EditProfileActivity;
import com.ixdara.bulbul.activity.HomeActivity;
import com.ixdara.bulbul.activity.PreferencesActivity;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.fragment.BaseFragment;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.FormatterUtils;
import com.ixdara.bulbul.utility.Utils;
import com.ixdara.bulbul.utility.themeUtils;
import com.hippo.HippoConfig;

/**
 * Displays the settings page
 */

public class SettingsFragment extends BaseFragment {

    /**
     * View references filled by initViews; they stay null until onViewCreated runs, so no method
     * that uses them may be called earlier.
     */
    private TextView tvName, tvEmail, tvChangePassword, tvRate, tvFeedback, tvCallSettings, tvLogout, tvAbout, tvAboutDummy,
            tvDashboard, tvRealTimeData, tvReports, tvPreferences;
    private Switch switchRecording;
    private ImageView ivEdit, ivContact;
    private LinearLayout llChangePassword, profileParent, llAnalyticsOptions;
    private RelativeLayout rlAbout;
    /**
     * Holds only the most recent About popup, because each openAboutApp call replaces it; it stays
     * null until About is first tapped.
     */
    private PopupWindow popupWindow;
    private FragmentActivity activity;
    private Switch changeTheme;
    /**
     * Theme value captured in onViewCreated from checkSystemthemevalue() before updateIcons runs;
     * a value of 1 makes updateIcons tint the icons white, and any other value tints them black.
     */
    private int val;

    SharedPreferences sharedPreferences;

    /**
     * Name of the private preference file and the key inside it. The key holds 1 when the theme
     * switch is on and 0 when it is off, and getInt falls back to -1 when the key is absent.
     */
    public static String sharedpreTheme = "theme";
    public static String thememode = "themevalue";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not a FragmentActivity; every intent,
        // toast and API call below uses this field as its Context.
        this.activity = (FragmentActivity) activity;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);

        // The order matters: initViews must bind the views before setData and updateIcons use
        // them, and val must be set before updateIcons reads it.
        val = checkSystemthemevalue();
        setData();
        updateIcons();

        sharedPreferences = getActivity().getSharedPreferences(sharedpreTheme, Context.MODE_PRIVATE);

        // The switch starts checked only when the stored value is exactly 1; a missing key, 0 or
        // any other number leaves it unchecked.
        if(sharedPreferences.contains(thememode))
        {
            if (sharedPreferences.getInt(thememode,-1)==1)
            {
                changeTheme.setChecked(true);
            }
            else {
                changeTheme.setChecked(false);
            }
        } else {
            changeTheme.setChecked(false);
        }


        final float scale = getResources().getDisplayMetrics().density;

        // A single listener is handed to Utils.setOnClickListener together with the views listed
        // after it, and it picks the action from the clicked view's id.
        Utils.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.rlAbout:
                        openAboutApp();
                        break;

                    case R.id.ivEdit:
                        Intent intent = new Intent(activity, EditProfileActivity.class);
                        // The result comes back through onActivityResult under
                        // REQUEST_EDIT_PROFILE, where RESULT_OK reloads the name and email.
                        startActivityForResult(intent, Constants.RequestCodes.REQUEST_EDIT_PROFILE);
                        break;

                    case R.id.tvChangePassword:
                        Intent intentChangePassword = new Intent(activity, ChangePasswordActivity.class);
                        startActivityForResult(intentChangePassword, Constants.RequestCodes.REQUEST_CHANGE_PASSWORD);
                        break;

                    case R.id.tvRate:
                        openPlaystoreToRate();
                        break;

                    case R.id.tvFeedback:
                        // Any exception from Hippo setup or from opening the conversation list is
                        // printed and swallowed, so the tap then does nothing visible.
                        try {
                            ((BaseActivity) activity).initHippo(CommonData.getUserData().getUserId());
                            HippoConfig.getInstance().showConversations(activity, getString(R.string.help_feedback));
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        break;

                    case R.id.tvCallSettings:
                        // Each tap flips the switch's visibility, and expand rotates the arrow to
                        // match: 180 degrees while the switch is shown, 0 while it is hidden.
                        if (switchRecording.getVisibility() == View.VISIBLE) {
                            switchRecording.setVisibility(View.GONE);
                            expand(false, tvCallSettings);
                        } else {
                            switchRecording.setVisibility(View.VISIBLE);
                            expand(true, tvCallSettings);
                        }
                        break;

                    case R.id.tvLogout:
                        ((HomeActivity) activity).logoutPrompt();
                        break;

                    case R.id.tvDashboard:
                        // The dropdown arrow follows the analytics group's visibility, drawn at
                        // 180 degrees when the group is open and at 0 when it is closed.
                        if (llAnalyticsOptions.getVisibility() == View.VISIBLE) {
                            llAnalyticsOptions.setVisibility(View.GONE);
                            Drawable rotatedUpArrow = Utils.getRotateDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_dropdown_black), 0f);
                            tvDashboard.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, rotatedUpArrow, null);
                        } else {
                            llAnalyticsOptions.setVisibility(View.VISIBLE);
                            Drawable rotatedUpArrow = Utils.getRotateDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_dropdown_black), 180f);
                            tvDashboard.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, rotatedUpArrow, null);
                        }
                        break;

                    case R.id.tvRealTimeData:
                        Intent intentAnalytics = new Intent(activity, AnalyticsActivity.class);
                        startActivity(intentAnalytics);
                        break;

                    case R.id.tvReports:
                        Intent intentAnalyticsReports = new Intent(activity, AnalyticsActivity.class);
                        // The same activity is opened for real-time data and for reports; the only
                        // difference between the two launches is this EXTRA_TEXT value.
                        intentAnalyticsReports.putExtra(Intent.EXTRA_TEXT, "reports");

                        startActivity(intentAnalyticsReports);
                        break;

                    case R.id.tvPreferences:
                        Intent intentPreferences = new Intent(activity, PreferencesActivity.class);
                        startActivity(intentPreferences);
                        break;
                }
            }
        }, ivEdit, tvChangePassword, tvRate, tvFeedback, tvCallSettings, tvLogout, rlAbout, tvDashboard, tvRealTimeData, tvReports, tvPreferences);

        // A click listener is used rather than a checked-change listener, so the setChecked in
        // initViews and the toggle on failure do not send another request.
        switchRecording.setOnClickListener(v -> {
            changeCallSettings(switchRecording.isChecked());
        });

        // The click has already flipped the switch, so isChecked is the new choice: checked stores
        // 1 and unchecked stores 0, and the same number goes to themeUtils.changeToTheme.
        changeTheme.setOnClickListener(v -> {
            if (changeTheme.isChecked()){
                sharedPreferences=getActivity().getSharedPreferences(sharedpreTheme,Context.MODE_PRIVATE);
                sharedPreferences.edit();

                // Either branch ends with the same stored value; the second one removes the
                // existing key before writing it again, and commit writes synchronously before the
                // theme change starts.
                if (sharedPreferences.getInt(thememode,-1)==-1)
                {
                    SharedPreferences.Editor prefEditor=sharedPreferences.edit();
                    prefEditor.putInt(thememode, 1);
                    prefEditor.commit();
                    themeUtils.changeToTheme(getActivity(), 1);} else
                {
                    getActivity().getSharedPreferences(sharedpreTheme, Context.MODE_PRIVATE).edit().remove(thememode).commit();
                    SharedPreferences.Editor prefEditor=sharedPreferences.edit();
                    prefEditor.putInt(thememode, 1);
                    prefEditor.commit();
                    themeUtils.changeToTheme(getActivity(), 1);
                }
            }
            else
                {
                    sharedPreferences=getActivity().getSharedPreferences(sharedpreTheme,Context.MODE_PRIVATE);
                    sharedPreferences.edit();

                    // The unchecked path mirrors the checked one with 0 in place of 1, so after
                    // the tap the key always holds 0.
                    if (sharedPreferences.getInt(thememode,-1)==-1)
                    {
                        SharedPreferences.Editor prefEditor=sharedPreferences.edit();
                        prefEditor.putInt(thememode, 0);
                        prefEditor.commit();
                        themeUtils.changeToTheme(getActivity(), 0);} else
                    {
                        getActivity().getSharedPreferences(sharedpreTheme, Context.MODE_PRIVATE).edit().remove(thememode).commit();
                        SharedPreferences.Editor prefEditor=sharedPreferences.edit();
                        prefEditor.putInt(thememode, 0);
                        prefEditor.commit();
                        themeUtils.changeToTheme(getActivity(), 0);
                    }
                }

            });
    }

    /**
     * Sends the new recording choice to the server as new_value 1 or 0, together with the cached
     * user's access token, id and role and a fixed device_type of "1".
     */
    private void changeCallSettings(boolean isEnabled) {
        UserData userData = CommonData.getUserData();
        CommonParams commonParams = new CommonParams.Builder(activity)
                .add("access_token", userData.getAccessToken())
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("new_value", isEnabled ? 1 : 0)
                .add("device_type", "1")
                .build();


        RestClient.getApiInterface(activity).updateCallSettings(commonParams.getMap()).enqueue(new ResponseResolver<BaseModel>(activity, false, true) {
            @Override
            public void success(BaseModel baseModel) {
                // Updating the cached UserData only on success keeps it in line with the server,
                // and initViews reads it to set the switch the next time the view is built.
                UserData ud = CommonData.getUserData();
                ud.setRecordCall(isEnabled ? 1 : 0);
                CommonData.setUserData(ud);
            }

            @Override
            public void failure(APIError error) {
                // The click has already moved the switch, so toggling it here returns it to the
                // state it had before the failed request.
                switchRecording.toggle();
            }
        });
    }

    /**
     * Shows the call-settings arrow pointing down at 0 degrees or flipped at 180, tinted through
     * getDarkDrawable.
     */
    private void expand(boolean isExpand, TextView tvCallSettings) {
        Drawable arrow = isExpand ? getRotateDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_arrow_down), 180f) : getRotateDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_arrow_down), 0f);
        tvCallSettings.setCompoundDrawablesWithIntrinsicBounds(null, null, getDarkDrawable(arrow), null);
    }

    /**
     * Wraps the drawable in a one-layer LayerDrawable whose draw rotates the canvas about the
     * centre of d's bounds, computed by integer division; for 48 by 48 bounds the pivot is (24,
     * 24). save and restore stop the rotation from affecting anything drawn after it.
     */
    private Drawable getRotateDrawable(final Drawable d, final float angle) {
        final Drawable[] arD = {d};
        return new LayerDrawable(arD) {
            @Override
            public void draw(Canvas canvas) {
                canvas.save();
                canvas.rotate(angle, d.getBounds().width() / 2, d.getBounds().height() / 2);
                super.draw(canvas);
                canvas.restore();
            }
        };
    }

    /**
     * Applies the textColor tint through DrawableCompat.wrap and returns the drawable that was
     * passed in.
     */
    private Drawable getDarkDrawable(Drawable drawable){
        Drawable wrapDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(activity, R.color.textColor));
        return drawable;
    }

    /**
     * Opens the URL with an ACTION_VIEW intent for whatever app handles that link.
     */
    private void openWebsite(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    /**
     * Returns true only when a popup was actually showing, and dismisses it in the same call; it
     * returns false before any popup exists or once it is closed.
     */
    public boolean wasPopupVisible() {
        if (popupWindow == null) {
            return false;
        } else if (popupWindow.isShowing()) {
            popupWindow.dismiss();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each call inflates a new About layout into a full-screen popup centred on screen, and the
     * popup can be closed by touching outside it or through wasPopupVisible.
     */
    private void openAboutApp() {
        View view = getLayoutInflater().inflate(R.layout.layout_about_app, null, false);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TextView tvPrivacypolicy = view.findViewById(R.id.tvPrivacyPolicy);
        TextView tvTermsofService = view.findViewById(R.id.tvTermsOfService);

        // The privacy policy and terms addresses come from string resources, and each one is
        // opened through openWebsite.
        tvPrivacypolicy.setOnClickListener(v -> openWebsite(activity.getString(R.string.PRIVACY_POLICY)));
        tvTermsofService.setOnClickListener(v -> openWebsite(activity.getString(R.string.TERMS_CONDITTIONS)));

        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for these two request codes shows a success snackbar and reloads the
        // header; other codes and cancelled results are ignored.
        switch (requestCode) {
            case Constants.RequestCodes.REQUEST_EDIT_PROFILE:
                if (resultCode == Activity.RESULT_OK) {
                    Utils.snackbarSuccess(activity, getString(R.string.profile_update_success));
                    setData();
                }
                break;

            case Constants.RequestCodes.REQUEST_CHANGE_PASSWORD:
                if (resultCode == Activity.RESULT_OK) {
                    Utils.snackbarSuccess(activity, getString(R.string.password_changed));
                    setData();
                }
                break;
        }
    }

    /**
     * Reads the name and email from the cached UserData, so changes saved elsewhere show up only
     * when this method runs again.
     */
    private void setData() {
        UserData ud = CommonData.getUserData();
        // FormatterUtils formats the raw name before it is shown.
        String name = FormatterUtils.getInstance().getName(ud.getUserDetails().getName());
        tvName.setText(name);
        tvEmail.setText(ud.getUserDetails().getEmail());
    }

    private void initViews(View view) {
        tvName = view.findViewById(R.id.tvName);
        tvEmail = view.findViewById(R.id.tvEmail);
        ivEdit = view.findViewById(R.id.ivEdit);
        tvChangePassword = view.findViewById(R.id.tvChangePassword);
        tvRate = view.findViewById(R.id.tvRate);
        tvFeedback = view.findViewById(R.id.tvFeedback);
        tvAbout = view.findViewById(R.id.tvAbout);
        switchRecording = view.findViewById(R.id.switchRecording);
        changeTheme = view.findViewById(R.id.change_theme);

        tvCallSettings = view.findViewById(R.id.tvCallSettings);
        tvLogout = view.findViewById(R.id.tvLogout);
        rlAbout = view.findViewById(R.id.rlAbout);
        llChangePassword = view.findViewById(R.id.llChangePassword);
        tvAboutDummy = view.findViewById(R.id.tvAboutDummy);
        ivContact = view.findViewById(R.id.ivContact);
        profileParent = view.findViewById(R.id.profileParent);
        tvDashboard = view.findViewById(R.id.tvDashboard);
        llAnalyticsOptions = view.findViewById(R.id.llAnalyticsOptions);
        tvRealTimeData = view.findViewById(R.id.tvRealTimeData);
        tvReports = view.findViewById(R.id.tvReports);
        tvPreferences = view.findViewById(R.id.tvPreferences);

        // The About label is built as the "about" string, a space, and the app name.
        tvAbout.setText(getString(R.string.about) + " " + getString(R.string.app_name));

        // Any exception from finding the version view or reading the version name is printed and
        // ignored, which leaves the version label as the layout defines it.
        try {
            TextView tvVersion = view.findViewById(R.id.tvVersion);
            tvVersion.setText(getString(R.string.version) + " " + Utils.getAppVersionName(activity));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The initial switch state comes from the cached user data; setChecked does not fire the
        // click listener, so no request is sent here.
        switchRecording.setChecked(CommonData.getUserData().isRecordCall());
        setContactIconDimensions();
    }

    /**
     * Makes the contact image a square whose side is 20 percent of the screen height in pixels; a
     * 1920-pixel-tall display gives 1920 * 20 / 100 = 384.
     */
    private void setContactIconDimensions() {
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        int height = displaymetrics.heightPixels * 20 / 100;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(height, height);
        ivContact.setLayoutParams(layoutParams);
    }

    private void openPlaystoreToRate() {
        String appPackageName = Utils.getPackageName(activity);
        Uri uri = Uri.parse("market://details?id=" + appPackageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // These flags open the store in its own new task and keep it out of the history stack.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Scales every menu icon to 60 percent of the help icon's width, using integer arithmetic: a
     * 41-pixel width gives 41 * 60 / 100 = 24. setCompoundDrawables keeps the bounds the scaled
     * drawables already carry.
     */
    private void updateIcons() {
        int iconSize = Utils.getResourceWidth(activity, R.drawable.ic_settings_help_feedback) * 60 / 100;

        Drawable rotatedRightArrow = Utils.getScaleDrawable(activity, R.drawable.ic_dropdown_black, iconSize, iconSize);
        tvCallSettings.setCompoundDrawables(null, null, rotatedRightArrow, null);

        Drawable tvFeedbackDrawable = Utils.getScaleDrawable(activity, R.drawable.ic_settings_help_feedback, iconSize, iconSize);
        tvFeedback.setCompoundDrawables(null, null, tvFeedbackDrawable, null);

        Drawable tvRealTimeDataDrawable = Utils.getScaleDrawable(activity, R.drawable.ic_settings_growth, iconSize, iconSize);
        tvRealTimeData.setCompoundDrawables(tvRealTimeDataDrawable, null, null, null);

        Drawable tvReportsDrawable = Utils.getScaleDrawable(activity, R.drawable.ic_report, iconSize, iconSize);
        tvReports.setCompoundDrawables(tvReportsDrawable, null, null, null);

        Drawable tvPreferencesDrawable = Utils.getScaleDrawable(activity, R.drawable.ic_preference, iconSize, iconSize);
        tvPreferences.setCompoundDrawables(null, null, tvPreferencesDrawable, null);

        Drawable tvAboutUsDrawable = Utils.getScaleDrawable(activity, R.drawable.ic_settings_about, iconSize, iconSize);
        tvAboutDummy.setCompoundDrawables(null, null, tvAboutUsDrawable, null);

        Drawable tvRateUsDrawable = Utils.getScaleDrawable(activity, R.drawable.ic_settings_rate_us, iconSize, iconSize);
        tvRate.setCompoundDrawables(null, null, tvRateUsDrawable, null);

        Drawable tvChangePasswordDrawable = Utils.getScaleDrawable(activity, R.drawable.ic_settings_change_password, iconSize, iconSize);
        tvChangePassword.setCompoundDrawables(null, null, tvChangePasswordDrawable, null);

        Drawable tvLogoutDrawable = Utils.getScaleDrawable(activity, R.drawable.ic_settings_logout, iconSize, iconSize);
        tvLogout.setCompoundDrawables(null, null, tvLogoutDrawable, null);

        // Icons are recoloured after they are attached, because setTextViewDrawableColor works
        // only on the drawables already set on each view.
        if (val==1) {
            setTextViewDrawableColor(tvFeedback, R.color.white);
            setTextViewDrawableColor(tvRealTimeData, R.color.white);
            setTextViewDrawableColor(tvChangePassword, R.color.white);
            setTextViewDrawableColor(tvLogout, R.color.white);
            setTextViewDrawableColor(tvRate, R.color.white);
            setTextViewDrawableColor(tvAboutDummy, R.color.white);
            setTextViewDrawableColor(tvPreferences, R.color.white);
            setTextViewDrawableColor(tvReports, R.color.white);
            setTextViewDrawableColor(tvCallSettings, R.color.white);
        }
        else
        {
            setTextViewDrawableColor(tvFeedback, R.color.black);
            setTextViewDrawableColor(tvRealTimeData, R.color.black);
            setTextViewDrawableColor(tvChangePassword, R.color.black);
            setTextViewDrawableColor(tvLogout, R.color.black);
            setTextViewDrawableColor(tvRate, R.color.black);
            setTextViewDrawableColor(tvAboutDummy, R.color.black);
            setTextViewDrawableColor(tvPreferences, R.color.black);
            setTextViewDrawableColor(tvReports, R.color.black);
            setTextViewDrawableColor(tvCallSettings, R.color.black);

        }

    }

    /**
     * Applies an SRC_IN filter of the given color to every non-null compound drawable (start, top,
     * end and bottom), so each icon keeps its shape and alpha but takes on the color.
     */
    private void setTextViewDrawableColor(TextView textView, int color) {
        for (Drawable drawable : textView.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(getContext().getColor(color), PorterDuff.Mode.SRC_IN));
            }
        }
    }


}
