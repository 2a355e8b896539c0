/*
 * Edits an existing deal and sends the changed values to the server. onCreate reads the DealDetail
 * and optional stage reasons from the launching Intent, binds the views and fills them from the
 * deal, then routes every registered click through one onClick switch that opens pickers, popups
 * and dialogs. Those callbacks keep the user's choices in shared fields (selectedPipeline,
 * selectedStage, selectedCurrency, assignTo, myCalendar, newFollowers) and leave the DealData
 * untouched. Save first runs validate, then getUpdateHistory compares the screen with the original
 * DealData and sends a JSON array of typed old/new entries; a successful reply finishes the screen
 * with RESULT_OK.
 */
package com.ixdara.bulbul.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.adapter.ChooseFollowersAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.countryCodePicker.adapter.CountryPickerAdapter;
import com.ixdara.bulbul.countryCodePicker.dialog.CountrySelectionDailog;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.Country;
import com.ixdara.bulbul.models.DealData;
import com.ixdara.bulbul.models.DealDetail;
import com.ixdara.bulbul.models.Email;
import com.ixdara.bulbul.models.Follower;
import com.ixdara.bulbul.models.GetCountriesResponse;
import com.ixdara.bulbul.models.Phone;
import com.ixdara.bulbul.models.Reason;
import com.ixdara.bulbul.models.ReasonData;
import com.ixdara.bulbul.models.ReasonResponse;
import com.ixdara.bulbul.models.SearchedUser;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.boSettings.ModuleSettings;
import com.ixdara.bulbul.models.city.City;
import com.ixdara.bulbul.models.city.CityResponse;
import com.ixdara.bulbul.models.contacts.ContactModel;
import com.ixdara.bulbul.models.currency.Currency;
import com.ixdara.bulbul.models.deal.Organisation;
import com.ixdara.bulbul.models.deal.Pipeline;
import com.ixdara.bulbul.models.deal.PipelineResponse;
import com.ixdara.bulbul.models.deal.Stage;
import com.ixdara.bulbul.models.users.UserModel;
import com.ixdara.bulbul.models.users.UserResponse;
import com.ixdara.bulbul.plugin.MaterialEditText;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.ResponseResolverArray;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.DateUtils;
import com.ixdara.bulbul.utility.PhoneFunctions;
import com.ixdara.bulbul.utility.Utils;
import com.ixdara.bulbul.utility.ValidateClass;
import com.cunoraz.tagview.Tag;
import com.cunoraz.tagview.TagView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that a single onClick, switching on the view id, serves every
 * control passed to Utils.setOnClickListener in onCreate; a control whose id has no case there
 * does nothing.
 */
public class EditAboutDealActivity extends BaseActivity implements View.OnClickListener {

    private MaterialEditText metTitle, metClosureDate, metAssignTo, metPipeline, metSelectedStage, metEstimatedWorth, metCurrency, metCreatedAt;
    private MaterialEditText metContactName, metEmail, metPhone;
    private MaterialEditText metOrgName, metOrgAddress, metOrgCity, metOrgCountry, metOffset;
    private MaterialEditText metStageReason;
    private ImageView ivBack, ivFollowers;
    private TextView tvSave, tvFollowers;
    private TagView tagGroup;

    private LinearLayout llPhone, llEmail, llCode;
    private TextView addEmail, addPhone, tvCountryCode;

    /**
     * Stays null until viewPipelines gets a reply. After that, later pipeline clicks reuse the
     * cached list and go straight to showPipelinesPopup.
     */
    private ArrayList<Pipeline> pipelines;
    /**
     * Starts as the deal's own pipeline and is replaced by showPipelinesPopup. showStagesPopup
     * lists the stages of this pipeline, and save sends its id.
     */
    private Pipeline selectedPipeline;
    /**
     * Set in setData through getStage(true) when a stage of the deal's pipeline has the deal's
     * stage id, and replaced from showStagesPopup. It is compared with the deal's stage in
     * getUpdateHistory and used to filter reasons.
     */
    private Stage selectedStage;

    private Currency selectedCurrency;
    /**
     * Holds the result of checkSystemTheme. When it is 1, showCalendar and onDateSet build their
     * dialogs with the explicit styles; any other value uses the default constructors.
     */
    private int val;
    /**
     * Null until getSubUsers succeeds, so onChooseFollowers fetches on the first click and reuses
     * the list afterwards. Each UserModel carries the isSelected and isChoosen flags that
     * chooseFollowers works with.
     */
    private ArrayList<UserModel> users;

    private DealDetail dealDetail;
    /**
     * User id of the assignee. It starts as the deal's assignTo and is replaced by the
     * SearchUserActivity result or by showUsersPopup. getUpdateHistory compares it, ignoring case,
     * with the stored value.
     */
    private String assignTo;

    private ArrayList<UserModel> searchedUsers;
    private ChooseFollowersAdapter adapter;
    private MaterialEditText metTag;
    private TextView tvAddFollowers;

    /**
     * Reasons for every stage in one list. It comes from the "stage_reasons" extra or from
     * getPipelineStagesWithReasons after a pipeline change, and getStageReasons filters it by
     * stage id. It may stay null, and then every stage counts as having no reasons.
     */
    private ArrayList<Reason> reasons;
    /**
     * Set only when the user picks an entry in showReasons. A stored reason shown by setReason
     * leaves this null, so save then sends no reason id.
     */
    private Reason selectedReason;

