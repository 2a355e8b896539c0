/*
 * Screen for creating a contact, or editing one passed in under the "contact_details" extra, with
 * a name, email and phone rows, an address picked through Places autocomplete, a date of birth,
 * tags and custom fields. Email and phone values live only in the child rows of llEmail and
 * llPhone, and every collector method walks those rows again at save time. Saving runs validate,
 * then the custom field check, then either addContact with full arrays or updateContact with an
 * old/new diff built by getHistory. On success the result intent carries a SearchedContact under
 * "contact_details" for a new contact or a ContactModel under "contact" for an edit, and the
 * screen finishes; on failure the save button is re-enabled.
 */
package com.ixdara.bulbul.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.countryCodePicker.adapter.CountryPickerAdapter;
import com.ixdara.bulbul.countryCodePicker.dialog.CountrySelectionDailog;
import com.ixdara.bulbul.countryCodePicker.model.Country;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.Email;
import com.ixdara.bulbul.models.Phone;
import com.ixdara.bulbul.models.SearchedContact;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.boSettings.ModuleSettings;
import com.ixdara.bulbul.models.contacts.ContactModel;
import com.ixdara.bulbul.models.customFields.CustomField;
import com.ixdara.bulbul.plugin.MaterialEditText;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.DateUtils;
import com.ixdara.bulbul.utility.PhoneFunctions;
import com.ixdara.bulbul.utility.Utils;
import com.ixdara.bulbul.utility.ValidateClass;
import com.cunoraz.tagview.Tag;
import com.cunoraz.tagview.TagView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewContactActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Request code passed to startActivityForResult for the Places autocomplete screen and matched
     * again in onActivityResult.
     */
    private final static int AUTOCOMPLETE_REQUEST_CODE = 23487;
    /**
     * Replaced by the loadCustomFields callback; until that callback runs it is the empty list,
     * and it is what validateCustomFields and fetchCustomValues receive.
     */
    private ArrayList<CustomField> customFields = new ArrayList<>();
    /**
     * Stays null until the user picks a date in the picker; getDOB treats null as "keep the stored
     * birth date".
     */
    private Calendar myCalendar;
    private TagView tagGroup;
    private PlacesClient placesClient;
    private TextView tvTitle;
    private TextView tvSave;
    private ImageView ivBack;
    private TextView tvCountryCode;
    private TextView addEmail;
    private TextView addPhone;
    private LinearLayout llPhone;
    private LinearLayout llEmail;
    private LinearLayout llCustomFields;
    private MaterialEditText metOrganisation;
    private MaterialEditText metEmail;
    private MaterialEditText metPhone;
    private MaterialEditText metTag;
    private MaterialEditText metContactName;
    private MaterialEditText metAddress;
    private MaterialEditText metDOB;
    private LinearLayout llCode;
    private ValidateClass validateClass;
    /**
     * Null means a new contact and routes Save to save(); non-null means edit mode, routes Save to
     * update() and is the source of every old value in the diff.
     */
    private ContactModel data;
    /**
     * Result of checkSystemTheme; when it is 1, showDOBPicker uses the custom dialog theme.
     */
    private int val;
    /**
     * Set from the stored coordinates in setData or from the chosen place in onActivityResult, so
     * in new mode it stays null until a place is picked.
     */
    private LatLng latLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_contact);
        initViews();
        // Read once here; showDOBPicker relies on this value rather than checking the theme again.
        val = checkSystemTheme();

        // The country label is always written as flag, one space, then code, because getNewPhones,
        // getPhones and getPhoneList recover the code by splitting this text on the space.
        tvCountryCode.setText(Utils.getFlag(Utils.getDefaultCountryShortCode(this)) + " "
                + Utils.getDefaultCountryCode(this));

        // Only an incoming contact switches the screen to edit mode; setData fills the form, and
        // the title set here overrides the "new" title that initViews wrote.
        if (getIntent().hasExtra("contact_details")) {
            data = (ContactModel) getIntent().getSerializableExtra("contact_details");
            setData();
            tvTitle.setText(getStrings(R.string.edit) + " " +
                    CommonData.getModuleSettings().getContact().getValue());
        }
        String contactId = "0";

        // A new contact passes the id "0" to loadCustomFields; an edited one passes its own id.
        if (data != null) {
            contactId = data.getId();
        }

        loadCustomFields(llCustomFields, Constants.CustomFieldEntityModule.CONTACT,
                contactId,
                (ScrollView) findViewById(R.id.scrollView),
                new CustomFieldsCallback() {
                    @Override
                    public void onLoadCustomFields(ArrayList<CustomField> customFieldArrayList) {
                        customFields = customFieldArrayList;
                    }

                    @Override
                    public void checkForUpdate() {

                    }
                });
        validateClass = new ValidateClass(NewContactActivity.this);

        // A single listener serves all these views, and onClick tells them apart by view id.
        Utils.setOnClickListener(this, ivBack,
                tvSave, llCode, metAddress, addEmail, addPhone,
                findViewById(R.id.tvAddTag), metDOB);
    }

    private void setData() {
        if (data == null) {
            return;
        }
        metContactName.setText(data.getName());
        // Places the cursor after the name; this call needs getName to be non-null.
        metContactName.setSelection(data.getName().length());

        if (data.getAddress() != null) {
            metAddress.setText(data.getAddress());
        }
        // Set even when the contact has no address, so that getHistory can read latLng without it
        // being null in edit mode.
        latLng = new LatLng(data.getLatitude(), data.getLongitude());

        try {
            // The first stored email goes into the top field and each further one gets its own
            // added row. Splitting on ", " here differs from the plain "," plus trim used by
            // getOldEmails.
            String[] emails = data.getEmail().split(", ");
            if (emails.length > 0) {
                metEmail.setText(emails[0]);
                if (emails.length > 1) {
                    for (int i = 1; i < emails.length; i++) {
                        addNewEmail(emails[i]);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A failure anywhere in the phone parsing is caught, which leaves the email fields that
        // were already filled untouched.
        try {
            String[] phones = data.getPhone().split(",");
            if (phones.length > 0) {
                // The leading country code is matched against the CountryCodes array, and its
                // length is cut from the front of the stored number; if the match returns a
                // three-character code, the first three characters are dropped and the rest
                // becomes the local number.
                String countryCode = PhoneFunctions.getInstance().getCountryCode(getResources().getStringArray(R.array.CountryCodes), phones[0]);
                String number = phones[0].substring(countryCode.length());

                // The label update has its own try, so a failed flag lookup still lets the number
                // itself be shown.
                try {
                    tvCountryCode.setText(Utils.getFlagFromCountryCode(this, countryCode) + " " + countryCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Any "+" left in the remaining digits is removed before they are shown.
                metPhone.setText(number.replace("+", ""));
                if (phones.length > 1) {
                    for (int i = 1; i < phones.length; i++) {
                        // Every later stored phone is split the same way and gets its own row with
                        // the code it was stored under.
                        String code = PhoneFunctions.getInstance().getCountryCode(getResources().getStringArray(R.array.CountryCodes), phones[i]);
                        String num = phones[i].substring(code.length());
                        addNewPhone(code, num);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // A stored birth date of zero or less is read as unset and leaves the field empty.
        if (data.getDate_of_birth() > 0) {
            metDOB.setText(DateUtils.getLocalfromUTC(data.getDate_of_birth(), "dd MMMM yyyy"));
        }
    }

    private void initViews() {
        ivBack = findViewById(R.id.ivBack);
        tvTitle = findViewById(R.id.tvTitle);
        tvSave = findViewById(R.id.tvSave);
        llCode = findViewById(R.id.llCode);
        tvCountryCode = findViewById(R.id.tvCountryCode);
        metContactName = findViewById(R.id.metContactName);
        metOrganisation = findViewById(R.id.metOrganisation);
        metPhone = findViewById(R.id.metPhone);
        metEmail = findViewById(R.id.metEmail);
        metAddress = findViewById(R.id.metAddress);
        llEmail = findViewById(R.id.llEmail);
        addEmail = findViewById(R.id.addEmail);
        llPhone = findViewById(R.id.llPhone);
        addPhone = findViewById(R.id.addPhone);
        tagGroup = findViewById(R.id.tag_view);
        metTag = findViewById(R.id.metTag);
        llCustomFields = findViewById(R.id.llCustomFields);
        metDOB = findViewById(R.id.metDOB);

        // The back arrow, turned 180 degrees, is shown at the end of the address field to mark it
        // as tappable, since tapping opens autocomplete rather than typing.
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_vector);
        drawable = Utils.getRotateDrawable(drawable, 180f);
        metAddress.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
                null, drawable, null);

        tvSave.setVisibility(View.VISIBLE);
        ModuleSettings ms = CommonData.getModuleSettings();
        // Titles, hints and floating labels come from the module settings, so the terms shown
        // follow each business's own naming.
        tvTitle.setText(getStrings(R.string.str_new) + " " + ms.getContact().getValue());
        metContactName.setHint(ms.getContactName().getValue());
        metContactName.setFloatingLabelText(ms.getContactName().getValue());

        metOrganisation.setHint(ms.getOrganization().getValue());
        metOrganisation.setFloatingLabelText(ms.getOrganization().getValue());

        metPhone.setFloatingLabelText(ms.getContactPhone().getValue());
        metPhone.setHint(ms.getContactPhone().getValue());

        metEmail.setFloatingLabelText(ms.getContactEmail().getValue());
        metEmail.setHint(ms.getContactEmail().getValue());

        metAddress.setFloatingLabelText(ms.getContactAddress().getValue());
        metAddress.setHint(ms.getContactAddress().getValue());

        int width = Utils.getResourceWidth(this, R.drawable.ic_actions_add);
        Utils.getResourceHeight(this, R.drawable.ic_actions_add);
        // The add icon is scaled to 60% of its width and made square, so a 50 px icon becomes 30
        // by 30. The same tinted drawable is shared by both add buttons.
        width = 60 * width / 100;
        Drawable draw = Utils.getScaledColorDrawable(this, R.drawable.ic_actions_add,
                width, width, R.color.baseColor);
        addEmail.setCompoundDrawables(draw, null, null, null);
        addPhone.setCompoundDrawables(draw, null, null, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                onBackPressed();
                break;
            case R.id.tvAddTag:
                addTag();
                break;
            case R.id.tvSave:
                // The && means custom fields are only checked once the base fields pass. The
                // button is disabled to block a second request, and only the failure callbacks
                // enable it again.
                if (validate() && validateCustomFields(llCustomFields,
                        customFields)) {
                    tvSave.setEnabled(false);
                    if (data == null) {
                        save();
                    } else {
                        update();
                    }
                }
                break;
            case R.id.llCode:
                Utils.hideSoftKeyboard(this);
                // This picker updates only the top country label; each added phone row has its own
                // picker, wired up in addNewPhone.
                CountrySelectionDailog.getInstance(this, new CountryPickerAdapter.OnCountrySelectedListener() {
                    @Override
                    public void onCountrySelected(Country country) {
                        tvCountryCode.setText(Utils.getFlag(country.getCountryShortCode()) + " " + country.getCountryCode());
                        CountrySelectionDailog.dismissDialog();
                    }
                }).show();
                break;
            case R.id.addEmail:
                addNewEmail("");
                break;
            case R.id.addPhone:
                addNewPhone("", "");
                break;
            case R.id.metAddress:
                // Places is set up lazily on the first tap, using the API key string resource.
                if (!Places.isInitialized()) {
                    Places.initialize(getApplicationContext(), getStrings(R.string.google_api_key));
                }
                // Only id, name and coordinates are requested; onActivityResult reads the name and
                // the coordinates.
                List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME,
                        Place.Field.LAT_LNG);
                Intent intent = new Autocomplete.IntentBuilder(
                        AutocompleteActivityMode.FULLSCREEN, fields).build(this);
                startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE);
                break;
            case R.id.metDOB:
                showDOBPicker();
        }
    }

    private void showDOBPicker() {
        // Both branches build the same picker, and the only difference is that val == 1 applies
        // the custom calendar theme.
        if (val == 1) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
            // date picker dialog
            DatePickerDialog picker = new DatePickerDialog(this, R.style.my_calander_dialog_theme,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            // The picked day is set to local midnight so no time of day is stored;
                            // getDOB and save later convert it to UTC millis.
                            myCalendar = Calendar.getInstance();
                            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            myCalendar.set(Calendar.MONTH, monthOfYear);
                            myCalendar.set(Calendar.YEAR, year);

                            myCalendar.set(Calendar.HOUR_OF_DAY, 0);
                            myCalendar.set(Calendar.MINUTE, 0);
                            myCalendar.set(Calendar.SECOND, 0);
                            myCalendar.set(Calendar.MILLISECOND, 0);

                            metDOB.setText(DateUtils.getDateFromMillis(myCalendar.getTimeInMillis(),
                                    "dd MMMM yyyy"));

                        }
                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

            // The max date is the current moment, so no future date can be chosen.
            picker.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
            picker.show();
        } else {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
            // date picker dialog
            DatePickerDialog picker = new DatePickerDialog(this,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            // Same midnight normalisation as the themed branch above.
                            myCalendar = Calendar.getInstance();
                            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            myCalendar.set(Calendar.MONTH, monthOfYear);
                            myCalendar.set(Calendar.YEAR, year);

                            myCalendar.set(Calendar.HOUR_OF_DAY, 0);
                            myCalendar.set(Calendar.MINUTE, 0);
                            myCalendar.set(Calendar.SECOND, 0);
                            myCalendar.set(Calendar.MILLISECOND, 0);

                            metDOB.setText(DateUtils.getDateFromMillis(myCalendar.getTimeInMillis(),
                                    "dd MMMM yyyy"));

                        }
                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

            // Future dates are blocked here too.
            picker.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
            picker.show();
        }
    }

    /**
     * Blank or all-space input is ignored; otherwise the input box is cleared and a deletable dark
     * grey tag is added.
     */
    private void addTag() {
        String tag = metTag.getText().toString().trim();
        if (tag.isEmpty()) {
            return;
        }
        metTag.setText("");
        Tag tg = new Tag(tag);
        tg.isDeletable = true;
        tg.layoutColor = ContextCompat.getColor(this, R.color.dark_grey);
        tagGroup.addTag(tg);
        // The delete listener is set again on every add, and it removes the tag at the position
        // the TagView reports.
        tagGroup.setOnTagDeleteListener((view, tag1, position) -> view.remove(position));
    }

    /**
     * Each tag becomes {"tag_name": text}; if an exception occurs part way, the tags gathered so
     * far are still returned.
     */
    private JSONArray getTags() {
        JSONArray tags = new JSONArray();
        try {
            for (Tag t : tagGroup.getTags()) {
                JSONObject object = new JSONObject();
                object.putOpt("tag_name", t.text);
                tags.put(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tags;
    }

    private void addNewEmail(String email) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The row is inflated without a parent and then appended to llEmail, where getNewEmails,
        // getEmails, getEmailList and validate find it again by the R.id.metEmail id.
        View view = inflater.inflate(R.layout.item_add_email, null);

        MaterialEditText materialEditText = view.findViewById(R.id.metEmail);
        materialEditText.setFloatingLabelText(CommonData.getModuleSettings().getContactEmail().getValue());
        materialEditText.setHint(CommonData.getModuleSettings().getContactEmail().getValue());

        if (!email.isEmpty()) {
            materialEditText.setText(email);
        }

        ImageView remove = view.findViewById(R.id.ivRemove);
        // The remove button takes out this exact row view, so its value drops out of every later
        // collection.
        remove.setOnClickListener(v -> llEmail.removeView(view));
        llEmail.addView(view);
    }

    private void addNewPhone(String countryCode, String phone) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.item_add_phone, null);

        MaterialEditText materialEditText = view.findViewById(R.id.metPhone);
        materialEditText.setFloatingLabelText(CommonData.getModuleSettings().getContactPhone().getValue());
        materialEditText.setHint(CommonData.getModuleSettings().getContactPhone().getValue());
        if (!phone.isEmpty()) {
            materialEditText.setText(phone);
        }

        // This local tvCountryCode hides the field of the same name, so the picker below changes
        // only this row's label.
        TextView tvCountryCode = view.findViewById(R.id.tvCountryCode);
        LinearLayout llCode = view.findViewById(R.id.llCode);
        // An empty code means a user-added row, which starts on the device's default country;
        // setData passes the stored code instead.
        if (countryCode.isEmpty()) {
            tvCountryCode.setText(Utils.getFlag(Utils.getDefaultCountryShortCode(this)) + " "
                    + Utils.getDefaultCountryCode(this));
        } else {
            tvCountryCode.setText(Utils.getFlag(Utils.getCountryShortCode(this, countryCode)) + " " + countryCode);
        }

        llCode.setOnClickListener(v -> {
            Utils.hideSoftKeyboard(this);
            CountrySelectionDailog.getInstance(this, new CountryPickerAdapter.OnCountrySelectedListener() {
                @Override
                public void onCountrySelected(Country country) {
                    tvCountryCode.setText(Utils.getFlag(country.getCountryShortCode()) + " "
                            + country.getCountryCode());
                    CountrySelectionDailog.dismissDialog();
                }
            }).show();
        });

        ImageView remove = view.findViewById(R.id.ivRemove);
        remove.setOnClickListener(v -> llPhone.removeView(view));
        llPhone.addView(view);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(data);
                // The place's name, not a full formatted address, is what goes into the address
                // field, and the coordinates replace latLng.
                String address = place.getName();
                metAddress.setText(address);
                latLng = place.getLatLng();
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Autocomplete.getStatusFromIntent(data);
            }
        }
    }

    /**
     * Sends the changes built by getHistory rather than the full contact, with the tags and
     * custom field values as save sends them. On success it returns a ContactModel rebuilt from
     * the form under "contact".
     */
    private void update() {
        UserData userData = CommonData.getUserData();
        CommonParams params = new CommonParams.Builder(this)
                .add("user_id", userData.getUserId())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("access_token", userData.getAccessToken())
                .add("role", userData.getRole())
                .add("contact_type", 1)
                .add("contact_id", data.getId())
                .add("data_to_update", getHistory())
                .add("tags", getTags())
                .add("field_arr", fetchCustomValues(llCustomFields, customFields))
                .build();
        RestClient.getApiInterface(this)
                .updateContact(params.getMap())
                .enqueue(new ResponseResolver<BaseModel>(this, true, true) {
                    @Override
                    public void success(BaseModel baseModel) {
                        // Here data still means the activity's ContactModel field, because the
                        // local Intent named data is only declared on the next line.
                        ContactModel contactModel = generateContactModel(data.getId());
                        // The intent that started the screen is sent back, so it still carries the
                        // original "contact_details" extra next to the new "contact".
                        Intent data = getIntent();
                        data.putExtra("contact", contactModel);
                        setResult(RESULT_OK, data);
                        finish();
                    }

                    @Override
                    public void failure(APIError error) {
                        tvSave.setEnabled(true);
                    }
                });
    }

    /**
     * Builds the edit diff: name, email and phone as old/new pairs, with address and birth date
     * added only when their fields are not blank.
     */
    private JSONObject getHistory() {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("name", getNameObject());
            params.putOpt("email", getEmailHistory());
            params.putOpt("phone", getPhoneHistory());

            if (!metAddress.getText().toString().trim().isEmpty()) {
                // Coordinates are sent with every non-blank address; this relies on latLng being
                // set, which setData ensures in edit mode.
                params.putOpt("update_address", 1);
                params.putOpt("contact_address", metAddress.getText().toString().trim());
                params.putOpt("customer_latitude", latLng.latitude);
                params.putOpt("customer_longitude", latLng.longitude);
            }

            if (!metDOB.getText().toString().trim().isEmpty()) {
                params.putOpt("date_of_birth", getDOB());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Blank field gives 0. A date picked in this session is converted to UTC millis, and without a
     * pick the stored value from data is returned unchanged.
     */
    private long getDOB() {
        if (!metDOB.getText().toString().trim().isEmpty()) {
            if (myCalendar == null) {
                return data.getDate_of_birth();
            } else {
                return DateUtils.getUTCMillisFromLocalMillis(myCalendar.getTimeInMillis());
            }
        } else {
            return 0L;
        }
    }

    private ArrayList<String> getOldEmails() {
        ArrayList<String> oldEmails = new ArrayList<>();
        try {
            String[] oldEmailList = data.getEmail().split(",");
            if (oldEmailList.length > 0) {
                for (int i = 0; i < oldEmailList.length; i++) {
                    oldEmails.add(oldEmailList[i].trim());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return oldEmails;
    }

    private ArrayList<String> getOldPhones() {
        ArrayList<String> oldPhones = new ArrayList<>();
        try {
            // Unlike emails these entries are not trimmed; they are only paired by index in
            // getPhoneHistory, never compared.
            String[] oldPhoneList = data.getPhone().split(",");
            if (oldPhoneList.length > 0) {
                for (int i = 0; i < oldPhoneList.length; i++) {
                    oldPhones.add(oldPhoneList[i]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return oldPhones;
    }

    /**
     * Reads the trimmed, non-blank value of each email row in display order.
     */
    private ArrayList<String> getNewEmails() {
        ArrayList<String> emails = new ArrayList<>();
        try {
            for (int i = 0; i < llEmail.getChildCount(); i++) {
                View view = llEmail.getChildAt(i);
                MaterialEditText email = view.findViewById(R.id.metEmail);

                if (!email.getText().toString().trim().isEmpty()) {
                    emails.add(email.getText().toString().trim());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return emails;
    }

    private ArrayList<String> getNewPhones() {
        ArrayList<String> phones = new ArrayList<>();
        try {
            for (int i = 0; i < llPhone.getChildCount(); i++) {
                View view = llPhone.getChildAt(i);
                MaterialEditText phone = view.findViewById(R.id.metPhone);
                TextView code = view.findViewById(R.id.tvCountryCode);

                if (!phone.getText().toString().trim().isEmpty()) {
                    // The code is the second token of the label "flag code"; if there is no space,
                    // the whole label is used. The label "F +44" with number "7700" gives
                    // "+447700".
                    String countryCode = code.getText().toString().split(" ").length > 1 ?
                            code.getText().toString().split(" ")[1] :
                            code.getText().toString().split(" ")[0];
                    phones.add(countryCode +
                            phone.getText().toString().trim());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return phones;
    }

    /**
     * Emits one {"old_email"} entry for each stored email no longer present and one {"new_email"}
     * entry for each new one, and leaves out emails found in both lists.
     */
    private JSONArray getEmailHistory() {
        JSONArray emails = new JSONArray();
        ArrayList<String> oldEmails = getOldEmails();
        ArrayList<String> newEmails = getNewEmails();
        for (int i = 0; i < oldEmails.size(); i++) {
            if (!listHasObject(newEmails, oldEmails.get(i).trim())) {
                emails.put(getEmailObject(oldEmails.get(i), null));
            }
        }

        for (int i = 0; i < newEmails.size(); i++) {
            if (!oldEmails.contains(newEmails.get(i).trim())) {
                emails.put(getEmailObject(null, newEmails.get(i)));
            }
        }
        return emails;
    }

    private boolean listHasObject(ArrayList<String> list, String object) {
        for (String s : list) {
            if (s.equalsIgnoreCase(object)) {
                return true;
            }
        }
        return false;
    }

    /**
     * JSONObject.putOpt skips null values, so a removal object holds only "old_email" and an
     * addition holds only "new_email".
     */
    private JSONObject getEmailObject(String oldEmail, String newEmail) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("old_email", oldEmail);
            jsonObject.putOpt("new_email", newEmail);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Phones are paired by position, not by value. Old [p1, p2] and new [p1] give {old p1, new p1}
     * and {old p2}, and every index is sent even when nothing changed.
     */
    private JSONArray getPhoneHistory() {
        JSONArray phones = new JSONArray();
        ArrayList<String> oldPhones = getOldPhones();
        ArrayList<String> newPhones = getNewPhones();
        int len = Math.max(oldPhones.size(), newPhones.size());
        for (int i = 0; i < len; i++) {
            String oldPhone = i < oldPhones.size() ? oldPhones.get(i) : null;
            String newPhone = i < newPhones.size() ? newPhones.get(i) : null;
            phones.put(getPhoneObject(oldPhone, newPhone));
        }
        return phones;
    }

    /**
     * As with emails, a null side is left out by putOpt, while phone_type 1 is always present.
     */
    private JSONObject getPhoneObject(String oldPhone, String newPhone) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("old_phone", oldPhone);
            jsonObject.putOpt("new_phone", newPhone);
            jsonObject.putOpt("phone_type", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private void save() {
        UserData userData = CommonData.getUserData();
        // Email and phone are sent as the text form of their JSON arrays, and the address is
        // always included, even when blank.
        CommonParams.Builder builder = new CommonParams.Builder(this)
                .add("user_id", userData.getUserId())
                .add("name", metContactName.getText().toString().trim())
                .add("email", getEmails().toString())
                .add("phone", getPhones().toString())
                .add("contact_type", 1)
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("contact_address", metAddress.getText().toString().trim())
                .add("access_token", userData.getAccessToken())
                .add("role", userData.getRole())
                .add("tags", getTags())
                .add("field_arr", fetchCustomValues(llCustomFields, customFields));

        if (!metAddress.getText().toString().trim().isEmpty()) {
            // Coordinates are added only when there is an address and a place was actually picked
            // in this session.
            if (latLng != null) {
                builder.add("customer_latitude", latLng.latitude);
                builder.add("customer_longitude", latLng.longitude);
            }
        }

        if(!metDOB.getText().toString().trim().isEmpty()){
            // In new mode the birth date field is filled only by the picker, so a non-blank field
            // means myCalendar has been set.
            builder.add("date_of_birth", DateUtils.getUTCMillisFromLocalMillis(myCalendar.getTimeInMillis()));
        }
        CommonParams params = builder.build();
        RestClient.getApiInterface(this)
                .addContact(params.getMap())
                .enqueue(new ResponseResolver<BaseModel>(this, true, true) {
                    @Override
                    public void success(BaseModel baseModel) {
                        try {
                            // The response is mapped onto ContactId to read the new id; if
                            // anything in this block throws, it is caught and the screen stays
                            // open.
                            ContactId contactId = baseModel.toResponseModel(ContactId.class);
                            SearchedContact searchedContact = new SearchedContact();
                            searchedContact.setContactId(contactId.getContactId());
                            searchedContact.setName(metContactName.getText().toString().trim());
                            searchedContact.setEmailList(getEmailList());
                            Intent data = getIntent();
                            data.putExtra("contact_details", searchedContact);
                            setResult(RESULT_OK, data);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failure(APIError error) {
                        tvSave.setEnabled(true);
                    }
                });

    }

    /**
     * Gson target for the add response: only its "contact_id" value is read.
     */
    private class ContactId implements Serializable {
        @Expose
        @SerializedName("contact_id")
        private String contactId;

        public String getContactId() {
            return contactId;
        }

        public void setContactId(String contactId) {
            this.contactId = contactId;
        }
    }

    /**
     * Rebuilds the contact from the form, not from the server reply, with the birth date stored as
     * the text of getDOB's millis.
     */
    private ContactModel generateContactModel(String contactId) {
        ContactModel contactModel = new ContactModel();
        contactModel.setId(contactId);
        contactModel.setName(metContactName.getText().toString().trim());
        contactModel.setEmails(getEmailList());
        contactModel.setPhones(getPhoneList());
        contactModel.setAddress(metAddress.getText().toString().trim());
        contactModel.setDate_of_birth(String.valueOf(getDOB()));
        return contactModel;
    }

    private JSONArray getEmails() {
        JSONArray emails = new JSONArray();
        try {
            for (int i = 0; i < llEmail.getChildCount(); i++) {
                View view = llEmail.getChildAt(i);
                MaterialEditText email = view.findViewById(R.id.metEmail);
                if (!email.getText().toString().trim().isEmpty()) {
                    // Only the row at index 0 is marked primary. If the first row is blank, no
                    // email is sent as primary.
                    emails.put(getEmailObject(email.getText().toString().trim(), i == 0));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return emails;
    }

    private ArrayList<Email> getEmailList() {
        ArrayList<Email> emails = new ArrayList<>();
        try {
            for (int i = 0; i < llEmail.getChildCount(); i++) {
                View view = llEmail.getChildAt(i);
                MaterialEditText email = view.findViewById(R.id.metEmail);
                if (!email.getText().toString().trim().isEmpty()) {
                    Email e = new Email();
                    e.setEmail(email.getText().toString().trim());
                    emails.add(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return emails;
    }

    /**
     * Same row walk as getPhones, but it builds Phone models; the code is token [1] of the label,
     * and a label with no space throws and returns the rows collected so far.
     */
    private ArrayList<Phone> getPhoneList() {
        ArrayList<Phone> emails = new ArrayList<>();
        try {
            for (int i = 0; i < llPhone.getChildCount(); i++) {
                View view = llPhone.getChildAt(i);
                MaterialEditText email = view.findViewById(R.id.metPhone);
                TextView cc = view.findViewById(R.id.tvCountryCode);
                String countryCode = cc.getText().toString();
                if (!email.getText().toString().trim().isEmpty()) {
                    Phone e = new Phone();
                    e.setPhone(countryCode.split(" ")[1] + email.getText().toString().trim());
                    emails.add(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return emails;
    }

    private JSONObject getEmailObject(String email, boolean isPrimary) {
        JSONObject object = new JSONObject();
        try {
            object.putOpt("email", email);
            object.putOpt("primary", isPrimary);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Each non-blank row gives code plus trimmed number, and only the row at index 0 is primary.
     */
    private JSONArray getPhones() {
        JSONArray phones = new JSONArray();
        try {
            for (int i = 0; i < llPhone.getChildCount(); i++) {
                View view = llPhone.getChildAt(i);
                MaterialEditText number = view.findViewById(R.id.metPhone);
                TextView cc = view.findViewById(R.id.tvCountryCode);
                String countryCode = cc.getText().toString();
                if (!number.getText().toString().trim().isEmpty()) {
                    phones.put(getPhoneObject(countryCode.split(" ")[1] +
                            number.getText().toString().trim(), i == 0));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return phones;
    }

    private JSONObject getPhoneObject(String phone, boolean isPrimary) {
        JSONObject object = new JSONObject();
        try {
            object.putOpt("phone", phone);
            // Phones send primary as 1 or 0, while getEmailObject sends a boolean.
            object.putOpt("primary", isPrimary ? 1 : 0);
            object.putOpt("phone_type", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Reads data, so it is only called from getHistory in edit mode.
     */
    private JSONObject getNameObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("old_name", data.getName());
            jsonObject.putOpt("new_name", metContactName.getText().toString().trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Checks fields in order and returns false at the first failure, after putting the message on
     * the failing field or row.
     */
    private boolean validate() {
        if (metContactName.getText().toString().trim().isEmpty()) {
            metContactName.setError(getStrings(R.string.error_required_field));
            return false;
        } else {
            // The "1$" placeholder in each message is replaced by the module's own label for the
            // field.
            final String err = getStrings(R.string.err_name_required)
                    .replace("1$", CommonData.getModuleSettings().getContactName().getValue());
            final String err2 = getStrings(R.string.err_name_validation)
                    .replace("1$", CommonData.getModuleSettings().getContactName().getValue());
            if (!validateClass.checkName(metContactName, err, err2)) {
                return false;
            }
        }

        ArrayList<String> phone = new ArrayList<>();
        for (int i = 0; i < llPhone.getChildCount(); i++) {
            View view = llPhone.getChildAt(i);
            TextView err = view.findViewById(R.id.tvErrorMsg);
            MaterialEditText metPhone = view.findViewById(R.id.metPhone);
            LinearLayout llCode = view.findViewById(R.id.llCode);
            TextView tvCountryCode = llCode.findViewById(R.id.tvCountryCode);
            // The duplicate key includes the full label, flag included, so the same number under
            // two different country codes counts as two numbers.
            String number = tvCountryCode.getText().toString() + metPhone.getText().toString().trim();
            if (metPhone.getText().toString().trim().isEmpty()) {
            } else {
                if (phone.contains(number)) {
                    // The duplicate message goes into the row's tvErrorMsg, not onto the edit text
                    // itself.
                    err.setText(getStrings(R.string.error_duplicate_contact_phone).replace("1$",
                            CommonData.getModuleSettings().getContactPhone().getValue()));
                    err.setVisibility(View.VISIBLE);
                    return false;
                } else {
                    String str = getStrings(R.string.error_enter_valid_contact_phone).replace("1$",
                            CommonData.getModuleSettings().getContactPhone().getValue());
                    if (!validateClass.checkPhoneNumber(metPhone, str)) {
                        return false;
                    }
                    phone.add(number);
                    // A valid number clears any error left on that row from an earlier Save
                    // attempt.
                    if (err != null) {
                        err.setText("");
                        err.setVisibility(View.GONE);
                    }
                }
            }
        }

        ArrayList<String> emails = new ArrayList<>();
        for (int i = 0; i < llEmail.getChildCount(); i++) {
            View view = llEmail.getChildAt(i);
            MaterialEditText metEmail = view.findViewById(R.id.metEmail);
            String number = metEmail.getText().toString().trim();
            if (number.isEmpty()) {
            } else {
                // Email duplicates are matched exactly, so the same address typed in a different
                // case passes this check.
                if (emails.contains(number)) {
                    metEmail.setError(getStrings(R.string.error_duplicate_contact_email)
                            .replace("1$",
                                    CommonData.getModuleSettings().getContactEmail().getValue()));
                    return false;
                } else {
                    String str = getStrings(R.string.error_enter_valid_contact_email).replace("1$",
                            CommonData.getModuleSettings().getContactEmail().getValue());
                    // An empty first message is passed, so only the invalid-format message, str,
                    // is ever shown here.
                    if (!validateClass.checkEmail(metEmail, "", str)) {
                        return false;
                    }
                    emails.add(number);
                }
            }
        }
        return true;
    }
}
