package com.ixdara.bulbul.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.core.widget.ImageViewCompat;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hippo.HippoConfig;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.countryCodePicker.adapter.CountryPickerAdapter;
import com.ixdara.bulbul.countryCodePicker.dialog.CountrySelectionDailog;
import com.ixdara.bulbul.fragment.home.SettingsFragment;
import com.ixdara.bulbul.models.BOSettingModel;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.PlivoBalanceResponse;
import com.ixdara.bulbul.models.User;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.UserDetails;
import com.ixdara.bulbul.models.WhatsappTemplate;
import com.ixdara.bulbul.models.WhatsappTemplateResponse;
import com.ixdara.bulbul.models.customFields.CustomField;
import com.ixdara.bulbul.models.customFields.CustomFieldsResponse;
import com.ixdara.bulbul.models.customFields.DataTypeCustomFieldResponse;
import com.ixdara.bulbul.models.Generic;
import com.ixdara.bulbul.plugin.MaterialEditText;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.ResponseResolverArray;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.PhoneFunctions;
import com.ixdara.bulbul.utility.Utils;
import com.ixdara.bulbul.utility.ValidateClass;
import com.ixdara.bulbul.utility.themeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Base of the app's screens. It wraps the context for ViewPump (the font set up in MyApplication),
 * applies the stored theme before a subclass sets its content, and holds what the screens share:
 * strings, theme and tint helpers, server logs, calling (options, Plivo balance check), custom
 * fields, onboarding steps, Gmail authorisation and WhatsApp messages.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Placeholder of the support chat app key, in the same way as the Plivo password placeholder.
     */
    private static final String HIPPO_APP_KEY = "YOUR_HIPPO_APP_KEY";

    /**
     * Request code of the Google authorisation page; PreferencesActivity re-reads the sync state
     * when it returns.
     */
    protected static final int REQUEST_GOOGLE_AUTH = 222;

    private static final String DATE_FORMAT = "dd MMM yyyy";
    private static final String DATE_TIME_FORMAT = "dd MMM yyyy, hh:mm a";

    protected Activity mActivity;
    protected GoogleSignInClient mGoogleSignInClient;

    /**
     * Custom fields hand their list to onLoadCustomFields once inflated, in the order of the
     * container's children. checkForUpdate runs on every edit of a field.
     */
    public interface CustomFieldsCallback {
        void onLoadCustomFields(ArrayList<CustomField> customFields);

        void checkForUpdate();
    }

    public interface CallingOptionsSelectListener {
        void onBulbulCallingSelected();

        void onSimCallingSelected();
    }

    /**
     * Told when the balance check for an in-app call has finished, whatever its outcome.
     */
    public interface PlivoCallback {
        void onPlivoCallInit();
    }

    public interface EmailDialogListener {
        void onDialogCancel();

        void onDialogSuccess();
    }

    /**
     * The "data" of /get_url_for_gmail_auth.
     */
    private static class GoogleAuthUrl {
        @Expose
        @SerializedName("url")
        String url;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        themeUtils.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);
        mActivity = this;
    }

    public String getStrings(@StringRes int id) {
        return CommonData.getString(this, id);
    }

    /**
     * The theme the user chose in Settings: 1 dark, 0 light, 3 when none was chosen.
     */
    public static int getSavedTheme(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SettingsFragment.sharedpreTheme, Context.MODE_PRIVATE);
        if (preferences.contains(SettingsFragment.thememode)) {
            int mode = preferences.getInt(SettingsFragment.thememode, -1);
            if (mode == 1) {
                return 1;
            } else if (mode == 0) {
                return 0;
            }
        }
        return 3;
    }

    public int checkSystemTheme() {
        return getSavedTheme(this);
    }

    /**
     * The first business settings entry of the stored user, or null.
     */
    private static BOSettingModel getBoSetting() {
        UserData userData = CommonData.getUserData();
        if (userData == null || userData.getBoSettings() == null || userData.getBoSettings().isEmpty())
            return null;
        return userData.getBoSettings().get(0);
    }

    public static boolean isVideoCallEnabled() {
        BOSettingModel settings = getBoSetting();
        return settings != null && settings.getWebrtcEnable() == 1;
    }

    public static boolean isTeamsEnabled() {
        BOSettingModel settings = getBoSetting();
        return settings != null && settings.getTeamsEnabled() == 1;
    }

    /**
     * In-app calls need a Plivo user; without one, calls need the account's Exotel or Knowlarity
     * switch.
     */
    public boolean canCall() {
        UserData userData = CommonData.getUserData();
        if (userData != null && !userData.getPlivoUsername().isEmpty())
            return true;
        BOSettingModel settings = getBoSetting();
        return settings != null && (settings.getExotelEnabled() == 1 || settings.getKnowlarityEnabled() == 1);
    }

    public boolean canVideoCall() {
        return isVideoCallEnabled();
    }

    public boolean isNewUser() {
        UserData userData = CommonData.getUserData();
        return userData != null && userData.isNewSignup();
    }

    /**
     * Ends the guided onboarding of a new signup, whether it was completed or skipped.
     */
    public void endOnBoarding() {
        UserData userData = CommonData.getUserData();
        if (userData != null && userData.isNewSignup()) {
            userData.setNewSignup(false);
            CommonData.setUserData(userData);
        }
    }

    public void changeDrawableTint(ArrayList<TextView> views) {
        int color = ContextCompat.getColor(this, checkSystemTheme() == 1 ? R.color.white : R.color.medium_grey);
        for (TextView view : views) {
            for (Drawable drawable : view.getCompoundDrawables())
                if (drawable != null) drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            for (Drawable drawable : view.getCompoundDrawablesRelative())
                if (drawable != null) drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public void changeDrawableTint(ImageView view, @ColorRes int color) {
        ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(ContextCompat.getColor(this, color)));
    }

    public void updateCheckboxTint(CheckBox checkBox) {
        int unchecked = ContextCompat.getColor(this, checkSystemTheme() == 1 ? R.color.white : R.color.medium_grey);
        CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{ContextCompat.getColor(this, R.color.baseColor), unchecked}));
    }

    public void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(Constants.CHANNEL_NAME, "Bulbul", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Description");
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    /**
     * Sends a diagnostic line to the server. It works before login too, without the user fields.
     */
    public void log(String message) {
        CommonParams.Builder builder = new CommonParams.Builder(this)
                .add("logs", message)
                .add("device_type", "1");
        UserData userData = CommonData.getUserData();
        if (userData != null) {
            builder.add("user_id", userData.getUserId())
                    .add("access_token", userData.getAccessToken());
        }
        RestClient.getApiInterface(this).appLogs(builder.build().getMap()).enqueue(silent());
    }

    private ResponseResolver<BaseModel> silent() {
        return new ResponseResolver<BaseModel>(this, false, false) {
            @Override
            public void success(BaseModel baseModel) {
            }

            @Override
            public void failure(APIError error) {
            }
        };
    }

    /**
     * Access token, user, role and business owner of the stored user.
     */
    protected CommonParams.Builder userParams() {
        UserData userData = CommonData.getUserData();
        return new CommonParams.Builder(this)
                .add("access_token", userData.getAccessToken())
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("device_type", "1");
    }

    public void initHippo(String userId) {
        // At signup the user is not stored yet; then only the id is known.
        String name = "", email = "", phone = "";
        UserData userData = CommonData.getUserData();
        if (userData != null && userId != null && userId.equals(userData.getUserId()) && userData.getUserDetails() != null) {
            UserDetails details = userData.getUserDetails();
            name = details.getName();
            email = details.getEmail();
            phone = details.getPhone();
        }
        HippoConfig.initHippoConfig(this, HIPPO_APP_KEY, userId, name, email, phone);
    }

    /**
     * The device's country, from the SIM or else the locale, as an English name.
     */
    public String getCountryName() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        String iso = manager == null ? null : manager.getSimCountryIso();
        if (iso == null || iso.isEmpty())
            iso = Locale.getDefault().getCountry();
        return new Locale("", iso.toUpperCase(Locale.ENGLISH)).getDisplayCountry(Locale.ENGLISH);
    }

    /**
     * "<flag> +91" gives "+91".
     */
    public String getCountryCode(String countryLabel) {
        String[] parts = countryLabel.trim().split(" ");
        return parts[parts.length - 1];
    }

    public void setPlivoUserData(String plivoUsername) {
        CommonData.setPlivoUser(new User(plivoUsername, Constants.PLIVO_PASSWORD, FirebaseInstanceId.getInstance().getToken()));
    }

    /**
     * The default task filter is the signed-in user (saved by the caller through
     * saveTaskFilterUser).
     */
    public void updateTaskFilters() {
        HashMap<Integer, ArrayList<Generic>> filters = new HashMap<>();
        filters.put(Constants.ActivityFilterIds.ACTIVITY_FILTER_USERS, CommonData.getTaskFilterUser());
        CommonData.saveTaskFilters(filters);
    }

    public void updateNotificationStatus(int notificationId) {
        CommonParams params = userParams()
                .add("is_seen", 1)
                .add("notification_id", notificationId)
                .build();
        RestClient.getApiInterface(this).updateNotificationStatus(params.getMap()).enqueue(silent());
    }

    public void updateOnBoardingStep(int step) {
        updateOnBoardingStep(CommonData.getUserData(), step);
    }

    public void updateOnBoardingStep(UserData userData, int step) {
        CommonParams params = new CommonParams.Builder(this)
                .add("access_token", userData.getAccessToken())
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("onboarding_step", step)
                .add("device_type", "1")
                .build();
        RestClient.getApiInterface(this).updateOnboardingStep(params.getMap()).enqueue(silent());
    }

    // ---------------------------------------------------------------- calling

    /**
     * Offers the in-app call (only with a Plivo user) and the SIM call. The SIM call is placed here,
     * through the phone's dialer.
     */
    public void showCallingOptions(String plivoUsername, String phone, View anchor, CallingOptionsSelectListener listener) {
        PopupMenu popupMenu = new PopupMenu(this, anchor != null ? anchor : getWindow().getDecorView());
        if (plivoUsername != null && !plivoUsername.isEmpty())
            popupMenu.getMenu().add(0, 1, 0, getStrings(R.string.bulbul_calling));
        popupMenu.getMenu().add(0, 2, 1, "SIM calling");
        popupMenu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 1) {
                listener.onBulbulCallingSelected();
            } else {
                callFromSim(phone);
                listener.onSimCallingSelected();
            }
            return true;
        });
        popupMenu.show();
    }

    private void callFromSim(String phone) {
        try {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void checkPlivoBalance(String phone) {
        checkPlivoBalance(phone, "", 0, null);
    }

    public void checkPlivoBalance(String phone, PlivoCallback callback) {
        checkPlivoBalance(phone, "", 0, callback);
    }

    public void checkPlivoBalance(String phone, String name, int dealId) {
        checkPlivoBalance(phone, name, dealId, null);
    }

    /**
     * Asks the server whether the account may place this call. Only when it allows does the call
     * screen open; otherwise the server's message is shown. The callback is told either way.
     */
    public void checkPlivoBalance(String phone, String name, int dealId, PlivoCallback callback) {
        CommonParams params = userParams()
                .add("phone_number", phone)
                .build();
        RestClient.getApiInterface(this).checkPlivoBalance(params.getMap()).enqueue(new ResponseResolver<BaseModel>(this, true, true) {
            @Override
            public void success(BaseModel baseModel) {
                PlivoBalanceResponse response = null;
                try {
                    response = baseModel.toResponseModel(PlivoBalanceResponse.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (response != null && response.getAllowCall() == 1) {
                    Intent intent = new Intent(BaseActivity.this, CallerActivity.class);
                    intent.putExtra("phone", phone);
                    // CallerActivity shows the name over the number, so an empty one is left out.
                    if (name != null && !name.isEmpty()) intent.putExtra("name", name);
                    if (dealId != 0) intent.putExtra("deal_id", dealId);
                    startActivity(intent);
                } else {
                    String message = baseModel.getMessage();
                    Utils.snackBar(BaseActivity.this, message == null || message.isEmpty() ? "Insufficient balance to place the call" : message);
                }
                if (callback != null) callback.onPlivoCallInit();
            }

            @Override
            public void failure(APIError error) {
                if (callback != null) callback.onPlivoCallInit();
            }
        });
    }

    // ---------------------------------------------------------------- Gmail and WhatsApp

    /**
     * Asks before sending the user to Google to allow Gmail (or, with calendarOnly, Calendar)
     * sync. The page opens for result REQUEST_GOOGLE_AUTH; the listener hears success or cancel.
     */
    public void showEmailPopup(EmailDialogListener listener, boolean calendarOnly) {
        String account = calendarOnly ? "Google Calendar" : "Gmail";
        AlertDialog.Builder builder = checkSystemTheme() == 1
                ? new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK) : new AlertDialog.Builder(this);
        builder.setMessage(getStrings(R.string.app_name) + " needs access to your " + account + " account to sync it.")
                .setPositiveButton(getStrings(R.string.ok), (dialog, which) -> openGoogleAuth(listener, calendarOnly))
                .setNegativeButton(getStrings(R.string.cancel), (dialog, which) -> listener.onDialogCancel())
                .setOnCancelListener(dialog -> listener.onDialogCancel())
                .show();
    }

    private void openGoogleAuth(EmailDialogListener listener, boolean calendarOnly) {
        CommonParams params = userParams()
                .add("email_sync", calendarOnly ? 0 : 1)
                .add("calendar_sync", calendarOnly ? 1 : 0)
                .build();
        RestClient.getApiInterface(this).getGoogleAuthUrl(params.getMap()).enqueue(new ResponseResolver<BaseModel>(this, true, true) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    GoogleAuthUrl authUrl = baseModel.toResponseModel(GoogleAuthUrl.class);
                    startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl.url)), REQUEST_GOOGLE_AUTH);
                    listener.onDialogSuccess();
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onDialogCancel();
                }
            }

            @Override
            public void failure(APIError error) {
                listener.onDialogCancel();
            }
        });
    }

    /**
     * Opens WhatsApp on the number with a message and records it as an activity of the contact.
     * Without templateChosen the user first picks one of the account's templates (if any).
     */
    public void sendWhatsAppMessage(String phone, String message, String contactId, String userId, boolean templateChosen) {
        if (!templateChosen) {
            RestClient.getApiInterface(this).getWhatsappTemplate(userParams().build().getMap())
                    .enqueue(new ResponseResolverArray<WhatsappTemplateResponse>(this, true, true) {
                        @Override
                        public void success(WhatsappTemplateResponse response) {
                            chooseWhatsAppTemplate(response.getData(), phone, contactId, userId);
                        }

                        @Override
                        public void failure(APIError error) {
                        }
                    });
            return;
        }
        String text = message == null ? "" : message;
        CommonParams params = userParams()
                .add("user_id", userId)
                .add("contact_id", contactId)
                .add("phone_number", phone)
                .add("message", text)
                .build();
        RestClient.getApiInterface(this).whatsappActivity(params.getMap()).enqueue(silent());
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone="
                    + phone.replaceAll("[^0-9]", "") + "&text=" + Uri.encode(text))));
        } catch (ActivityNotFoundException e) {
            Utils.snackBar(this, "WhatsApp is not installed");
        }
    }

    private void chooseWhatsAppTemplate(ArrayList<WhatsappTemplate> templates, String phone, String contactId, String userId) {
        if (templates == null || templates.isEmpty()) {
            sendWhatsAppMessage(phone, "", contactId, userId, true);
            return;
        }
        String[] texts = new String[templates.size()];
        for (int i = 0; i < texts.length; i++) texts[i] = templates.get(i).getTemplate();
        new AlertDialog.Builder(this)
                .setTitle(getStrings(R.string.template))
                .setItems(texts, (dialog, which) -> sendWhatsAppMessage(phone, texts[which], contactId, userId, true))
                .setNegativeButton(getStrings(R.string.cancel), null)
                .show();
    }

    // ---------------------------------------------------------------- custom fields

    public void loadCustomFields(LinearLayout container, int entityType, ScrollView scrollView, CustomFieldsCallback callback) {
        loadCustomFields(container, entityType, "", scrollView, true, callback);
    }

    public void loadCustomFields(LinearLayout container, int entityType, String entityId, ScrollView scrollView, CustomFieldsCallback callback) {
        loadCustomFields(container, entityType, entityId, scrollView, true, callback);
    }

    /**
     * Fetches the fields of a module (Constants.CustomFieldEntityModule) with the values of the
     * given record ("" or "0" for a new one), and puts one input per visible field into the
     * container, read-only unless editable.
     */
    public void loadCustomFields(LinearLayout container, int entityType, String entityId, ScrollView scrollView,
                                 boolean editable, CustomFieldsCallback callback) {
        if (CommonData.getCustomDataFields().isEmpty())
            loadDataTypes();
        CommonParams.Builder builder = userParams().add("entity_id", entityType);
        if (entityId != null && !entityId.isEmpty() && !entityId.equals("0"))
            builder.add("entity_value_id", entityId);
        RestClient.getApiInterface(this).getCustomFields(builder.build().getMap())
                .enqueue(new ResponseResolverArray<CustomFieldsResponse>(this, false, false) {
                    @Override
                    public void success(CustomFieldsResponse response) {
                        // A new record shows only the fields meant for the add forms.
                        boolean adding = entityId == null || entityId.isEmpty() || entityId.equals("0");
                        ArrayList<CustomField> fields = new ArrayList<>();
                        for (CustomField field : response.getData())
                            if (field.getIs_hidden() == 0 && (!adding || field.getVisible_in_add_module() == 1))
                                fields.add(field);
                        container.removeAllViews();
                        container.setTag(scrollView);
                        for (CustomField field : fields)
                            container.addView(createFieldView(field, editable, callback));
                        callback.onLoadCustomFields(fields);
                    }

                    @Override
                    public void failure(APIError error) {
                    }
                });
    }

    private void loadDataTypes() {
        RestClient.getApiInterface(this).getDataTypes(userParams().build().getMap()).enqueue(new ResponseResolver<BaseModel>(this, false, false) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    DataTypeCustomFieldResponse response = baseModel.toResponseModel(DataTypeCustomFieldResponse.class);
                    if (response.getDataTypes() != null)
                        CommonData.saveCustomDataTypes(response.getDataTypes());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }

    private View createFieldView(CustomField field, boolean editable, CustomFieldsCallback callback) {
        boolean enabled = editable && field.getIs_editable() == 1;
        String value = field.getRealCustomValue() != null ? field.getCustom_field_value() : field.getDefault_value();
        String label = field.getDisplay_name() + (field.getIs_required() == 1 ? " *" : "");
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        int type = field.getData_type_id();

        if (type == Constants.CustomFieldDataType.CHECKBOX) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setId(R.id.cbCustomField);
            checkBox.setText(label);
            checkBox.setChecked(value.equals("1"));
            checkBox.setEnabled(enabled);
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> callback.checkForUpdate());
            row.addView(checkBox);
            return row;
        }

        if (type == Constants.CustomFieldDataType.TELEPHONE) {
            String code = value.startsWith("+")
                    ? PhoneFunctions.getInstance().getCountryCode(getResources().getStringArray(R.array.CountryCodes), value) : "";
            String number = code.isEmpty() ? value : value.substring(code.length());
            if (code.isEmpty()) code = Utils.getDefaultCountryCode(this);
            LinearLayout line = new LinearLayout(this);
            line.setOrientation(LinearLayout.HORIZONTAL);
            TextView tvCountryCode = new TextView(this);
            tvCountryCode.setId(R.id.tvCountryCode);
            tvCountryCode.setText(Utils.getFlagFromCountryCode(this, code) + " " + code);
            tvCountryCode.setPadding(0, 0, 16, 0);
            MaterialEditText metPhone = newEditText(R.id.metPhone, label, number, enabled, callback);
            metPhone.setInputType(InputType.TYPE_CLASS_PHONE);
            if (enabled) {
                tvCountryCode.setOnClickListener(v -> CountrySelectionDailog.getInstance(this, new CountryPickerAdapter.OnCountrySelectedListener() {
                    @Override
                    public void onCountrySelected(com.ixdara.bulbul.countryCodePicker.model.Country country) {
                        tvCountryCode.setText(Utils.getFlag(country.getCountryShortCode()) + " " + country.getCountryCode());
                        CountrySelectionDailog.dismissDialog();
                        callback.checkForUpdate();
                    }
                }).show());
            }
            line.addView(tvCountryCode);
            line.addView(metPhone, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(line);
            return row;
        }

        boolean date = type >= Constants.CustomFieldDataType.DATE && type <= Constants.CustomFieldDataType.DATE_TIME_PAST;
        boolean withTime = type >= Constants.CustomFieldDataType.DATE_TIME;
        String text = value;
        if (date) {
            long millis = parseMillis(value);
            text = millis == 0 ? "" : new SimpleDateFormat(withTime ? DATE_TIME_FORMAT : DATE_FORMAT, Locale.getDefault()).format(millis);
        }
        MaterialEditText metCustomField = newEditText(R.id.metCustomField, label, text, enabled, callback);
        if (date || type == Constants.CustomFieldDataType.DROPDOWN) {
            // Picked, not typed.
            metCustomField.setFocusable(false);
            metCustomField.setFocusableInTouchMode(false);
            if (enabled)
                metCustomField.setOnClickListener(v -> {
                    if (date) pickDate(metCustomField, type, withTime);
                    else pickOption(metCustomField, field.getOption_values());
                });
        } else if (type == Constants.CustomFieldDataType.EMAIL) {
            metCustomField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (type == Constants.CustomFieldDataType.NUMBER) {
            metCustomField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        row.addView(metCustomField);
        return row;
    }

    private MaterialEditText newEditText(int id, String label, String text, boolean editable, CustomFieldsCallback callback) {
        MaterialEditText editText = new MaterialEditText(this, null);
        editText.setId(id);
        editText.setHint(label);
        editText.setFloatingLabelText(label);
        editText.setText(text);
        editText.setEnabled(editable);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                callback.checkForUpdate();
            }
        });
        return editText;
    }

    private static long parseMillis(String value) {
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return 0;
        }
    }

    private void pickDate(EditText editText, int type, boolean withTime) {
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(this, (view, year, month, day) -> {
            calendar.set(year, month, day, 0, 0, 0);
            if (!withTime) {
                editText.setText(new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(calendar.getTime()));
                return;
            }
            new TimePickerDialog(this, (timeView, hour, minute) -> {
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                editText.setText(new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault()).format(calendar.getTime()));
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        if (type == Constants.CustomFieldDataType.DATE_FUTURE || type == Constants.CustomFieldDataType.DATE_TIME_FUTURE)
            dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        if (type == Constants.CustomFieldDataType.DATE_PAST || type == Constants.CustomFieldDataType.DATE_TIME_PAST)
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.show();
    }

    /**
     * The options come as a JSON array or as comma-separated text.
     */
    private void pickOption(EditText editText, String optionValues) {
        ArrayList<String> options = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(optionValues);
            for (int i = 0; i < array.length(); i++) options.add(array.getString(i));
        } catch (Exception e) {
            for (String option : optionValues.split(",")) if (!option.trim().isEmpty()) options.add(option.trim());
        }
        PopupMenu popupMenu = new PopupMenu(this, editText);
        for (String option : options) popupMenu.getMenu().add(option);
        popupMenu.setOnMenuItemClickListener(item -> {
            editText.setText(item.getTitle());
            return true;
        });
        popupMenu.show();
    }

    /**
     * The value of the field's input as the server stores it: "1"/"0" for a checkbox, millis for
     * dates, the dial code and number for a phone, else the text.
     */
    private String getCustomValue(View view, CustomField field) {
        int type = field.getData_type_id();
        if (type == Constants.CustomFieldDataType.CHECKBOX) {
            return ((CheckBox) view.findViewById(R.id.cbCustomField)).isChecked() ? "1" : "0";
        }
        if (type == Constants.CustomFieldDataType.TELEPHONE) {
            String number = ((EditText) view.findViewById(R.id.metPhone)).getText().toString().trim();
            String label = ((TextView) view.findViewById(R.id.tvCountryCode)).getText().toString();
            return number.isEmpty() ? "" : getCountryCode(label) + number;
        }
        String text = ((EditText) view.findViewById(R.id.metCustomField)).getText().toString().trim();
        if (text.isEmpty() || type < Constants.CustomFieldDataType.DATE || type > Constants.CustomFieldDataType.DATE_TIME_PAST)
            return text;
        try {
            String format = type >= Constants.CustomFieldDataType.DATE_TIME ? DATE_TIME_FORMAT : DATE_FORMAT;
            return String.valueOf(new SimpleDateFormat(format, Locale.getDefault()).parse(text).getTime());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Stops at the first required field left empty or e-mail field that is not an address, shows
     * why and scrolls to it.
     */
    public boolean validateCustomFields(LinearLayout container, ArrayList<CustomField> fields) {
        for (int i = 0; i < fields.size() && i < container.getChildCount(); i++) {
            CustomField field = fields.get(i);
            View view = container.getChildAt(i);
            String value = getCustomValue(view, field);
            String error = null;
            if (field.getIs_required() == 1 && value.isEmpty())
                error = getStrings(R.string.field_required).replace("1$", field.getDisplay_name());
            else if (field.getData_type_id() == Constants.CustomFieldDataType.EMAIL && !value.isEmpty()
                    && !value.matches(ValidateClass.REGEX_EMAIL))
                error = getStrings(R.string.email_field_invalid);
            if (error != null) {
                Object scrollView = container.getTag();
                if (scrollView instanceof ScrollView)
                    ((ScrollView) scrollView).post(() -> ((ScrollView) scrollView).smoothScrollTo(0, container.getTop() + view.getTop()));
                Utils.snackBar(this, error);
                return false;
            }
        }
        return true;
    }

    public JSONArray fetchCustomValues(LinearLayout container, ArrayList<CustomField> fields) {
        return fetchCustomValues(container, fields, false);
    }

    /**
     * One entry per field: its id, label, type and value, plus the stored value as old_value when
     * asked (for the deal's history).
     */
    public JSONArray fetchCustomValues(LinearLayout container, ArrayList<CustomField> fields, boolean withOldValues) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < fields.size() && i < container.getChildCount(); i++) {
            CustomField field = fields.get(i);
            try {
                JSONObject object = new JSONObject()
                        .put("custom_field_id", field.getId())
                        .putOpt("custom_field_label", field.getCustom_field_label())
                        .put("data_type_id", field.getData_type_id())
                        .put("value", getCustomValue(container.getChildAt(i), field));
                if (withOldValues) object.put("old_value", field.getCustom_field_value());
                array.put(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return array;
    }
}