    /**
     * Starts as copies of the deal's followers made in getFollowersStr, and is rebuilt from the
     * selected users when Select is pressed in chooseFollowers. oldFollowers keeps the original
     * followers, and the two are compared by id.
     */
    private ArrayList<UserModel> newFollowers = new ArrayList<>();
    private ArrayList<Follower> oldFollowers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_about_deal);
        // A missing or unreadable extra leaves reasons null. The exception is only printed, so the
        // screen still opens.
        if (getIntent().hasExtra("stage_reasons")) {
            try {
                reasons = ((ReasonData) getIntent().getSerializableExtra("stage_reasons")).getReasons();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Must run before everything below, because enableEditing, setData and updateUI all use
        // the view fields it assigns.
        initViews();
        // add system theme support
        val = checkSystemTheme();
        enableEditing();
        dealDetail = (DealDetail) getIntent().getSerializableExtra("deal_details");
        // setData needs dealDetail from the line above. It also needs ivFollowers and
        // tvAddFollowers, because the followers text goes through getFormattedString with the
        // followers flag set.
        setData();
        updateUI();
        setTextAsPerBoSettings();
        // Each listed view is passed with this activity to Utils.setOnClickListener. A view reacts
        // only if onClick has a case for its id.
        Utils.setOnClickListener(this, ivBack, tvSave, metPipeline, metSelectedStage, metOrgCountry, metOrgCity, metAssignTo,
                metClosureDate, metCurrency, findViewById(R.id.rlFollowers), llCode,
                addEmail, addPhone, findViewById(R.id.tvAddTag), metStageReason);
    }

    /**
     * Copies the deal into the form and sets the starting selections (selectedStage,
     * selectedCurrency, selectedPipeline, assignTo). It also seeds the follower lists as a side
     * effect of getFollowersStr.
     */
    private void setData() {
        DealData data = dealDetail.getDealData();
        metTitle.setText(dealDetail.getDealData().getName());
        metPipeline.setText(dealDetail.getPipeline().getTitle());
        // getStage(true) also sets selectedStage, so later reason lookups and the stage comparison
        // in save start from the deal's current stage.
        metSelectedStage.setText(getStage(true));
        metEstimatedWorth.setText(String.valueOf(dealDetail.getDealData().getEstimatedWorth()));
        // The currency is looked up by the stored id, and only its symbol is shown.
        // showCurrencyMenu later replaces selectedCurrency.
        selectedCurrency = Utils.getCurrencyModel(data.getCurrencyId());
        metCurrency.setText(selectedCurrency.getSymbol());
        // A closure timestamp of 0 means no date is set, so the field stays empty.
        // getUpdateHistory applies the same rule before comparing.
        if (data.getEstimatedDateOfClosure() == 0) {
            metClosureDate.setText("");
        } else {
            metClosureDate.setText(getFormattedDate(data.getEstimatedDateOfClosure(), "MM/dd/yyyy hh:mm a"));
        }
        metCreatedAt.setText(getFormattedDate(data.getCreatedAt(), "MM/dd/yyyy hh:mm a"));
        TextView tvFollowers = findViewById(R.id.tvFollowers);
        // getFollowersStr appends to oldFollowers and newFollowers on every call, so calling it a
        // second time would list each follower twice. An empty result becomes the "none following"
        // placeholder and shows tvAddFollowers.
        tvFollowers.setText(getFormattedString(getFollowersStr(),true));
        setTags();
        selectedPipeline = dealDetail.getPipeline();
        metAssignTo.setText(dealDetail.getDealData().getAssignToName());
        assignTo = data.getAssignTo();
        setContactInfo();
        setOrganizationInfo();
        selectedPipeline = dealDetail.getPipeline();
        // The description is shown in metReason only for lost deals; for any other status the view
        // is hidden.
        if (dealDetail.getDealData().getDealStatus() == Constants.DealStatus.DEAL_LOST) {
            findViewById(R.id.metReason).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.metReason)).setText(dealDetail.getDealData().getDescription());
        } else {
            findViewById(R.id.metReason).setVisibility(View.GONE);
        }
        setReason();
    }

    /**
     * Shows the stored stage reason as plain text, or hides and clears the field when the reason
     * is null or empty. It does not set selectedReason.
     */
    private void setReason() {
        String reason = dealDetail.getDealData().getDealStageReason();
        if (reason == null) {
            resetStageReason(false);
        } else {
            if (reason.isEmpty()) {
                resetStageReason(false);
            } else {
                metStageReason.setVisibility(View.VISIBLE);
                metStageReason.setText(reason);
            }
        }
    }

    /**
     * Searches the deal's original pipeline, not selectedPipeline, for the stage whose id equals
     * the deal's stage. It returns that stage's title, or "" when none matches. With true it also
     * stores the match in selectedStage; getUpdateHistory passes false to read the old title
     * without changing the selection.
     */
    private String getStage(boolean isToUpdateReference) {
        int stage = dealDetail.getDealData().getDealStage();
        String stageTitle = "";
        for (Stage stage1 : dealDetail.getPipeline().getStages()) {
            if (stage1.getStageId() == stage) {
                if (isToUpdateReference) {
                    selectedStage = stage1;
                }
                stageTitle = stage1.getTitle();
                break;
            }
        }
        return stageTitle;
    }

    /**
     * Returns the contact's email list as the getter returns it, or a new empty list when the deal
     * has no contact.
     */
    private ArrayList<Email> getOldEmails() {
        ArrayList<Email> oldEmails = new ArrayList<>();
        if (dealDetail.getDealData().getContactDetails() != null) {
            oldEmails = dealDetail.getDealData().getContactDetails().getEmails();
        }
        return oldEmails;
    }

    /**
     * Gives the plain address strings of the stored contact, which getEmailHistory compares with
     * the current rows. It is empty when there is no contact.
     */
    private ArrayList<String> getOldEmailsList() {
        ArrayList<String> oldEmails = new ArrayList<>();
        if (dealDetail.getDealData().getContactDetails() != null) {
            ArrayList<Email> emails = dealDetail.getDealData().getContactDetails().getEmails();
            for (Email email : emails) {
                oldEmails.add(email.getEmail());
            }
        }
        return oldEmails;
    }

    private ArrayList<Phone> getOldPhones() {
        if (dealDetail.getDealData().getContactDetails() != null) {
            return dealDetail.getDealData().getContactDetails().getPhones();
        }
        return new ArrayList<>();
    }

    /**
     * Gives the stored full phone strings, with their country code prefix, for getPhoneHistory to
     * compare with getNewPhones.
     */
    private ArrayList<String> getOldPhonesList() {
        ArrayList<String> oldPhones = new ArrayList<>();
        if (dealDetail.getDealData().getContactDetails() != null) {
            for (Phone phone : dealDetail.getDealData().getContactDetails().getPhones()) {
                oldPhones.add(phone.getPhone());
            }
        }
        return oldPhones;
    }

    /**
     * Fills the contact section. It first puts the name and the first email and phone in the main
     * fields, then fills the email rows and splits each stored phone into a country code and a
     * local part.
     */
    private void setContactInfo() {
        ContactModel contactModel = dealDetail.getDealData().getContactDetails();
        if (contactModel != null) {
            ((MaterialEditText) findViewById(R.id.metContactName)).setText(contactModel.getName());
            ((MaterialEditText) findViewById(R.id.metEmail)).setText(getFormattedString(getContactEmail()));
            ((MaterialEditText) findViewById(R.id.metPhone)).setText(getFormattedString(getContactPhone()));
        }
        // The first stored email goes into the main field, and every further email gets its own
        // row from addNewEmail. For three emails, two extra rows are added.
        try {
            ArrayList<Email> emails = getOldEmails();
            if (emails.size() > 0) {
                metEmail.setText(emails.get(0).getEmail());
                if (emails.size() > 1) {
                    for (int i = 1; i < emails.size(); i++) {
                        addNewEmail(emails.get(i).getEmail());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The default country code is shown first and stays only when the contact has no phone.
        tvCountryCode.setText(Utils.getFlag(Utils.getDefaultCountryShortCode(this)) + " " + Utils.getDefaultCountryCode(this));
        try {
            ArrayList<Phone> phones = getOldPhones();
            if (phones.size() > 0) {
                // getCountryCode matches a prefix from the CountryCodes array against the stored
                // number. The local part is what follows that prefix: if the code found is 3
                // characters long, the first 3 characters are dropped.
                String countryCode = PhoneFunctions.getInstance().getCountryCode(getResources().getStringArray(R.array.CountryCodes),
                        phones.get(0).getPhone());
                String phone = phones.get(0).getPhone().substring(countryCode.length());
                tvCountryCode.setText(Utils.getFlagFromCountryCode(this, countryCode) + " " + countryCode);
                metPhone.setText(phone);
                // Each extra phone is split the same way and gets its own row, with its own code,
                // from addNewPhone. If any step throws, the phones already placed stay and the
                // remaining ones are skipped.
                if (phones.size() > 1) {
                    for (int i = 1; i < phones.size(); i++) {
                        countryCode = PhoneFunctions.getInstance().getCountryCode(getResources().getStringArray(R.array.CountryCodes),
                                phones.get(i).getPhone());
                        phone = phones.get(i).getPhone().substring(countryCode.length());
                        addNewPhone(countryCode, phone);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no organisation the method returns at once, so the organisation fields keep whatever
     * the layout holds. The offset is shown through DateUtils.getTimeFromOffset.
     */
    private void setOrganizationInfo() {
        Organisation organisation = dealDetail.getDealData().getOrganisation();
        if (organisation == null) {
            return;
        }
        ((MaterialEditText) findViewById(R.id.metOrgName)).setText(getFormattedString(organisation.getName()));
        ((MaterialEditText) findViewById(R.id.metOrgAddress)).setText(getFormattedString(organisation.getAddress()));
        ((MaterialEditText) findViewById(R.id.metOrgCity)).setText(getFormattedString(organisation.getCity()));
        ((MaterialEditText) findViewById(R.id.metOrgCountry)).setText(getFormattedString(organisation.getCountry()));
        ((MaterialEditText) findViewById(R.id.metOffset)).setText(DateUtils.getInstance().getTimeFromOffset(organisation.getOffset()));
    }

    /**
     * Passes false so that contact and organisation values never change the follower views; null
     * or blank input becomes "".
     */
    private String getFormattedString(String text) {
        return getFormattedString(text, false);
    }

    /**
     * Only the followers call (isToShowFollowersText true) resets ivFollowers and
     * tvAddFollowers. The icon is shown only when text is non-blank. The followers placeholder is
     * returned only when isToShowFollowersText is true; otherwise blank or null input becomes "".
     */
    private String getFormattedString(String text, boolean isToShowFollowersText) {
        String textToSend = "";
        if (isToShowFollowersText) {
            ivFollowers.setVisibility(View.GONE);
            tvAddFollowers.setVisibility(View.VISIBLE);
            textToSend = getStrings(R.string.none_following_deal) + " " + CommonData.getModuleSettings().getDeal().getValue();
        }
        if (text == null) {
            return textToSend;
        }
        if (text.trim().isEmpty()) {
            return textToSend;
        }
        if (isToShowFollowersText) {
            ivFollowers.setVisibility(View.VISIBLE);
            tvAddFollowers.setVisibility(View.GONE);
        }
        return text;
    }

    /**
     * Called only after setContactInfo has checked that the contact exists. It returns the first
     * phone in full, or "" when the list is empty.
     */
    private String getContactPhone() {
        ArrayList<Phone> phones = dealDetail.getDealData().getContactDetails().getPhones();
        if (phones.size() == 0) {
            return "";
        } else {
            return phones.get(0).getPhone();
        }
    }

    /**
     * Like getContactPhone: it returns the first email or "", and relies on the caller's null
     * check on the contact.
     */
    private String getContactEmail() {
        ArrayList<Email> emails = dealDetail.getDealData().getContactDetails().getEmails();
        if (emails.size() == 0) {
            return "";
        } else {
            return emails.get(0).getEmail();
        }
    }

    /**
     * Makes these seven text fields focusable in touch mode so the user can type in them. Fields
     * such as pipeline, stage, currency and closure date are handled by onClick instead.
     */
    private void enableEditing() {
        metTitle.setFocusableInTouchMode(true);
        metEstimatedWorth.setFocusableInTouchMode(true);
        metContactName.setFocusableInTouchMode(true);
        metEmail.setFocusableInTouchMode(true);
        metPhone.setFocusableInTouchMode(true);
        metOrgName.setFocusableInTouchMode(true);
        metOrgAddress.setFocusableInTouchMode(true);
    }

    /**
     * Looks up every view the class keeps in a field. The second part shows the controls that only
     * make sense while editing.
     */
    private void initViews() {
        metTitle = findViewById(R.id.metTitle);
        metClosureDate = findViewById(R.id.metClosureDate);
        metAssignTo = findViewById(R.id.metAssignTo);
        metPipeline = findViewById(R.id.metPipeline);
        metSelectedStage = findViewById(R.id.metSelectedStage);
        metEstimatedWorth = findViewById(R.id.metEstimatedWorth);
        metCurrency = findViewById(R.id.metCurrency);
        metCreatedAt = findViewById(R.id.metCreatedAt);
        metContactName = findViewById(R.id.metContactName);
        metEmail = findViewById(R.id.metEmail);
        metPhone = findViewById(R.id.metPhone);
        metOrgName = findViewById(R.id.metOrgName);
        metOrgAddress = findViewById(R.id.metOrgAddress);
        metOrgCity = findViewById(R.id.metOrgCity);
        metOrgCountry = findViewById(R.id.metOrgCountry);
        ivBack = findViewById(R.id.ivBack);
        tvSave = findViewById(R.id.tvSave);
        tvFollowers = findViewById(R.id.tvFollowers);
        ivFollowers = findViewById(R.id.ivFollowers);
        metPhone = findViewById(R.id.metPhone);
        llCode = findViewById(R.id.llCode);
        metEmail = findViewById(R.id.metEmail);
        llEmail = findViewById(R.id.llEmail);
        addEmail = findViewById(R.id.addEmail);
        llPhone = findViewById(R.id.llPhone);
        addPhone = findViewById(R.id.addPhone);
        tvCountryCode = findViewById(R.id.tvCountryCode);
        metTag = findViewById(R.id.metTag);
        tagGroup = findViewById(R.id.tag_view);
        metStageReason = findViewById(R.id.metStageReason);
        metOffset = findViewById(R.id.metOffset);
        tvAddFollowers = findViewById(R.id.tvAddFollowers);

        metCurrency.setVisibility(View.VISIBLE);
        ivFollowers.setVisibility(View.VISIBLE);
        tvSave.setVisibility(View.VISIBLE);
        llEmail.setVisibility(View.VISIBLE);
        llPhone.setVisibility(View.VISIBLE);
        addEmail.setVisibility(View.VISIBLE);
        addPhone.setVisibility(View.VISIBLE);
        findViewById(R.id.llTags).setVisibility(View.VISIBLE);
    }

    /**
     * Builds a comma-separated list of follower names and, in the same loop, records each follower
     * in oldFollowers and a matching UserModel in newFollowers. For followers named A and B it
     * returns "A, B"; with no followers it returns "".
     */
    private String getFollowersStr() {
        String str = "";
        ArrayList<Follower> followers = dealDetail.getFollowers();
        for (Follower follower : followers) {
            oldFollowers.add(follower);
            newFollowers.add(generateFollower(follower.getId(), follower.getName()));
            if (str.isEmpty()) {
                str = follower.getName();
            } else {
                str = str + ", " + follower.getName();
            }
        }
        return str;
    }

    /**
     * Makes a UserModel with only the id and name set, so newFollowers holds the same type that
     * chooseFollowers puts in it later.
     */
    private UserModel generateFollower(String id, String name) {
        UserModel model = new UserModel();
        model.setUserId(id);
        model.setName(name);
        return model;
    }

    /**
     * The stored tags are a JSON array of objects with "tag_name" and "tag_id". Each becomes a Tag
     * that keeps its id, so getTags can send the id back. If parsing fails partway, the tags added
     * before the failing element stay.
     */
    private void setTags() {
        String tagStr = dealDetail.getDealData().getTags();
        if (tagStr == null) {
            tagStr = "";
        }
        if (!tagStr.isEmpty()) {
            try {
                JSONArray array = new JSONArray(tagStr);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    Tag tag = new Tag(object.getString("tag_name"));
                    tag.id = object.getInt("tag_id");
                    addTag(tag);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Formats with the device's default time zone and locale. After the user picks a date,
     * updateClosureDate writes the field in a different pattern, so the field text no longer
     * equals this format and getUpdateHistory adds a closure-date entry.
     */
    private String getFormattedDate(long timestamp, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return sdf.format(calendar.getTime());
    }

    /**
     * Dispatches on the id of the clicked view. Pickers that need server data fetch it on first
     * use and reuse it afterwards.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlFollowers:
                onChooseFollowers();
                break;

            // Hides the keyboard, then opens the country picker for the main phone row. The chosen
            // "flag code" text is split again in getNewPhones.
            case R.id.llCode:
                Utils.hideSoftKeyboard(this);
                CountrySelectionDailog.getInstance(this, new CountryPickerAdapter.OnCountrySelectedListener() {
                    @Override
                    public void onCountrySelected(com.ixdara.bulbul.countryCodePicker.model.Country country) {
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
            // Opens SearchUserActivity for a result; onActivityResult applies the chosen user to
            // assignTo.
            case R.id.metAssignTo:
                Intent intent = new Intent(this, SearchUserActivity.class);
                startActivityForResult(intent, Constants.RequestCodes.REQUEST_ASSIGNEE);
                break;
            case R.id.ivBack:
                onBackPressed();
                break;
            case R.id.metClosureDate:
                showCalendar();
                break;
            case R.id.metStageReason:
                showReasons();
                break;
            case R.id.metCurrency:
                showCurrencyMenu();
                break;
            // Countries are fetched once; after that the cached list is shown without a request.
            case R.id.metOrgCountry:
                if (countries == null) {
                    getCountries();
                } else {
                    showCountriesPopup();
                }
                break;
            // Cities are requested only when a country name is present, and they are fetched again
            // on every click because they depend on the country text.
            case R.id.metOrgCity:
                if (!metOrgCountry.getText().toString().isEmpty()) {
                    getCities();
                }
                break;
            case R.id.metPipeline:
                if (pipelines == null) {
                    viewPipelines();
                } else {
                    showPipelinesPopup();
                }
                break;
            case R.id.metSelectedStage:
                showStagesPopup();
                break;
            // save runs only when validate returns true. validate stops at the first invalid field
            // and puts an error on it.
            case R.id.tvSave:
                if (validate()) {
                    save();
                }
                break;
            case R.id.tvAddTag:
                addTag(null);
                break;
            default:
                break;
        }
    }

    /**
     * The first click loads the users with afterwardsShowManagePeople true, so the dialog opens
     * when the reply arrives; later clicks open it at once.
     */
    private void onChooseFollowers() {
        if (users == null) {
            getSubUsers(true);
        } else {
            chooseFollowers();
        }
    }

    /**
     * Builds the menu from the reasons of selectedStage. Item id 0 is the "select reason" entry
     * and clears the field; item id i + 1 maps to index i of the local list. For example, the
     * third item (id 2) selects reasons.get(1).
     */
    private void showReasons() {
        ArrayList<Reason> reasons = getStageReasons(selectedStage.getStageId());
        PopupMenu popupMenu = new PopupMenu(this, metStageReason);
        popupMenu.getMenu().add(0, 0, 0, getStrings(R.string.select_reason));
        for (int i = 0; i < reasons.size(); i++) {
            Reason reason = reasons.get(i);
            popupMenu.getMenu().add(0, i + 1, i + 1, reason.getReason());
        }
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getItemId() == 0) {
                // Clearing the text does not reset selectedReason, but save sends a reason only
                // when the field's text is not blank.
                metStageReason.setText("");
                metStageReason.setHint(getStrings(R.string.select_reason));
                return true;
            }
            selectedReason = reasons.get(menuItem.getItemId() - 1);
            metStageReason.setText(menuItem.getTitle());
            return true;
        });
        popupMenu.show();
    }

    /**
     * With null the tag is read from metTag: blank text is ignored, and otherwise the input is
     * cleared and a new Tag made. Tags passed in from setTags keep their id. Every tag is
     * deletable, and the delete listener is set again on each call.
     */
    private void addTag(Tag tag) {
        if (tag == null) {
            String text = metTag.getText().toString().trim();
            if (text.isEmpty()) {
                return;
            }
            metTag.setText("");
            tag = new Tag(text);
        }
        tag.isDeletable = true;
        tag.layoutColor = ContextCompat.getColor(EditAboutDealActivity.this, R.color.dark_grey);
        tagGroup.addTag(tag);
        tagGroup.setOnTagDeleteListener((view1, tag1, position) -> view1.remove(position));
    }

    /**
     * Inflates one extra email row labelled from module settings. Its remove button takes out only
     * that row, so getNewEmails and validate see exactly the rows that remain.
     */
    private void addNewEmail(String email) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.item_add_email, null);
        MaterialEditText metEmail1 = v.findViewById(R.id.metEmail);
        metEmail1.setFloatingLabelText(CommonData.getModuleSettings().getContactEmail().getValue());
        metEmail1.setHint(CommonData.getModuleSettings().getContactEmail().getValue());
        if (!email.isEmpty()) {
            metEmail1.setText(email);
        }
        ImageView ivRemove = v.findViewById(R.id.ivRemove);
        ivRemove.setOnClickListener(v1 -> {
            llEmail.removeView(v);
        });
        llEmail.addView(v);
    }

    /**
     * Inflates one extra phone row. Its own country picker writes to the row's local
     * tvCountryCode, which hides the field of the same name, so picking a code here leaves the
     * main row unchanged. An empty code shows the device default.
     */
    private void addNewPhone(String code, String phone) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.item_add_phone, null);
        MaterialEditText metPhone1 = v.findViewById(R.id.metPhone);
        metPhone1.setFloatingLabelText(CommonData.getModuleSettings().getContactPhone().getValue());
        metPhone1.setHint(CommonData.getModuleSettings().getContactPhone().getValue());
        if (!phone.isEmpty()) {
            metPhone1.setText(phone);
        }
        TextView tvCountryCode = v.findViewById(R.id.tvCountryCode);
        if (code.isEmpty()) {
            tvCountryCode.setText(Utils.getFlag(Utils.getDefaultCountryShortCode(this)) + " " + Utils.getDefaultCountryCode(this));
        } else {
            tvCountryCode.setText(Utils.getFlag(Utils.getCountryShortCode(this, code)) + " " + code);
        }
        LinearLayout llCode = v.findViewById(R.id.llCode);
        llCode.setOnClickListener(v2 -> {
            Utils.hideSoftKeyboard(this);
            CountrySelectionDailog.getInstance(this, new CountryPickerAdapter.OnCountrySelectedListener() {
                @Override
                public void onCountrySelected(com.ixdara.bulbul.countryCodePicker.model.Country country) {
                    tvCountryCode.setText(Utils.getFlag(country.getCountryShortCode()) + " " + country.getCountryCode());
                    CountrySelectionDailog.dismissDialog();
                }
            }).show();
        });
        ImageView ivRemove = v.findViewById(R.id.ivRemove);
        ivRemove.setOnClickListener(v1 -> {
            llPhone.removeView(v);
        });
        llPhone.addView(v);
    }

    /**
     * Menu item ids equal the indexes in the currency list, so the chosen id indexes it directly.
     * Only selectedCurrency and the shown symbol change.
     */
    private void showCurrencyMenu() {
        final ArrayList<Currency> currencies = CommonData.getCurrencyData().getCurrencies();
        PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.metCurrency));
        for (int i = 0; i < currencies.size(); i++) {
            popupMenu.getMenu().add(0, i, i, "" + currencies.get(i).getName() + "(" + currencies.get(i).getSymbol() + ")");
        }
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            selectedCurrency = currencies.get(menuItem.getItemId());
            metCurrency.setText(selectedCurrency.getSymbol());
            return true;
        });
    }

    /**
     * Sends the user's credentials, the deal, the selected pipeline, stage and assignee, and the
     * change history built by getUpdateHistory in one update request.
     */
    private void save() {
        UserData userData = CommonData.getUserData();
        DealData dealData = dealDetail.getDealData();
        CommonParams.Builder param = new CommonParams.Builder(this)
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("access_token", userData.getAccessToken())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("deal_id", dealDetail.getDealData().getDealId())
                .add("email", userData.getUserDetails().getEmail())
                .add("pipeline_id", selectedPipeline.getPipelineId())
                .add("stage_id", selectedStage.getStageId())
                .add("assign_to", assignTo)
                .add("data_to_update", getUpdateHistory(dealData))
                .add("device_type", "1");

        // A reason is sent only when the reason field is visible, its text is not blank and the
        // user picked a reason in this session.
        if (metStageReason.getVisibility() == View.VISIBLE && !metStageReason.getText().toString().trim().isEmpty()) {
            if (selectedReason != null) {
                param.add("stage_reason_id", selectedReason.getId());
                param.add("stage_reason", selectedReason.getReason());
            }
        }

        // The contact and organisation ids are added only when the deal already has them.
        ContactModel contactModel = dealDetail.getDealData().getContactDetails();
        if (contactModel != null) {
            param.add("contact_id", contactModel.getId());
        }
        Organisation organisation = dealDetail.getDealData().getOrganisation();
        if (organisation != null) {
            param.add("organisation_id", organisation.getOrganizationId());
        }
        // On success the launching Intent is returned with RESULT_OK and the screen closes. The
        // failure handler is empty, so the screen stays open with its edits.
        RestClient.getApiInterface(this).updateDeal(param.build().getMap())
                .enqueue(new ResponseResolver<BaseModel>(this, true, true) {
                    @Override
                    public void success(BaseModel baseModel) {
                        setResult(RESULT_OK, getIntent());
                        finish();
                    }

                    @Override
                    public void failure(APIError error) {

                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a REQUEST_ASSIGNEE result with RESULT_OK is handled. It reads the "user" extra as a
        // SearchedUser and replaces assignTo and the shown name.
        if (requestCode == Constants.RequestCodes.REQUEST_ASSIGNEE) {
            if (resultCode == RESULT_OK) {
                SearchedUser model = (SearchedUser) data.getExtras().getSerializable("user");
                assignTo = model.getUserId();
                metAssignTo.setText(model.getName());
            }
        }
    }

    /**
     * Builds the "data_to_update" array. Each entry has a numeric type and either old/new values
     * or a list of changes. Text fields are compared ignoring case, so changing only case is not
     * recorded: "abc" to "ABC" adds no entry. An exception in an unguarded step ends the build,
     * but the entries added before it are kept.
     */
    private JSONArray getUpdateHistory(DealData dealData) {
        JSONArray allHistory = new JSONArray();
        try {
            ContactModel contactModel = dealData.getContactDetails();
            // An empty placeholder contact lets the comparisons below run when the deal has no
            // contact.
            if (contactModel == null) {
                contactModel = new ContactModel();
                contactModel.setName("");
                contactModel.setEmails(new ArrayList<Email>());
                contactModel.setPhones(new ArrayList<Phone>());
            }
            // The email (type 1) and phone (type 2) entries are always added, even when their
            // change arrays are empty.
            try {
                allHistory.put(getEmailUpdateObject());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                allHistory.put(getPhoneUpdateObject());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (!metContactName.getText().toString().equalsIgnoreCase(dealData.getContactDetails().getName())) {
                    allHistory.put(getLatestObject(3, metContactName.getText().toString(), contactModel.getName()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A placeholder organisation with empty name, city and country means that filling
            // these fields on a deal without an organisation is recorded as a change from "".
            Organisation organisation = dealDetail.getDealData().getOrganisation();
            if (organisation == null) {
                organisation = new Organisation();
                organisation.setName("");
                organisation.setCity("");
                organisation.setCountry("");
            }
            try {
                if (!metOrgName.getText().toString().equalsIgnoreCase(organisation.getName())) {
                    allHistory.put(getLatestObject(4, metOrgName.getText().toString(), organisation.getName()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!metOrgCountry.getText().toString().equalsIgnoreCase(organisation.getCountry())) {
                allHistory.put(getLatestObject(5, metOrgCountry.getText().toString(), organisation.getCountry()));
            }
            if (!metOrgCity.getText().toString().equalsIgnoreCase(organisation.getCity())) {
                allHistory.put(getLatestObject(6, metOrgCity.getText().toString(), organisation.getCity()));
            }

            if (!metTitle.getText().toString().equalsIgnoreCase(dealDetail.getDealData().getName())) {
                allHistory.put(getLatestObject(8, metTitle.getText().toString(), dealData.getName()));
            }
            // Both sides are parsed as floats, so "100" and "100.0" count as equal. Text that does
            // not parse is caught here, and the entries after it are still built.
            try {
                if (Float.parseFloat(metEstimatedWorth.getText().toString()) != Float.parseFloat(dealData.getEstimatedWorth())) {
                    allHistory.put(getLatestObject(9, metEstimatedWorth.getText().toString(), String.valueOf(dealData.getEstimatedWorth())));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Currency is compared by id, so choosing the same currency again adds nothing.
            if (selectedCurrency.getCurrencyId() != dealDetail.getDealData().getCurrencyId()) {
                allHistory.put(getLatestObject(10, "" + selectedCurrency.getId(), "" + dealData.getCurrencyId()));
            }
            // The assignee is compared by user id, but the entry carries the shown names.
            if (!assignTo.equalsIgnoreCase(dealData.getAssignTo())) {
                allHistory.put(getLatestObject(11, metAssignTo.getText().toString(), dealData.getAssignToName()));
            }
            if (!selectedPipeline.getPipelineId().equalsIgnoreCase(dealData.getWorkflowId())) {
                allHistory.put(getLatestObject(12, selectedPipeline.getTitle(), dealDetail.getPipeline().getTitle()));
            }

            // an unset closure date is shown as an empty field
            String dateOfClosure = dealDetail.getDealData().getEstimatedDateOfClosure() == 0
                    ? "" : getFormattedDate(dealDetail.getDealData().getEstimatedDateOfClosure(), "MM/dd/yyyy hh:mm a");
            // When the field text differs from the stored date in its original format, the entry
            // sends myCalendar's millis as the new value and the stored millis as the old one.
            if (!metClosureDate.getText().toString().equalsIgnoreCase(dateOfClosure)) {
                allHistory.put(getLatestObject(13, "" + myCalendar.getTimeInMillis(), "" + dealDetail.getDealData().getEstimatedDateOfClosure()));
            }

            // The old title comes from getStage(false) so that selectedStage is not overwritten.
            // With a stage titled Won and the reason Price, the new value is Won(Reason:"Price").
            if (selectedStage.getStageId() != dealDetail.getDealData().getDealStage()) {
                String stageName = selectedStage.getTitle();
                if (metStageReason.getVisibility() == View.VISIBLE && !metStageReason.getText().toString().trim().isEmpty()) {
                    stageName += "(Reason:\"" + metStageReason.getText().toString() + "\")";
                }
                allHistory.put(getLatestObject(15, stageName, getStage(false)));
            }
            // Follower entries are added only when the sets of ids differ.
            if (followersUpdated()) {
                for (JSONObject object : getAllOldNewFollowers()) {
                    allHistory.put(object);
                }
            }

            // Every tag currently shown is sent as a type 17 entry, whether or not it changed.
            for (JSONObject object : getTags()) {
                allHistory.put(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allHistory;
    }

    /**
     * Each tag becomes {"type":17,"data":{"tag_name":...}}, and "tag_id" is added only when the id
     * is not 0. If an exception occurs, the tags already converted are still returned.
     */
    private ArrayList<JSONObject> getTags() {
        ArrayList<JSONObject> objects = new ArrayList<>();
        try {
            for (Tag tag : tagGroup.getTags()) {
                JSONObject object = new JSONObject();
                JSONObject data = new JSONObject();
                data.putOpt("tag_name", tag.text);
                if (tag.id != 0) {
                    data.putOpt("tag_id", tag.id);
                }
                object.putOpt("type", 17);
                object.putOpt("data", data);
                objects.add(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objects;
    }

    /**
     * Compares the old and new follower ids as sets, so order and repeats are ignored. Old [a,b]
     * with new [b,a] gives false; old [a,b] with new [a] gives true.
     */
    private boolean followersUpdated() {
        ArrayList<String> oldFollowersToSend = new ArrayList<>();
        ArrayList<String> newFollowersToSend = new ArrayList<>();
        for (int i = 0; i < oldFollowers.size(); i++) {
            oldFollowersToSend.add(oldFollowers.get(i).getId());
        }
        for (int i = 0; i < newFollowers.size(); i++) {
            newFollowersToSend.add(newFollowers.get(i).getUserId());
        }
        return !(oldFollowersToSend.containsAll(newFollowersToSend) && newFollowersToSend.containsAll(oldFollowersToSend));
    }

    /**
     * Computes the ids in exactly one of the old and new follower lists: the union with duplicates
     * removed, minus the ids in both. With old [a,b] and new [b,c], the union is [a,b,c], the
     * common part is [b], and the result [a,c] produces a removal for a (is_added 0) and an
     * addition for c (is_added 1).
     */
    private ArrayList<JSONObject> getAllOldNewFollowers() {
        ArrayList<JSONObject> allUpdatedHistory = new ArrayList<>();
        ArrayList<String> oldFollowersToSend = new ArrayList<>();
        ArrayList<String> newFollowersToSend = new ArrayList<>();
        ArrayList<String> oldNewFollowersChanged = new ArrayList<>();
        ArrayList<String> finalToAddRemove = new ArrayList<>();
        try {
            for (int i = 0; i < oldFollowers.size(); i++) {
                oldFollowersToSend.add(oldFollowers.get(i).getId());
                oldNewFollowersChanged.add(oldFollowers.get(i).getId());
            }
            for (int i = 0; i < newFollowers.size(); i++) {
                newFollowersToSend.add(newFollowers.get(i).getUserId());
            }
            for (String userId : oldFollowersToSend) {
                if (!finalToAddRemove.contains(userId)) {
                    finalToAddRemove.add(userId);
                }
            }
            for (String userId : newFollowersToSend) {
                if (!finalToAddRemove.contains(userId)) {
                    finalToAddRemove.add(userId);
                }
            }

            // oldNewFollowersChanged starts as all old ids; retainAll leaves only those also in
            // the new list, which are then removed from the union.
            oldNewFollowersChanged.retainAll(newFollowersToSend);
            finalToAddRemove.removeAll(oldNewFollowersChanged);
            for (String userId : finalToAddRemove) {
                JSONObject object = new JSONObject();
                // An id from the old list can only have been removed, and any other id was added,
                // so the old or new list supplies the name accordingly.
                if (oldFollowersToSend.contains(userId)) {
                    for (int i = 0; i < oldFollowers.size(); i++) {
                        if (userId.equalsIgnoreCase(oldFollowers.get(i).getId())) {
                            object.putOpt("type", 7);
                            object.putOpt("data", getFollowerObject(oldFollowers.get(i).getId(), oldFollowers.get(i).getName(), 0));
                            allUpdatedHistory.add(object);
                        }
                    }
                } else {
                    for (int i = 0; i < newFollowers.size(); i++) {
                        if (userId.equalsIgnoreCase(newFollowers.get(i).getUserId())) {
                            object.putOpt("type", 7);
                            object.putOpt("data", getFollowerObject(newFollowers.get(i).getUserId(), newFollowers.get(i).getName(), 1));
                            allUpdatedHistory.add(object);
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allUpdatedHistory;
    }

    /**
     * Builds one follower change; isAdded is 1 for an added follower and 0 for a removed one, as
     * passed by getAllOldNewFollowers.
     */
    private JSONObject getFollowerObject(String userId, String name, int isAdded) {
        JSONObject object = new JSONObject();
        try {
            object.putOpt("user_id", userId);
            object.putOpt("user_name", name);
            object.putOpt("is_added", isAdded);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }


    /**
     * Wraps a single change as {"type":type,"data":{"new_value":...,"old_value":...}}. putOpt
     * skips null values, so a null value leaves its key out.
     */
    private JSONObject getLatestObject(int type, String newData, String oldData) {
        JSONObject object = new JSONObject();
        try {
            object.putOpt("type", type);
            JSONObject object1 = new JSONObject();
            object1.putOpt("new_value", newData);
            object1.putOpt("old_value", oldData);
            object.putOpt("data", object1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Wraps the email diff as a type 1 entry whose data is an array.
     */
    private JSONObject getEmailUpdateObject() {
        JSONObject object = new JSONObject();
        try {
            object.putOpt("type", 1);
            object.putOpt("data", getEmailHistory());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Does an exact, case-sensitive list diff of the stored emails and the trimmed emails in the
     * rows. Old [x, y] with new [y, z] gives one entry with only old_value x and one with only
     * new_value z.
     */
    private JSONArray getEmailHistory() {
        JSONArray array = new JSONArray();
        ArrayList<String> oldEmails = getOldEmailsList();
        ArrayList<String> newEmails = getNewEmails();
        for (int i = 0; i < oldEmails.size(); i++) {
            if (!newEmails.contains(oldEmails.get(i))) {
                //if the old email is removed
                array.put(getEmailObject(oldEmails.get(i), null));
            }
        }

        for (int i = 0; i < newEmails.size(); i++) {
            if (!oldEmails.contains(newEmails.get(i))) {
                //if a new email is added
                array.put(getEmailObject(null, newEmails.get(i)));
            }
        }
        return array;
    }

    /**
     * Because putOpt drops nulls, a removal has only "old_value" and an addition only "new_value".
     */
    private JSONObject getEmailObject(String oldEmail, String newEmail) {
        JSONObject object = new JSONObject();
        try {
            object.putOpt("old_value", oldEmail);
            object.putOpt("new_value", newEmail);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Wraps the phone diff as a type 2 entry whose data is an array.
     */
    private JSONObject getPhoneUpdateObject() {
        JSONObject object = new JSONObject();
        try {
            object.putOpt("type", 2);
            object.putOpt("data", getPhoneHistory());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Compares full numbers including their country code. Changing only the code of a row counts
     * as removing the old number and adding the new one.
     */
    private JSONArray getPhoneHistory() {
        JSONArray array = new JSONArray();
        ArrayList<String> oldPhones = getOldPhonesList();
        ArrayList<String> newPhones = getNewPhones();
        for (int i = 0; i < oldPhones.size(); i++) {
            if (!newPhones.contains(oldPhones.get(i))) {
                //if the old phone is removed
                array.put(getPhoneObject(oldPhones.get(i), null));
            }
        }

        for (int i = 0; i < newPhones.size(); i++) {
            if (!oldPhones.contains(newPhones.get(i))) {
                //if a new phone is added
                array.put(getPhoneObject(null, newPhones.get(i)));
            }
        }
        return array;
    }

    /**
     * Like getEmailObject, but every entry also carries phone_type 1.
     */
    private JSONObject getPhoneObject(String oldPhone, String newPhone) {
        JSONObject object = new JSONObject();
        try {
            object.putOpt("old_value", oldPhone);
            object.putOpt("new_value", newPhone);
            object.putOpt("phone_type", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Checks in order: title, contact name, closure date (only if one was picked here), non-blank
     * phones, then non-blank emails. It returns false at the first failure, with the error shown
     * on that field.
     */
    private boolean validate() {
        if (metTitle.getText().toString().trim().isEmpty()) {
            metTitle.setError(getStrings(R.string.error_required_field));
            return false;
        }
        if (metContactName.getText().toString().trim().isEmpty()) {
            metContactName.setError(getStrings(R.string.error_required_field));
            return false;
        }
        // The future-time check applies only after a date and time were picked. An unchanged
        // stored date in the past does not block saving.
        if (closureDateUpdated) {
            if (myCalendar.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
                metClosureDate.setError(getStrings(R.string.error_should_be_greater_than_current_time));
                return false;
            }
        }
        ValidateClass validateClass = new ValidateClass(this);
        for (int i = 0; i < llPhone.getChildCount(); i++) {
            MaterialEditText metPhone = llPhone.getChildAt(i).findViewById(R.id.metPhone);
            if (!metPhone.getText().toString().trim().isEmpty()) {
                if (!validateClass.checkPhoneNumber(metPhone)) {
                    return false;
                }
            }
        }

        // Duplicate emails are detected by exact trimmed text, case-sensitive. When two rows both
        // hold the same address, the second gets the duplicate error before its format is checked.
        ArrayList<String> emails = new ArrayList<>();
        for (int i = 0; i < llEmail.getChildCount(); i++) {
            MaterialEditText metEmail = llEmail.getChildAt(i).findViewById(R.id.metEmail);
            String email = metEmail.getText().toString().trim();
            if (!email.isEmpty()) {
                if (emails.contains(email)) {
                    metEmail.setError(getStrings(R.string.error_duplicate_email));
                    return false;
                } else {
                    if (!validateClass.checkEmail(metEmail, getStrings(R.string.enter_valid_email))) {
                        return false;
                    } else {
                        emails.add(email);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Starts at the moment the activity is created and holds the picked closure date and time.
     * validate and getUpdateHistory read it.
     */
    private Calendar myCalendar = Calendar.getInstance();

    /**
     * myCalendar is reset to the current time when a date is set, so an earlier pick is then
     * discarded. Seconds and milliseconds also come from now. The minimum selectable date is the
     * current moment.
     */
    private void showCalendar() {
        // The two branches differ only in passing the my_calander_dialog_theme style when val is
        // 1.
        if (val == 1) {
            DatePickerDialog datePickerDialog = new DatePickerDialog(this, R.style.my_calander_dialog_theme, date, myCalendar
                    .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis());
            datePickerDialog.show();
        } else {
            DatePickerDialog datePickerDialog = new DatePickerDialog(this, date, myCalendar
                    .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis());
            datePickerDialog.show();
        }
    }

    /**
     * Set only by updateClosureDate, after both date and time are chosen. If the time dialog is
     * dismissed, myCalendar already has the new date but this flag and the field text stay
     * unchanged.
     */
    private boolean closureDateUpdated = false;
    /**
     * Copies the chosen date into myCalendar, then opens the time picker starting at the current
     * hour and minute, in 12-hour mode because the last argument is false.
     */
    private DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {
            myCalendar.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            if (val == 1) {
                new TimePickerDialog(EditAboutDealActivity.this, 4, timePickerListener, myCalendar.get(Calendar.HOUR_OF_DAY),
                        myCalendar.get(Calendar.MINUTE), false).show();
            } else {
                new TimePickerDialog(EditAboutDealActivity.this, timePickerListener, myCalendar.get(Calendar.HOUR_OF_DAY),
                        myCalendar.get(Calendar.MINUTE), false).show();
            }
        }
    };

    /**
     * Sets hour and minute on myCalendar; seconds and milliseconds stay as they were when the date
     * was chosen. It then shows the result.
     */
    private TimePickerDialog.OnTimeSetListener timePickerListener =
            new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int selectedHour,
                                      int selectedMinute) {
                    myCalendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                    myCalendar.set(Calendar.MINUTE, selectedMinute);
                    updateClosureDate();
                }
            };

    /**
     * Marks the closure date as changed and shows it in the "dd MMMM yy, hh:mm a" pattern.
     */
    private void updateClosureDate() {
        closureDateUpdated = true;
        metClosureDate.setText(DateUtils.getDateFromMillis(myCalendar.getTimeInMillis(), "dd MMMM yy, hh:mm a"));
    }

    /**
     * Cached country list; null until getCountries succeeds.
     */
    private ArrayList<Country> countries;

    /**
     * On success it caches the countries and opens the popup at once. The failure handler is
     * empty, so nothing is cached and the next click tries again.
     */
    private void getCountries() {
        UserData userData = CommonData.getUserData();
        CommonParams params = new CommonParams.Builder(this)
                .add("role", userData.getRole())
                .add("access_token", userData.getAccessToken())
                .add("device_type", "1")
                .build();
        RestClient.getApiInterface(this).getCountries(params.getMap()).enqueue(new ResponseResolverArray<GetCountriesResponse>(this, true, true) {
            @Override
            public void success(GetCountriesResponse getCountriesResponse) {
                countries = getCountriesResponse.getData();
                showCountriesPopup();
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * Item ids are indexes into countries. Choosing a country clears the city, because cities are
     * fetched per country name.
     */
    private void showCountriesPopup() {
        PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.metOrgCountry));
        for (int i = 0; i < countries.size(); i++) {
            popupMenu.getMenu().add(0, i, i, countries.get(i).getCountryName());
        }
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            metOrgCountry.setText(countries.get(menuItem.getItemId()).getCountryName());
            metOrgCity.setText("");
            return true;
        });
    }

    /**
     * Item ids are indexes into the cities list passed in.
     */
    private void showCitiesPopup(final ArrayList<City> cities) {
        PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.metOrgCity));
        for (int i = 0; i < cities.size(); i++) {
            popupMenu.getMenu().add(0, i, i, cities.get(i).getCityName());
        }
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            metOrgCity.setText(cities.get(menuItem.getItemId()).getCityName());
            return true;
        });
    }

    /**
     * Sends the country name exactly as shown in metOrgCountry, then shows the returned cities.
     */
    private void getCities() {
        UserData userData = CommonData.getUserData();
        CommonParams params = new CommonParams.Builder(this)
                .add("country", metOrgCountry.getText().toString())
                .add("role", userData.getRole())
                .add("access_token", userData.getAccessToken())
                .add("device_type", "1").build();
        RestClient.getApiInterface(this).getCity(params.getMap()).enqueue(new ResponseResolverArray<CityResponse>(this, true, true) {
            @Override
            public void success(CityResponse cityResponse) {
                ArrayList<City> cities = cityResponse.getData();
                showCitiesPopup(cities);
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * Fetches the pipelines, which viewPipelinesResponseResolver caches in the pipelines field
     * before showing the popup.
     */
    private void viewPipelines() {
        UserData userData = CommonData.getUserData();
        CommonParams param = new CommonParams.Builder(this)
                .add("user_id", userData.getUserId())
                .add("domain", userData.getDomain())
                .add("role", userData.getRole())
                .add("access_token", userData.getAccessToken())
                .add("device_type", "1").build();
        RestClient.getApiInterface(this).viewPipelines(param.getMap()).enqueue(viewPipelinesResponseResolver());
    }

    private ResponseResolverArray<PipelineResponse> viewPipelinesResponseResolver() {
        return new ResponseResolverArray<PipelineResponse>(this, true, true) {
            @Override
            public void success(PipelineResponse pipelineResponse) {
                pipelines = pipelineResponse.getData();
                showPipelinesPopup();
            }

            @Override
            public void failure(APIError error) {

            }
        };
    }

    /**
     * On a choice, the previous pipeline id is read before selectedPipeline is replaced. The stage
     * text is cleared and the reason field hidden, and reasons are fetched again only when a
     * different pipeline was chosen.
     */
    private void showPipelinesPopup() {
        PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.metPipeline));
        for (int i = 0; i < pipelines.size(); i++) {
            popupMenu.getMenu().add(0, i, i, pipelines.get(i).getTitle());
        }
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            String pipelineId = selectedPipeline.getPipelineId();
            selectedPipeline = pipelines.get(menuItem.getItemId());
            metPipeline.setText(selectedPipeline.getTitle());
            metSelectedStage.setText("");
            resetStageReason(false);
            if (!pipelineId.equalsIgnoreCase(selectedPipeline.getPipelineId())) {
                getPipelineStagesWithReasons();
            }
            return true;
        });
    }

    /**
     * Clears the reason text and restores the hint. isToShow decides whether the field stays
     * visible.
     */
    private void resetStageReason(boolean isToShow) {
        metStageReason.setText("");
        metStageReason.setHint(getStrings(R.string.select_reason));
        if (isToShow) {
            metStageReason.setVisibility(View.VISIBLE);
        } else {
            metStageReason.setVisibility(View.GONE);
        }
    }

    /**
     * Lists the stages of selectedPipeline by index. The reason field is shown empty when the
     * chosen stage has reasons in the current reasons list, and hidden otherwise.
     */
    private void showStagesPopup() {
        PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.metSelectedStage));
        for (int i = 0; i < selectedPipeline.getStages().size(); i++) {
            popupMenu.getMenu().add(0, i, i, selectedPipeline.getStages().get(i).getTitle());
        }
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            selectedStage = selectedPipeline.getStages().get(menuItem.getItemId());
            metSelectedStage.setText(selectedPipeline.getStages().get(menuItem.getItemId()).getTitle());
            if (getStageReasons(selectedStage.getStageId()).isEmpty()) {
                resetStageReason(false);
            } else {
                resetStageReason(true);
            }
            return true;
        });
    }

    /**
     * Loads the users who can follow the deal. The flag decides whether the reply opens the
     * follower dialog or the assignee popup; onChooseFollowers passes true.
     */
    private void getSubUsers(final boolean afterwardsShowManagePeople) {
        final UserData userData = CommonData.getUserData();
        CommonParams params = new CommonParams.Builder(this)
                .add("user_id", userData.getUserId())
                .add("access_token", userData.getAccessToken())
                .add("role", userData.getRole())
                .add("jungle_auth_id", userData.getJungleAuthId())
                .add("is_send_followers", "0")
                .add("device_type", "1")
                .build();
        RestClient.getApiInterface(this).getSubUsers(params.getMap()).enqueue(new ResponseResolver<BaseModel>(this, true, true) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    UserResponse userResponse = baseModel.toResponseModel(UserResponse.class);
                    users = userResponse.getUserModels();
                    setStatusOfUsers();
                    if (afterwardsShowManagePeople) {
                        chooseFollowers();
                    } else {
                        showUsersPopup();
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
     * Marks each user who already follows the deal as both selected and chosen, matching ids
     * without regard to case.
     */
    private void setStatusOfUsers() {
        for (int i = 0; i < users.size(); i++) {
            UserModel userModel = users.get(i);
            for (int j = 0; j < dealDetail.getFollowers().size(); j++) {
                Follower follower = dealDetail.getFollowers().get(j);
                if (userModel.getUserId().equalsIgnoreCase(follower.getId())) {
                    users.get(i).setSelected(true);
                    users.get(i).setChoosen(true);
                    break;
                }
            }
        }
    }

    /**
     * Menu ids index users; a choice sets assignTo and the shown name.
     */
    private void showUsersPopup() {
        PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.metAssignTo));
        for (int i = 0; i < users.size(); i++) {
            popupMenu.getMenu().add(0, i, i, users.get(i).getName());
        }
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            assignTo = users.get(menuItem.getItemId()).getUserId();
            metAssignTo.setText(users.get(menuItem.getItemId()).getName());
            return true;
        });
    }

    /**
     * Sorts users by name, ignoring case, and shows them in a dialog. isChoosen holds the ticks
     * made in the dialog and isSelected the committed choice: cancel, back and the close icon copy
     * isSelected into isChoosen, and Select copies isChoosen into isSelected.
     */
    private void chooseFollowers() {
        Collections.sort(users, new Comparator<UserModel>() {
            @Override
            public int compare(UserModel userModel, UserModel t1) {
                return userModel.getName().compareToIgnoreCase(t1.getName());
            }
        });
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.layout_choose_followers);
        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RecyclerView recyclerView = dialog.findViewById(R.id.rvData);
        adapter = new ChooseFollowersAdapter(this, users);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        dialog.findViewById(R.id.tvSelectFollowers).setVisibility(View.GONE);
        ((TextView) dialog.findViewById(R.id.tvSelectFollowers)).setText(getStrings(R.string.select) + " " + CommonData.getModuleSettings().getDealFollowers().getValue());
        final ImageView ivCancel = dialog.findViewById(R.id.ivCancel);
        ivCancel.setOnClickListener(v -> {
            for (int i = 0; i < users.size(); i++) {
                users.get(i).setChoosen(users.get(i).isSelected());
                dialog.dismiss();
            }
        });
        final EditText etSearch = dialog.findViewById(R.id.etSearch);
        etSearch.setVisibility(View.VISIBLE);


        // Filtering runs both on the keyboard search action and on every text change.
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                getSearchResults(etSearch.getText().toString().trim());
                return true;
            }
            return false;
        });


        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                getSearchResults(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        Button btnSelect = dialog.findViewById(R.id.btnSelect);
        // Rebuilds newFollowers and the comma-separated names from the users that end up selected,
        // then updates the follower icons. Only these changes reach getUpdateHistory.
        btnSelect.setOnClickListener(v -> {
            newFollowers.clear();
            String followers = "";
            for (int i = 0; i < users.size(); i++) {
                users.get(i).setSelected(users.get(i).isChoosen());
                if (users.get(i).isSelected()) {
                    newFollowers.add(users.get(i));
                    if (followers.isEmpty()) {
                        followers = users.get(i).getName();
                    } else {
                        followers = followers + ", " + users.get(i).getName();
                    }
                }
            }
            tvFollowers.setText(followers);
            handleFollowers();
            dialog.dismiss();
        });
        dialog.setOnCancelListener(dialog12 -> {
            for (int i = 0; i < users.size(); i++) {
                users.get(i).setChoosen(users.get(i).isSelected());
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows the add prompt when the follower text is blank and the follower icon otherwise.
     */
    private void handleFollowers() {
        if (tvFollowers.getText().toString().trim().isEmpty()) {
            tvAddFollowers.setVisibility(View.VISIBLE);
            ivFollowers.setVisibility(View.GONE);
        } else {
            tvAddFollowers.setVisibility(View.GONE);
            ivFollowers.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blank input restores the full list. Otherwise names are matched by case-insensitive
     * substring, so "an" matches both Anna and Dan.
     */
    private void getSearchResults(String searchedString) {
        if (searchedString.trim().isEmpty()) {
            adapter.setData(users);
        } else {
            searchedUsers = new ArrayList<>();
            for (UserModel userModel : users) {
                if (userModel.getName().toLowerCase().contains(searchedString.toLowerCase())) {
                    searchedUsers.add(userModel);
                }
            }
            adapter.setData(searchedUsers);
        }
    }

    /**
     * Sets headings, labels and hints from the module settings in CommonData, which must already
     * be loaded when this runs.
     */
    private void setTextAsPerBoSettings() {
        ModuleSettings module = CommonData.getModuleSettings();
        ((TextView) findViewById(R.id.tvTitle)).setText(module.getDeal().getPrural());
        ((TextView) findViewById(R.id.tvAboutDealTitle)).setText(getStrings(R.string.about) + " " + module.getDeal().getValue());
        ((MaterialEditText) findViewById(R.id.metClosureDate)).setFloatingLabelText(module.getDealExptDdateOfCloser().getValue());
        ((MaterialEditText) findViewById(R.id.metClosureDate)).setHint(module.getDealExptDdateOfCloser().getValue());
        ((TextView) findViewById(R.id.tvContact)).setText(module.getContact().getValue());
        ((MaterialEditText) findViewById(R.id.metContactName)).setFloatingLabelText(module.getContactName().getValue());
        ((MaterialEditText) findViewById(R.id.metEmail)).setFloatingLabelText(module.getContactEmail().getValue());
        ((MaterialEditText) findViewById(R.id.metPhone)).setFloatingLabelText(module.getContactPhone().getValue());
        ((TextView) findViewById(R.id.tvOrganisation)).setText(module.getOrganization().getValue());
        ((MaterialEditText) findViewById(R.id.metOrgName)).setFloatingLabelText(module.getOrganization_name().getValue());
        ((MaterialEditText) findViewById(R.id.metOrgAddress)).setFloatingLabelText(module.getOrganization_address().getValue());
        ((MaterialEditText) findViewById(R.id.metOrgCity)).setFloatingLabelText(module.getOrganization_city().getValue());
        ((MaterialEditText) findViewById(R.id.metOrgCountry)).setFloatingLabelText(module.getOrganization_country().getValue());
        ((MaterialEditText) findViewById(R.id.metTitle)).setFloatingLabelText(module.getDeal().getValue() + " " + module.getDealTitle().getValue());
        ((MaterialEditText) findViewById(R.id.metPipeline)).setFloatingLabelText(module.getPipeline().getValue());
        ((MaterialEditText) findViewById(R.id.metSelectedStage)).setFloatingLabelText(module.getStage().getValue());
        ((MaterialEditText) findViewById(R.id.metEstimatedWorth)).setFloatingLabelText(module.getDealEstWorth().getValue());
        ((MaterialEditText) findViewById(R.id.metClosureDate)).setFloatingLabelText(module.getDealExptDdateOfCloser().getValue());
        ((TextView) findViewById(R.id.tvFollowersHeading)).setText(module.getDealFollowers().getValue());
    }

    /**
     * Collects the trimmed non-blank text of the metEmail view in each llEmail child, in row
     * order.
     */
    private ArrayList<String> getNewEmails() {
        ArrayList<String> emails = new ArrayList<>();
        try {
            for (int i = 0; i < llEmail.getChildCount(); i++) {
                View v = llEmail.getChildAt(i);
                MaterialEditText metEmail1 = v.findViewById(R.id.metEmail);
                if (!metEmail1.getText().toString().trim().isEmpty()) {
                    emails.add(metEmail1.getText().toString().trim());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return emails;
    }

    /**
     * Builds each full number as the code text plus the trimmed local number. With code text
     * "<flag> +1" and number 555, it adds "+1555". If the code text has no space, the whole text
     * is used as the prefix.
     */
    private ArrayList<String> getNewPhones() {
        ArrayList<String> phones = new ArrayList<>();
        try {
            for (int i = 0; i < llPhone.getChildCount(); i++) {
                View v = llPhone.getChildAt(i);
                MaterialEditText metPhone1 = v.findViewById(R.id.metPhone);
                TextView tvCountryCode = v.findViewById(R.id.tvCountryCode);
                if (!metPhone1.getText().toString().trim().isEmpty()) {
                    // country code text is "<flag> <code>"
                    String[] split = tvCountryCode.getText().toString().split(" ");
                    if (split.length > 1) {
                        phones.add(split[1] + metPhone1.getText().toString().trim());
                    } else {
                        phones.add(split[0] + metPhone1.getText().toString().trim());
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return phones;
    }

    /**
     * Replaces reasons with the reasons of the newly chosen pipeline. The call is asynchronous, so
     * until the reply arrives showStagesPopup and showReasons still use the previous list. A
     * failure keeps the old list.
     */
    private void getPipelineStagesWithReasons() {
        UserData userData = CommonData.getUserData();
        CommonParams.Builder builder = new CommonParams.Builder(this)
                .add("access_token", userData.getAccessToken())
                .add("role", userData.getRole())
                .add("user_id", userData.getUserId())
                .add("pipeline_id", selectedPipeline.getPipelineId());
        RestClient.getApiInterface(this).getPipelinesWithReasons(builder.build().getMap()).
                enqueue(new ResponseResolverArray<ReasonResponse>(this, false, false) {
                    @Override
                    public void success(ReasonResponse reasonResponse) {
                        reasons = reasonResponse.getData();
                    }

                    @Override
                    public void failure(APIError error) {

                    }
                });
    }

    /**
     * Filters reasons by stage id; a null list gives an empty result.
     */
    private ArrayList<Reason> getStageReasons(int stageId) {
        ArrayList<Reason> stageReasons = new ArrayList<>();
        if (reasons == null) {
            return stageReasons;
        }
        for (Reason reason : reasons) {
            if (reason.getStageId() == stageId) {
                stageReasons.add(reason);
            }
        }
        return stageReasons;
    }

    /**
     * Adds the trailing icons that mark picker fields. It moves the title cursor to the end and
     * greys the created-at and offset fields, which enableEditing does not make editable.
     */
    private void updateUI() {
        metClosureDate.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_calendar_deal_detail, 0);
        metPipeline.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_down_arrow_vector, 0);
        metSelectedStage.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_down_arrow_vector, 0);
        metOrgCountry.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_down_arrow_vector, 0);
        metOrgCity.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_down_arrow_vector, 0);
        metAssignTo.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_forward_arrow, 0);


        metTitle.setSelection(metTitle.length());
        metCreatedAt.setTextColor(ContextCompat.getColor(this, R.color.medium_grey));
        metOffset.setTextColor(ContextCompat.getColor(this, R.color.medium_grey));
    }
}
