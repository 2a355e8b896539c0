/*
 * Builds the "new deal" form, fills its lookup lists from the server (assignees, pipelines or
 * onboarding sample data, countries, cities, tags), checks the input and posts it with addDeal.
 * onCreate wires the views and starts the loads, and each network callback fills a shared list and
 * swaps in a freshly themed dropdown adapter. The user's picks are held in the selected* fields
 * and myCalendar, which validate() checks and save() reads. When the "onboarding" extra is true,
 * sample data fills the form and a successful save opens DealDetailsActivity. Its result is then
 * passed back to this screen's caller. Otherwise the screen returns RESULT_OK and finishes as soon
 * as the request is sent.
 */
package com.ixdara.bulbul.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.countryCodePicker.adapter.CountryPickerAdapter;
import com.ixdara.bulbul.countryCodePicker.dialog.CountrySelectionDailog;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.Country;
import com.ixdara.bulbul.models.GetCountriesResponse;
import com.ixdara.bulbul.models.SearchedContact;
import com.ixdara.bulbul.models.SearchedUser;
import com.ixdara.bulbul.models.Tag;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.boSettings.ModuleSettings;
import com.ixdara.bulbul.models.city.City;
import com.ixdara.bulbul.models.city.CityResponse;
import com.ixdara.bulbul.models.currency.Currency;
import com.ixdara.bulbul.models.customFields.CustomField;
import com.ixdara.bulbul.models.deal.Deal;
import com.ixdara.bulbul.models.deal.Pipeline;
import com.ixdara.bulbul.models.deal.PipelineResponse;
import com.ixdara.bulbul.models.deal.Stage;
import com.ixdara.bulbul.models.getalltagresponse.GetAllTagResponse;
import com.ixdara.bulbul.models.sampleData.OnboardingResponse;
import com.ixdara.bulbul.models.sampleData.SampleContactData;
import com.ixdara.bulbul.models.sampleData.SampleDataResponse;
import com.ixdara.bulbul.models.sampleData.SampleDealData;
import com.ixdara.bulbul.models.users.UserModel;
import com.ixdara.bulbul.models.users.UserResponse;
import com.ixdara.bulbul.plugin.MaterialEditText;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.ResponseResolverArray;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.DateUtils;
import com.ixdara.bulbul.utility.Utils;
import com.ixdara.bulbul.utility.ValidateClass;
import com.cunoraz.tagview.TagView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One onClick switch keyed on view id serves every view that onCreate registers with
 * Utils.setOnClickListener, so a new clickable view needs both a registration and a case.
 */
public class NewDealActivity extends BaseActivity implements View.OnClickListener {

    private ImageView ivBack;
    private TextView tvSave, addEmail, addPhone;
    /**
     * The pipeline the deal goes into. It is set from the "selected_pipeline" extra, from the
     * onboarding sample data or from the pipeline popup, and save() sends its id as "workflow".
     */
    private Pipeline selectedPipeline;
    /**
     * Must be a stage of selectedPipeline. validate() rejects a null value, and save() sends its
     * id as "deal_stage".
     */
    private Stage selectedStage;
    private MaterialEditText metPipeline, metCurrency, metClosureDate, metStage, metAssignTo;
    private Currency selectedCurrency;
    /**
     * Holds the chosen closure day. It starts at the current moment, so validate() and save() only
     * use it once metClosureDate shows text.
     */
    private Calendar myCalendar = Calendar.getInstance();
    private ArrayList<Currency> currencies;
    private ArrayList<Pipeline> pipelines;
    private MaterialEditText metTitle, metContactName, metOrganisation, metDealValue, metPhone, metEmail;
    private LinearLayout llEmail, llPhone;
    private MaterialEditText metOrgCountry, metOrgCity;
    /**
     * Country models from the server. The list stays empty until getCountries succeeds, and
     * validate() skips the country check while it is empty.
     */
    private ArrayList<Country> countries = new ArrayList<>();
    private RelativeLayout rlOnboarding;
    /**
     * Taken from the "onboarding" intent extra. It changes how contact fields are entered, loads
     * sample data instead of pipelines, and switches save() to the deal-details flow.
     */
    private boolean onboarding;
    /**
     * Set only by getSampleData. save() reads its sample activity data after an onboarding deal is
     * created.
     */
    private OnboardingResponse response;
    /**
     * The assignee. validate() requires it. It is filled by getSubUsers, by showUsersPopup or by
     * the SearchUserActivity result.
     */
    private UserModel selectedUser;
    private ArrayList<UserModel> users;
    private AutoCompleteTextView metTag;
    private ArrayList<Tag> tagList = new ArrayList<>();
    private TagView tagGroup;
    private TextView tvSkip, tvCountryCode, tvClosureError;
    /**
     * The contact picked in SearchContactsActivity. Outside onboarding, save() sends its id as
     * "contact_id".
     */
    private SearchedContact contact;
    private ArrayAdapter<String> countryAdapter, cityAdapter, TagAdapter;
    /**
     * mCountries, allTagNames and mCities are the plain string lists behind the three dropdown
     * adapters. The network callbacks refill them.
     */
    private ArrayList<String> mCountries = new ArrayList<>();
    private ArrayList<String> allTagNames = new ArrayList<>();
    private ArrayList<String> mCities = new ArrayList<>();
    private AutoCompleteTextView actCountry, actCity;
    private TextInputLayout tilCountry, tilCity, tilTag;
    /**
     * mPipeline and mStageName record the pipeline and stage the screen was opened with. save()
     * compares the final picks against them before it returns "created_deal".
     */
    private Pipeline mPipeline;
    private String mStageName;
    /**
     * Custom field definitions delivered by loadCustomFields. validateCustomFields and
     * fetchCustomValues both read them with llCustomFields.
     */
    private ArrayList<CustomField> customFields = new ArrayList<>();
    private LinearLayout llCustomFields;
    /**
     * Result of checkSystemTheme(). A value of 1 picks the styled date dialog and white-on-#1D1E21
     * dropdown rows, and any other value picks black-on-white rows.
     */
    private int val;
    private ValidateClass validateClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_deal);
        // Views are looked up before anything else, because every later step in onCreate reads
        // these fields.
        initViews();
        val = checkSystemTheme();
        validateClass = new ValidateClass(NewDealActivity.this);
        // Without the extra, onboarding keeps its default of false.
        if (getIntent().hasExtra("onboarding")) {
            onboarding = getIntent().getBooleanExtra("onboarding", false);
        }
        // metContactName and metEmail are left out here on purpose. Below, they get click handling
        // only outside onboarding.
        Utils.setOnClickListener(this, ivBack, metCurrency, metClosureDate, metStage, metAssignTo, tvSave, metPipeline, addEmail,
                addPhone, findViewById(R.id.llCode), findViewById(R.id.tvAddTag), metOrgCountry, metOrgCity, rlOnboarding, tvSkip);
        // The callback replaces customFields with the loaded definitions, which the save path
        // later validates and sends.
        loadCustomFields(llCustomFields, Constants.CustomFieldEntityModule.DEAL, (ScrollView) findViewById(R.id.scrollView), new CustomFieldsCallback() {
            @Override
            public void onLoadCustomFields(ArrayList<CustomField> tempCustomFields) {
                customFields = tempCustomFields;
            }

            @Override
            public void checkForUpdate() {
            }
        });

        // During onboarding the contact name and email are typed in directly and the arrow icon is
        // removed. Otherwise, tapping either field opens contact search with request code 611.
        if (onboarding) {
            metContactName.setFocusableInTouchMode(true);
            metContactName.setFocusable(true);
            metEmail.setFocusableInTouchMode(true);
            metEmail.setFocusable(true);
            metContactName.setCompoundDrawables(null, null, null, null);
            metEmail.setCompoundDrawables(null, null, null, null);
        } else {
            Utils.setOnClickListener(this, metContactName, metEmail);
        }
        ((TextView) findViewById(R.id.tvCountryCode)).setText(Utils.getFlag(Utils.getDefaultCountryShortCode(this)) + " " + Utils.getDefaultCountryCode(this));
        currencies = CommonData.getCurrencyData().getCurrencies();

        // Takes the first currency whose code equals the default from SplashActivity. When no
        // default exists, the first list entry is used.
        if (SplashActivity.default_Currency != null) {
            for (int i = 0; i < currencies.size(); i++) {
                if (currencies.get(i).getCode().equals(SplashActivity.default_Currency)) {
                    selectedCurrency = currencies.get(i);
                    break;
                }
            }
        } else
            selectedCurrency = currencies.get(0);

        if (SplashActivity.default_country != null)
            actCountry.setText(SplashActivity.default_country);
        metCurrency.setText(selectedCurrency.getSymbol());
        // Loads the assignee list without a popup. The current user ends up first and becomes the
        // default assignee.
        getSubUsers(false);
        setTextAsPerBoSettings();
        // The pipeline extra must be read before the stage extra, because setSelectedStage
        // searches selectedPipeline's stages.
        if (getIntent().hasExtra("selected_pipeline")) {
            mPipeline = (Pipeline) getIntent().getSerializableExtra("selected_pipeline");
            selectedPipeline = mPipeline;
            metPipeline.setText(mPipeline.getTitle());
        }
        if (getIntent().hasExtra("current_stage_name")) {
            mStageName = getIntent().getStringExtra("current_stage_name");
            metStage.setText(mStageName);
            setSelectedStage();
        }

        // Onboarding gets its pipelines from the sample-data response. Otherwise the list is
        // preloaded here, so the first pipeline tap can show the popup at once.
        if (onboarding) {
            rlOnboarding.setVisibility(View.VISIBLE);
            getSampleData();
        } else {
            viewPipelines(false);
        }
        // Fills the country dropdown with no popup. The country popup is only shown after a tap on
        // metOrgCountry.
        getCountries(false);
        // These starting adapters wrap the shared lists. The network callbacks replace them with
        // themed adapters.
        countryAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, (mCountries == null) ? new ArrayList<>() : mCountries);
        TagAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, (allTagNames == null) ? new ArrayList<>() : allTagNames);
        // With a threshold of 1, suggestions appear after the first typed character in the
        // country, tag and city fields.
        actCountry.setThreshold(1);
        actCountry.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
        metTag.setThreshold(1);// set minimum number of characters after which dropdown list appeared
        metTag.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
        actCity.setThreshold(1);
        actCity.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
        // Any change to the country text clears the city text and the cached city list. The city
        // field is enabled only while the country text is not blank.
        actCountry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                actCity.setText("");
                // Emptying mCities makes the next change to the city text fetch cities for the new
                // country.
                mCities.clear();
                if (actCountry.getText().toString().trim().isEmpty()) {
                    actCity.setEnabled(false);
                } else {
                    actCity.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        actCity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Cities are fetched only while mCities is empty. A country whose city list comes
                // back empty is therefore queried again on every city keystroke.
                if (mCities.isEmpty() && !actCountry.getText().toString().isEmpty()) {
                    getCities();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Matches stage titles to mStageName without regard to case and keeps the first match. With no
     * match, selectedStage keeps its previous value. Needs selectedPipeline to be set.
     */
    private void setSelectedStage() {
        for (Stage stage : selectedPipeline.getStages()) {
            if (stage.getTitle().equalsIgnoreCase(mStageName)) {
                selectedStage = stage;
                break;
            }
        }
    }

    private void initViews() {
        ivBack = findViewById(R.id.ivBack);
        metCurrency = findViewById(R.id.metCurrency);
        metClosureDate = findViewById(R.id.metClosureDate);
        metStage = findViewById(R.id.metStage);
        metAssignTo = findViewById(R.id.metAssignTo);
        tvSave = findViewById(R.id.tvSave);
        metTitle = findViewById(R.id.metTitle);
        metContactName = findViewById(R.id.metContactName);
        metOrganisation = findViewById(R.id.metOrganisation);
        metDealValue = findViewById(R.id.metDealValue);
        metPipeline = findViewById(R.id.metPipeline);
        metPhone = findViewById(R.id.metPhone);
        metEmail = findViewById(R.id.metEmail);
        llEmail = findViewById(R.id.llEmail);
        addEmail = findViewById(R.id.addEmail);
        llPhone = findViewById(R.id.llPhone);
        addPhone = findViewById(R.id.addPhone);
        metOrgCountry = findViewById(R.id.metOrgCountry);
        metOrgCity = findViewById(R.id.metOrgCity);
        metTag = findViewById(R.id.metTag);
        tagGroup = findViewById(R.id.tag_view);
        rlOnboarding = findViewById(R.id.rlOnboarding);
        tvSkip = findViewById(R.id.tvSkip);
        tvCountryCode = findViewById(R.id.tvCountryCode);
        tvClosureError = findViewById(R.id.tvClosureError);
        actCountry = findViewById(R.id.actCountry);
        actCity = findViewById(R.id.actCity);
        tilCountry = findViewById(R.id.tilCountry);
        tilCity = findViewById(R.id.tilCity);
        tilTag = findViewById(R.id.tilTag);
        llCustomFields = findViewById(R.id.llCustomFields);
        tvSave.setVisibility(View.VISIBLE);
        // changeDrawableTint comes from the base activity and is applied only to the closure-date
        // field.
        changeDrawableTint(new ArrayList<TextView>() {{
            add(metClosureDate);
        }});
        // The back arrow is rotated 180 degrees and used as a trailing marker on fields that open
        // another screen: assignee, contact name and email.
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_vector);
        drawable = Utils.getRotateDrawable(drawable, 180.0f);
        metAssignTo.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
        metContactName.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
        metEmail.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
        drawable = ContextCompat.getDrawable(this, R.drawable.ic_calendar_deal_detail);
        metClosureDate.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);

        String tag = getStrings(R.string.enter_tags);
        // The "1$" placeholder in the enter_tags string is replaced with the deal-tags label from
        // module settings, so the hint follows the account's naming.
        tag = tag.replace("1$", CommonData.getModuleSettings().getDealTags().getValue());
        tilTag.setHint(tag);

        metTag.addTextChangedListener
                (new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence chars, int index, int size, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence chars, int index, int size, int after) {
                        // Every change to the tag text, including changes made in code, sends a
                        // new getAllTags search with the current text.
                        getAllTags(chars);
                    }

                    @Override
                    public void afterTextChanged(Editable arg0) {
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // The first back press only hides the onboarding overlay. The next one leaves, and during
        // onboarding it ends onboarding and reports RESULT_CANCELED.
        if (rlOnboarding.getVisibility() == View.VISIBLE) {
            rlOnboarding.setVisibility(View.GONE);
        } else {
            if (onboarding) {
                endOnBoarding();
                setResult(RESULT_CANCELED, getIntent());
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivBack:
                onBackPressed();
                break;
            case R.id.metCurrency:
                showCurrencyMenu();
                break;
            case R.id.metClosureDate:
                showCalendar();
                break;
            case R.id.metStage:
                // The stage list depends on a pipeline, so taps are ignored until one is chosen.
                if (selectedPipeline == null)
                    return;
                showStagesPopup();
                break;
            case R.id.metOrgCountry:
                // On the first tap the countries are fetched, and the popup appears from the
                // success callback.
                if (countries.isEmpty()) {
                    getCountries();
                } else
                    showCountriesPopup();
                break;
            case R.id.metOrgCity:
                // getCities uses actCountry's text rather than metOrgCountry's, and it fills the
                // city dropdown adapter rather than a popup.
                if (metOrgCountry.getText().toString().isEmpty())
                    return;
                getCities();
                break;
            case R.id.metAssignTo:
                startActivityForResult(new Intent(NewDealActivity.this, SearchUserActivity.class), Constants.RequestCodes.REQUEST_ASSIGNEE);
                break;
            case R.id.tvSave:
                // Custom fields are checked only after validate() passes, because && stops at the
                // first false.
                if (validate() && validateCustomFields(llCustomFields, customFields)) {
                    save();
                }
                break;
            case R.id.metPipeline:
                // If pipelines never loaded, this tap fetches them and asks for the popup on
                // success.
                if (pipelines == null) {
                    viewPipelines(true);
                } else
                    showPipelinesPopup();
                break;
            case R.id.metContactName:
                // Both contact fields use request code 611. "is_email" tells the search screen
                // which field started it, and onActivityResult fills both fields from the chosen
                // contact.
                Intent intent = new Intent(NewDealActivity.this, SearchContactsActivity.class);
                intent.putExtra("is_email", false);
                startActivityForResult(intent, 611);
                break;
            case R.id.metEmail:
                intent = new Intent(NewDealActivity.this, SearchContactsActivity.class);
                intent.putExtra("is_email", true);
                startActivityForResult(intent, 611);
                break;
            case R.id.llCode:
                Utils.hideSoftKeyboard(this);
                // Updates the main phone's code label in the same "<flag> <code>" format that
                // getContactObj splits.
                CountrySelectionDailog.getInstance(this, new CountryPickerAdapter.OnCountrySelectedListener() {
                    @Override
                    public void onCountrySelected(com.ixdara.bulbul.countryCodePicker.model.Country country) {
                        ((TextView) findViewById(R.id.tvCountryCode)).setText(Utils.getFlag(country.getCountryShortCode()) + " " + country.getCountryCode());
                        CountrySelectionDailog.dismissDialog();
                    }
                }).show();
                break;
            case R.id.rlOnboarding:
                // Tapping the overlay only hides it, while tvSkip below also ends onboarding.
                rlOnboarding.setVisibility(View.GONE);
                break;
            case R.id.tvSkip:
                endOnBoarding();
                rlOnboarding.setVisibility(View.GONE);
                break;
            case R.id.addEmail:
                // Blank rows are added, because the empty string tells the row builders to leave
                // the field empty and use the default code.
                addNewEmail("");
                break;
            case R.id.addPhone:
                addNewPhone("", "");
                break;
            case R.id.tvAddTag:
                addTag();
                break;
        }
    }

    private void getAllTags(CharSequence chars) {
        UserData userData = CommonData.getUserData();
        // search_string carries the current tag text, and the user and role fields identify the
        // account.
        CommonParams params = new CommonParams.Builder(this)
                .add("user_id", userData.getUserId())
                .add("access_token", userData.getAccessToken())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("jungle_auth_id", userData.getJungleAuthId())
                .add("role", userData.getRole())
                .add("search_string", chars).build();

        RestClient.getApiInterface(this).getAllTag(params.getMap()).enqueue(new ResponseResolverArray<GetAllTagResponse>(this, true, true) {
            @Override
            public void success(GetAllTagResponse getAllTagResponse) {
                // Tag text longer than 25 trimmed characters is cut back to 25. The setText fires
                // the tag watcher again, so 26 typed characters cause a second search with the
                // first 25.
                String tagText = metTag.getText().toString().trim();
                if(tagText.length()>25){
                    metTag.setText(tagText.substring(0, 25));
                    metTag.setSelection(metTag.length());
                }
                // The server list replaces tagList, and allTagNames is rebuilt from it in server
                // order before a new adapter is attached.
                tagList = getAllTagResponse.getData();
                allTagNames.clear();
                for (Tag tag : tagList) {
                    allTagNames.add(tag.getTagName());
                }
                if (allTagNames == null) {
                    allTagNames = new ArrayList<>();
                }
                TagAdapter = new ArrayAdapter<String>(NewDealActivity.this, android.R.layout.select_dialog_item, allTagNames) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // The same theme split appears in all three dropdown adapters: white text
                        // on #1D1E21 when val is 1, black on white otherwise.
                        if (val == 1) {
                            TextView textView = (TextView) super.getView(position, convertView, parent);
                            textView.setTextColor(Color.WHITE);
                            textView.setBackgroundColor(Color.parseColor("#1D1E21"));
                            return textView;
                        } else {
                            TextView textView = (TextView) super.getView(position, convertView, parent);
                            textView.setTextColor(Color.BLACK);
                            textView.setBackgroundColor(Color.WHITE  );
                            return textView;
                        }
                    }
                };
                metTag.setAdapter(TagAdapter);
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * Used by the country field tap, which wants the popup once the list arrives.
     */
    private void getCountries() {
        getCountries(true);
    }

    private void getCountries(boolean showPopup) {
        UserData userData = CommonData.getUserData();
        CommonParams params = new CommonParams.Builder(this)
                .add("role", userData.getRole())
                .add("access_token", userData.getAccessToken())
                .add("device_type", "1")
                .build();
        RestClient.getApiInterface(this).getCountries(params.getMap()).enqueue(new ResponseResolverArray<GetCountriesResponse>(this, true, true) {
            @Override
            public void success(GetCountriesResponse countriesResponse) {
                // The server list replaces countries. Its names are then appended to mCountries
                // for the actCountry dropdown.
                countries = countriesResponse.getData();
                if (showPopup)
                    showCountriesPopup();
                if (countries == null) {
                    countries = new ArrayList<>();
                }
                for (Country country : countries) {
                    mCountries.add(country.getCountryName());
                }
                if (mCountries == null) {
                    mCountries = new ArrayList<>();
                }
                countryAdapter = new ArrayAdapter<String>(NewDealActivity.this, android.R.layout.select_dialog_item, mCountries) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (val == 1) {
                            TextView textView = (TextView) super.getView(position, convertView, parent);
                            textView.setTextColor(Color.WHITE);
                            textView.setBackgroundColor(Color.parseColor("#1D1E21"));
                            return textView;
                        } else {
                            TextView textView = (TextView) super.getView(position, convertView, parent);
                            textView.setTextColor(Color.BLACK);
                            textView.setBackgroundColor(Color.WHITE  );
                            return textView;
                        }
                    }
                };

                actCountry.setAdapter(countryAdapter);
                // Clearing mCities after the country list changes makes the next city edit fetch
                // fresh cities.
                mCities.clear();
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * Each menu item id is its index in countries, which the click handler uses to look up the
     * name. Picking a country clears metOrgCity.
     */
    private void showCountriesPopup() {
        PopupMenu popup = new PopupMenu(this, findViewById(R.id.metOrgCountry));
        for (int i = 0; i < countries.size(); i++) {
            popup.getMenu().add(Menu.NONE, i, i, countries.get(i).getCountryName());
        }
        popup.show();
        popup.setOnMenuItemClickListener(menuItem -> {
            metOrgCountry.setText(countries.get(menuItem.getItemId()).getCountryName());
            metOrgCity.setText("");
            return true;
        });
    }

    /**
     * Item ids are indexes into tagList. Putting the picked name into metTag fires the tag
     * watcher, which starts another search.
     */
    private void showTagPopUp() {
        PopupMenu popup = new PopupMenu(this, findViewById(R.id.metTag));
        for (int i = 0; i < tagList.size(); i++) {
            popup.getMenu().add(Menu.NONE, i, i, tagList.get(i).getTagName());
        }
        popup.show();
        popup.setOnMenuItemClickListener(menuItem -> {
            metTag.setText(tagList.get(menuItem.getItemId()).getTagName());
            return true;
        });
    }

    /**
     * The caller's list is captured by the click handler, so item ids index into the same list the
     * menu was built from.
     */
    private void showCitiesPopup(final ArrayList<City> city) {
        PopupMenu popup = new PopupMenu(this, findViewById(R.id.metOrgCity));
        for (int i = 0; i < city.size(); i++) {
            popup.getMenu().add(Menu.NONE, i, i, city.get(i).getCityName());
        }
        popup.show();
        popup.setOnMenuItemClickListener(menuItem -> {
            metOrgCity.setText(city.get(menuItem.getItemId()).getCityName());
            return true;
        });
    }

    private void getCities() {
        UserData userData = CommonData.getUserData();
        // The country is sent exactly as typed in actCountry, and the server decides which cities
        // match it.
        CommonParams params = new CommonParams.Builder(this)
                .add("country", actCountry.getText().toString())
                .add("role", userData.getRole())
                .add("access_token", userData.getAccessToken())
                .add("device_type", "1")
                .build();
        RestClient.getApiInterface(this).getCity(params.getMap()).enqueue(new ResponseResolverArray<CityResponse>(this, true, true) {
            @Override
            public void success(CityResponse cityResponse) {
                ArrayList<City> city = cityResponse.getData();
                // mCities is cleared and refilled in place. A new themed adapter is then attached,
                // so the dropdown and validate() both see the latest list.
                mCities.clear();
                for (City city1 : city) {
                    mCities.add(city1.getCityName());
                }
                if (mCities == null) {
                    mCities = new ArrayList<>();
                }
                cityAdapter = new ArrayAdapter<String>(NewDealActivity.this, android.R.layout.select_dialog_item, mCities) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (val == 1) {
                            TextView textView = (TextView) super.getView(position, convertView, parent);
                            textView.setTextColor(Color.WHITE);
                            textView.setBackgroundColor(Color.parseColor("#1D1E21"));
                            return textView;
                        } else {
                            TextView textView = (TextView) super.getView(position, convertView, parent);
                            textView.setTextColor(Color.BLACK);
                            textView.setBackgroundColor(Color.WHITE  );
                            return textView;
                        }
                    }
                };

                actCity.setAdapter(cityAdapter);
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    private void addTag() {
        // Blank or whitespace-only input adds nothing.
        String tag = metTag.getText().toString().trim();
        if (tag.isEmpty()) {
            return;
        }
        tagGroup.setVisibility(View.VISIBLE);
        // Clearing the text fires the tag watcher, which sends a search with an empty string.
        metTag.setText("");
        com.cunoraz.tagview.Tag tagView = new com.cunoraz.tagview.Tag(tag);
        // Chips are deletable and grey. getTags reads them back as they are at save time.
        tagView.isDeletable = true;
        tagView.layoutColor = ContextCompat.getColor(this, R.color.dark_grey);
        tagGroup.addTag(tagView);
        handleTagsUI();
        // The delete listener is set again on each add. It removes the chip at the given position
        // and hides the group when no chips are left.
        tagGroup.setOnTagDeleteListener((view, tag1, position) -> {
            view.remove(position);
            handleTagsUI();
        });
    }

    /**
     * Shows the chip group only when it holds at least one tag.
     */
    private void handleTagsUI() {
        if (tagGroup.getTags().size() > 0)
            tagGroup.setVisibility(View.VISIBLE);
        else
            tagGroup.setVisibility(View.GONE);
    }

    private void addNewEmail(String email) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each extra row contains its own R.id.metEmail. validate() finds that id inside every
        // llEmail child to check non-blank addresses.
        final View addView = layoutInflater.inflate(R.layout.item_add_email, null);
        MaterialEditText metEmail = addView.findViewById(R.id.metEmail);
        metEmail.setFloatingLabelText(CommonData.getModuleSettings().getContactEmail().getValue());
        metEmail.setHint(CommonData.getModuleSettings().getContactEmail().getValue());
        if (!email.isEmpty())
            metEmail.setText(email);
        ImageView ivRemove = addView.findViewById(R.id.ivRemove);
        // The remove icon takes out only its own row, because the lambda captures addView.
        ivRemove.setOnClickListener(view -> llEmail.removeView(addView));
        llEmail.addView(addView);
    }

    private void addNewPhone(String countryCode, String phone) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View addView = layoutInflater.inflate(R.layout.item_add_phone, null);
        MaterialEditText metPhone = addView.findViewById(R.id.metPhone);
        metPhone.setFloatingLabelText(CommonData.getModuleSettings().getContactPhone().getValue());
        metPhone.setHint(CommonData.getModuleSettings().getContactPhone().getValue());
        if (!phone.isEmpty())
            metPhone.setText(phone);
        TextView tvCountryCode = addView.findViewById(R.id.tvCountryCode);
        // An empty countryCode uses the device's default country. Otherwise the flag comes from
        // Utils.getCountryShortCode for the given code.
        if (countryCode.isEmpty())
            tvCountryCode.setText(Utils.getFlag(Utils.getDefaultCountryShortCode(this)) + " " + Utils.getDefaultCountryCode(this));
        else
            tvCountryCode.setText(Utils.getFlag(Utils.getCountryShortCode(this, countryCode)) + " " + countryCode);
        LinearLayout llCode = addView.findViewById(R.id.llCode);
        // Each phone row has its own picker, which writes to that row's tvCountryCode rather than
        // to the main one.
        llCode.setOnClickListener(view -> {
            Utils.hideSoftKeyboard(this);
            CountrySelectionDailog.getInstance(NewDealActivity.this, new CountryPickerAdapter.OnCountrySelectedListener() {
                @Override
                public void onCountrySelected(com.ixdara.bulbul.countryCodePicker.model.Country country) {
                    tvCountryCode.setText(Utils.getFlag(country.getCountryShortCode())+ " " + country.getCountryCode());
                    CountrySelectionDailog.dismissDialog();
                }
            }).show();
        });
        ImageView imageView = addView.findViewById(R.id.ivRemove);
        imageView.setOnClickListener(view -> llPhone.removeView(addView));
        llPhone.addView(addView);
    }

    /**
     * Clears errors from the previous save attempt, so only the check that fails this time shows a
     * message.
     */
    private void resetErrors() {
        metTitle.setError(null);
        metContactName.setError(null);
        metOrganisation.setError(null);
        metAssignTo.setError(null);
        metStage.setError(null);
        findViewById(R.id.tvPipelineError).setVisibility(View.GONE);
        tvClosureError.setVisibility(View.GONE);
    }

    /**
     * Checks run in this order and stop at the first failure: closure date, assignee, pipeline,
     * stage, extra emails, contact name or email, country, city.
     */
    private boolean validate() {
        resetErrors();
        // The date check runs only when the field has text, because myCalendar otherwise still
        // holds the moment the screen opened. Picking today sets midnight, which is earlier than
        // now, so today fails and only tomorrow or later passes.
        if (!metClosureDate.getText().toString().isEmpty() && myCalendar.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
            tvClosureError.setVisibility(View.VISIBLE);
            tvClosureError.setText(getStrings(R.string.error_should_be_greater_than_current_time));
            return false;
        }
        if (selectedUser == null) {
            metAssignTo.setError(getStrings(R.string.error_required_field));
            return false;
        }

        // The pipeline is checked by its text, and the view scrolls down so the pipeline error
        // label can be seen.
        if (metPipeline.getText().toString().isEmpty()) {
            findViewById(R.id.tvPipelineError).setVisibility(View.VISIBLE);
            ((ScrollView) findViewById(R.id.scrollView)).fullScroll(View.FOCUS_DOWN);
            return false;
        }
        if (selectedStage == null) {
            metStage.setError(getStrings(R.string.error_required_field));
            return false;
        }
        ValidateClass validateClass = new ValidateClass(NewDealActivity.this);
        // Empty extra email rows are skipped, and checkEmail validates the rest in order, stopping
        // at the first bad one.
        for (int i = 0; i < llEmail.getChildCount(); i++) {
            final View view = llEmail.getChildAt(i);
            MaterialEditText metEmail = view.findViewById(R.id.metEmail);
            if (!metEmail.getText().toString().trim().isEmpty())
                if (!validateClass.checkEmail(metEmail, getStrings(R.string.enter_valid_email)))
                    return false;
        }
        String name = metContactName.getText().toString().trim();
        String email = metEmail.getText().toString().trim();
        // A contact needs a name or an email. The message is built from the module-settings labels
        // so it uses the account's own words.
        if (name.isEmpty() && email.isEmpty()) {
            ModuleSettings moduleSettings = CommonData.getModuleSettings();
            Utils.snackBar(this, moduleSettings.getContact().getValue() + " " + moduleSettings.getContactName().getValue() + " " + getStrings(R.string.or) + " " + moduleSettings.getContactEmail().getValue() + " " + getStrings(R.string.is_mandatory));
            return false;
        }

        // Runs only when the country list has loaded. Text matches if it equals any country name
        // after trimming, ignoring case, so " france " matches "France".
        if (!actCountry.getText().toString().trim().isEmpty() && countries.size()>0) {
            boolean flag = false;
            for (Country country : countries) {
                if (actCountry.getText().toString().trim().equalsIgnoreCase(country.getCountryName().trim())) {
                    flag = true;
                }
            }
            if (!flag) {
                Utils.snackBar(NewDealActivity.this, "Please enter valid country!");
                return false;
            }
        }
        // The same rule applies to cities, against mCities. A city typed while that list is empty
        // is accepted as it is.
        if (!actCity.getText().toString().trim().isEmpty() && mCities.size()>0) {
            boolean flag = false;
            for (String city : mCities) {
                if (actCity.getText().toString().trim().equalsIgnoreCase(city)) {
                    flag = true;
                }
            }
            if (!flag) {
                Utils.snackBar(NewDealActivity.this, "Please enter valid city!");
                return false;
            }
        }

        return true;
    }

    private JSONArray getTags() {
        JSONArray jsonArray = new JSONArray();
        try {
            // Each chip becomes {"tag_name": text}, in chip order. An exception stops the loop and
            // returns whatever was already added.
            for (com.cunoraz.tagview.Tag tag : tagGroup.getTags()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.putOpt("tag_name", tag.text);
                jsonArray.put(jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result from contact search (request 611). It fills the contact name and the email picked
        // by Utils.getEmail from the contact's email list.
        if (requestCode == 611) {
            if (resultCode == RESULT_OK) {
                Bundle extra = data.getExtras();
                contact = (SearchedContact) extra.getSerializable("contact_details");
                metContactName.setText(contact.getName());
                metEmail.setText(Utils.getEmail(contact.getEmailList()));
            }
        } else if (requestCode == Constants.RequestCodes.REQUEST_ASSIGNEE) {
            if (resultCode == RESULT_OK) {
                Bundle extra = data.getExtras();
                SearchedUser searchedUser = (SearchedUser) extra.getSerializable("user");
                // The returned SearchedUser is reduced to a UserModel holding only the id and
                // name.
                selectedUser = getUserModel(searchedUser);
                metAssignTo.setText(searchedUser.getName());
            }
        } else if (requestCode == Constants.RequestCodes.REQUEST_DEAL_DETAILS) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, getIntent());
                finish();
            } else {
                setResult(RESULT_CANCELED, getIntent());
                finish();
            }
        }
    }

    /**
     * Only userId and name are copied. save() reads nothing else from selectedUser.
     */
    private UserModel getUserModel(SearchedUser searchedUser) {
        UserModel userModel = new UserModel();
        userModel.setUserId(searchedUser.getUserId());
        userModel.setName(searchedUser.getName());
        return userModel;
    }

    private void save() {
        UserData userData = CommonData.getUserData();
        // The closure date is sent as epoch milliseconds in a string, or as an empty string when
        // none was chosen.
        String closureDate = "";
        if (!metClosureDate.getText().toString().isEmpty())
            closureDate = String.valueOf(myCalendar.getTimeInMillis());
        // The deal value stays "0" when the field is blank or does not parse as a float. Otherwise
        // the parsed float goes through Utils.getFormattedDecimals.
        String dealValue = "0";
        try {
            if (!metDealValue.getText().toString().trim().isEmpty())
                dealValue = Utils.getFormattedDecimals(Float.parseFloat(metDealValue.getText().toString().trim()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // "name" carries the typed title and "text" the contact name; "origin" and "domain" both
        // carry the user's domain. selectedStage and selectedPipeline must be set before this point.
        CommonParams.Builder builder = new CommonParams.Builder(this)
                .add("access_token", userData.getAccessToken())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("assign_to", selectedUser.getUserId())
                .add("origin", userData.getDomain())
                .add("domain", userData.getDomain())
                .add("name", metTitle.getText().toString().trim())
                .add("text", metContactName.getText().toString().trim())
                .add("estimated_worth", dealValue)
                .add("currency", selectedCurrency.getCurrencyId())
                .add("estimated_date_of_closure", closureDate)
                .add("deal_stage", selectedStage.getStageId())
                .add("workflow", selectedPipeline.getPipelineId())
                .add("is_panel", 0)
                .add("duplicacy_setting", false)
                .add("contact_type", 0)
                .add("is_contact_update", "{\"is_update\":false}")
                .add("updated_by", userData.getUserDetails().getEmail())
                .add("contact_person", getContactObj())
                .add("country", actCountry.getText().toString().trim())
                .add("city", actCity.getText().toString().trim())
                .add("tags", getTags())
                .add("device_type", "1");

        if (!onboarding) {
            // A contact id is sent only when a contact was picked through search outside
            // onboarding. A typed contact goes only inside contact_person.
            if (contact != null) {
                builder.add("contact_id", contact.getContactId());
            }
        }

        // The organization object is sent only when an organization name was typed.
        if (!metOrganisation.getText().toString().trim().isEmpty()) {
            builder.add("organization", getOrganizationObj());
        }
       JSONArray jsonarray = fetchCustomValues(llCustomFields,customFields);
        if(jsonarray!=null || jsonarray.length()>0){
            builder.add("field_arr",jsonarray);
        }
        CommonParams params = builder.build();
        RestClient.getApiInterface(this).addDeal(params.getMap()).enqueue(new ResponseResolver<BaseModel>(this, true, onboarding) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    // The response is read as a DealId, whose deal_id is stored through
                    // CommonData.saveDealId. A parse failure is caught and printed.
                    DealId id = baseModel.toResponseModel(DealId.class);
                    CommonData.saveDealId(id.getDealId());
                    // Onboarding marks the new-deal step as done, then opens deal details with the
                    // deal id, a display name and the sample activity data. The request code
                    // brings control back to onActivityResult.
                    if (onboarding) {
                        updateOnBoardingStep(Constants.OnBoardingSteps.STEP_NEW_DEAL);
                        Intent intent = new Intent(NewDealActivity.this, DealDetailsActivity.class);
                        intent.putExtra("onboarding", true);
                        intent.putExtra("deal_id", id.getDealId());
                        intent.putExtra("deal_name", getDealName());
                        intent.putExtra("sample_activity_data", response.getSampleData().getActivityData());
                        startActivityForResult(intent, Constants.RequestCodes.REQUEST_DEAL_DETAILS);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {

            }
        });
        // Outside onboarding the screen finishes right after the request is queued, with
        // RESULT_OK, without waiting for the server's answer.
        if (!onboarding) {
            Intent intent = getIntent();
            // "created_deal" is added only when the final pipeline and stage equal the ones passed
            // in. The Deal carries just the typed title.
            if (mPipeline != null && selectedPipeline.getPipelineId().equalsIgnoreCase(mPipeline.getPipelineId())
                    && selectedStage.getTitle().equalsIgnoreCase(mStageName)) {
                Deal deal = new Deal();
                deal.setName(metTitle.getText().toString().trim());
                intent.putExtra("created_deal", deal);
            }
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Gives the trimmed contact name, or "NA" when it is blank. Only the onboarding deal-details
     * intent uses it.
     */
    private String getDealName() {
        if (!metContactName.getText().toString().trim().isEmpty())
            return metContactName.getText().toString().trim();
        return "NA";
    }

    /**
     * Wraps the trimmed organization name as {"name": ...}, which save() sends as "organization".
     */
    private JSONObject getOrganizationObj() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", metOrganisation.getText().toString().trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private JSONObject getContactObj() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The name is always put, even when empty, because validate() allows an email alone.
            jsonObject.put("name", metContactName.getText().toString().trim());

            if (!metEmail.getText().toString().trim().isEmpty())
                jsonObject.put("email", new JSONArray().put(new JSONObject().putOpt("email", metEmail.getText().toString())));

            if (!metPhone.getText().toString().trim().isEmpty()) {
                // The code is the second space-separated token of the label. For example, "<flag>
                // +44" with number 7700 gives "+447700". An exception from here on leaves the
                // object with only the parts already put.
                String code = ((TextView) findViewById(R.id.tvCountryCode)).getText().toString().split(" ")[1];
                String phone = code + metPhone.getText().toString();
                jsonObject.put("phone", new JSONArray().put(new JSONObject().putOpt("phone", phone).putOpt("phone_type", 1)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Lists only selectedPipeline's stages, and each item id indexes that list, so the chosen
     * stage always belongs to the current pipeline.
     */
    private void showStagesPopup() {
        PopupMenu popup = new PopupMenu(this, findViewById(R.id.metStage));
        for (int i = 0; i < selectedPipeline.getStages().size(); i++) {
            popup.getMenu().add(Menu.NONE, i, i, selectedPipeline.getStages().get(i).getTitle());
        }
        popup.show();
        popup.setOnMenuItemClickListener(menuItem -> {
            selectedStage = selectedPipeline.getStages().get(menuItem.getItemId());
            metStage.setText(selectedStage.getTitle());
            return true;
        });
    }

    /**
     * Every opening starts at the last picked day and blocks earlier days. val == 1 uses the
     * styled dialog theme, and both branches behave the same otherwise.
     */
    private void showCalendar() {
        try {
            if (val == 1) {
                final long currentTime = Calendar.getInstance().getTimeInMillis();
                final DatePickerDialog dPickerDialog = new DatePickerDialog(this, R.style.my_calander_dialog_theme, date,
                        myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
                // The minimum date is now, so past days cannot be picked. The dialog opens on
                // myCalendar's day, which is now until a day is first chosen.
                dPickerDialog.getDatePicker().setMinDate(currentTime);
                dPickerDialog.show();
            } else {
                final long currentTime = Calendar.getInstance().getTimeInMillis();
                final DatePickerDialog dPickerDialog = new DatePickerDialog(this, date,
                        myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
                dPickerDialog.getDatePicker().setMinDate(currentTime);
                dPickerDialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the picked day with the time set to midnight, then refreshes the field text. This
     * midnight is what validate() compares with the current time.
     */
    private DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int MonthOfYear,
                              int DayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, MonthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, DayOfMonth);
            myCalendar.set(Calendar.HOUR_OF_DAY, 0);
            myCalendar.set(Calendar.MINUTE, 0);
            myCalendar.set(Calendar.SECOND, 0);
            myCalendar.set(Calendar.MILLISECOND, 0);
            updateClosureDate();
        }
    };

    /**
     * Changes only hour and minute and keeps the day already in myCalendar, then refreshes the
     * field.
     */
    private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
            myCalendar.set(Calendar.HOUR_OF_DAY, selectedHour);
            myCalendar.set(Calendar.MINUTE, selectedMinute);
            updateClosureDate();
        }
    };

    private void updateClosureDate() {
        // Shows the day as two digits, the full month name and a four-digit year. Only the field's
        // emptiness and myCalendar are read later.
        metClosureDate.setText(DateUtils.getDateFromMillis(myCalendar.getTimeInMillis(), "dd MMMM yyyy"));
    }

    private void showCurrencyMenu() {
        PopupMenu popup = new PopupMenu(this, findViewById(R.id.metCurrency));
        for (int i = 0; i < currencies.size(); i++) {
            // Items read "Name(symbol)". The field shows only the symbol, and save() sends the
            // currency id.
            popup.getMenu().add(Menu.NONE, i, i, currencies.get(i).getName() + "(" + currencies.get(i).getSymbol() + ")");
        }
        popup.show();
        popup.setOnMenuItemClickListener(menuItem -> {
            selectedCurrency = currencies.get(menuItem.getItemId());
            metCurrency.setText(selectedCurrency.getSymbol());
            return true;
        });
    }

    private void getSubUsers(boolean shouldShowPopUp) {
        UserData userData = CommonData.getUserData();
        // is_send_followers "0" is part of the assignee list request, and the account fields
        // identify the caller.
        CommonParams params = new CommonParams.Builder(NewDealActivity.this)
                .add("user_id", userData.getUserId())
                .add("access_token", userData.getAccessToken())
                .add("role", userData.getRole())
                .add("jungle_auth_id", userData.getJungleAuthId())
                .add("is_send_followers", "0")
                .add("device_type", "1")
                .build();
        RestClient.getApiInterface(NewDealActivity.this).getSubUsers(params.getMap()).enqueue(new ResponseResolver<BaseModel>(this, true, true) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    UserResponse userResponse = baseModel.toResponseModel(UserResponse.class);
                    users = userResponse.getUserModels();
                    // The current user is found by id without regard to case and renamed to the
                    // "me" string. index starts at 0, so with no match the first user stays in
                    // place.
                    String myId = CommonData.getUserData().getUserId();
                    int index = 0;
                    for (int i = 0; i < users.size(); i++) {
                        if (myId.equalsIgnoreCase(users.get(i).getUserId())) {
                            users.get(i).setName(getStrings(R.string.me));
                            index = i;
                            break;
                        }
                    }

                    // Move the current user to the top of the list
                    UserModel me = users.get(index);
                    users.remove(index);
                    users.add(0, me);
                    if (users.size() > 0) {
                        selectedUser = users.get(0);
                    }
                    // Only the popup path lets the user choose. Otherwise the field simply shows
                    // the default assignee.
                    if (shouldShowPopUp) {
                        showUsersPopup();
                    } else {
                        metAssignTo.setText(users.get(0).getName());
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

    private void showUsersPopup() {
        PopupMenu popup = new PopupMenu(this, findViewById(R.id.metAssignTo));
        for (int i = 0; i < users.size(); i++) {
            popup.getMenu().add(Menu.NONE, i, i, users.get(i).getName());
        }
        popup.show();
        popup.setOnMenuItemClickListener(menuItem -> {
            selectedUser = users.get(menuItem.getItemId());
            metAssignTo.setText(selectedUser.getName());
            return true;
        });
    }

    private void setTextAsPerBoSettings() {
        // Every hint and floating label comes from module settings, so field names follow the
        // account's terms. The deal value label is the deal label plus the "value" string.
        ModuleSettings moduleSettings = CommonData.getModuleSettings();

        ((TextView) findViewById(R.id.tvTitle)).setText(getStrings(R.string.str_new) + " " + moduleSettings.getDeal().getValue());

        metTitle.setHint(moduleSettings.getDealTitle().getValue());
        metTitle.setFloatingLabelText(moduleSettings.getDealTitle().getValue());

        metPhone.setHint(moduleSettings.getContactPhone().getValue());
        metPhone.setFloatingLabelText(moduleSettings.getContactPhone().getValue());

        metEmail.setHint(moduleSettings.getContactEmail().getValue());
        metEmail.setFloatingLabelText(moduleSettings.getContactEmail().getValue());

        metOrgCountry.setHint(moduleSettings.getOrganization_country().getValue());
        metOrgCountry.setFloatingLabelText(moduleSettings.getOrganization_country().getValue());

        metOrgCity.setHint(moduleSettings.getOrganization_city().getValue());
        metOrgCity.setFloatingLabelText(moduleSettings.getOrganization_city().getValue());

        metContactName.setHint(moduleSettings.getContactName().getValue());
        metContactName.setFloatingLabelText(moduleSettings.getContactName().getValue());

        metOrganisation.setHint(moduleSettings.getOrganization().getValue());
        metOrganisation.setFloatingLabelText(moduleSettings.getOrganization().getValue());

        metClosureDate.setHint(moduleSettings.getDealExptDdateOfCloser().getValue());
        metClosureDate.setFloatingLabelText(moduleSettings.getDealExptDdateOfCloser().getValue());

        metStage.setHint(moduleSettings.getStage().getValue());
        metStage.setFloatingLabelText(moduleSettings.getStage().getValue());

        metPipeline.setHint(moduleSettings.getPipeline().getValue());
        metPipeline.setFloatingLabelText(moduleSettings.getPipeline().getValue());

        metDealValue.setHint(moduleSettings.getDeal().getValue() + " " + getStrings(R.string.value));
        metDealValue.setFloatingLabelText(moduleSettings.getDeal().getValue() + " " + getStrings(R.string.value));

        tilCountry.setHint(moduleSettings.getOrganization_country().getValue());

        tilCity.setHint(moduleSettings.getOrganization_city().getValue());
    }

    private void viewPipelines(boolean shouldShowPopUp) {
        UserData userData = CommonData.getUserData();
        CommonParams commonParams = new CommonParams.Builder(this)
                .add("user_id", userData.getUserId())
                .add("domain", userData.getDomain())
                .add("role", userData.getRole())
                .add("access_token", userData.getAccessToken())
                .add("device_type", "1")
                .build();

        // The resolver is built separately so the popup flag travels with it to the success
        // callback.
        RestClient.getApiInterface(this).viewPipelines(commonParams.getMap()).enqueue(viewPipelinesResponseResolver(shouldShowPopUp));
    }

    private ResponseResolverArray<PipelineResponse> viewPipelinesResponseResolver(final boolean shouldShowPopUp) {
        return new ResponseResolverArray<PipelineResponse>(this, true, true) {
            @Override
            public void success(PipelineResponse pipelineResponse) {
                // Stores the list for later taps, and shows the popup only when a tap started this
                // load.
                pipelines = pipelineResponse.getData();
                if (shouldShowPopUp) {
                    showPipelinesPopup();
                }
            }

            @Override
            public void failure(APIError error) {

            }
        };
    }

    private void showPipelinesPopup() {
        PopupMenu popup = new PopupMenu(this, metPipeline);
        for (int i = 0; i < pipelines.size(); i++) {
            popup.getMenu().add(Menu.NONE, i, i, pipelines.get(i).getTitle());
        }
        popup.show();
        popup.setOnMenuItemClickListener(item -> {
            // Picking a pipeline hides its error and resets the stage to that pipeline's first
            // stage, so a stage from the previous pipeline is never kept.
            findViewById(R.id.tvPipelineError).setVisibility(View.GONE);
            selectedPipeline = pipelines.get(item.getItemId());
            metPipeline.setText(selectedPipeline.getTitle());
            selectedStage = selectedPipeline.getStages().get(0);
            metStage.setText(selectedStage.getTitle());
            return true;
        });
    }

    private void getSampleData() {
        UserData userData = CommonData.getUserData();
        CommonParams params = new CommonParams.Builder(this)
                .add("access_token", userData.getAccessToken())
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .build();
        // Onboarding pipelines come from this response. pipelines is assigned after the UI fill,
        // so an exception inside setSampleDataOnUI leaves it null and a pipeline tap then fetches
        // from the server.
        RestClient.getApiInterface(this).getSampleData(params.getMap()).enqueue(new ResponseResolver<BaseModel>(this, false, false) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    response = baseModel.toResponseModel(OnboardingResponse.class);
                    setSampleDataOnUI(response);
                    pipelines = response.getPipelines();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    private void setSampleDataOnUI(OnboardingResponse response) {
        SampleDataResponse sampleDataResponse = response.getSampleData();
        SampleDealData sampleDealData = sampleDataResponse.getDealData();
        metTitle.setText(sampleDealData.getName());
        metOrganisation.setText(sampleDealData.getOrganization().getName());
        // Country is set before city, because the country watcher clears the city text on every
        // change.
        actCountry.setText((sampleDealData.getCountry()));
        actCity.setText(sampleDealData.getCity());
        SampleContactData contactData = sampleDataResponse.getContactData();
        metContactName.setText(contactData.getName());
        // Only the first email and the first phone of the sample contact are used, and the phone
        // label resets to the device default code.
        metEmail.setText(contactData.getEmail().get(0).getEmail());
        llPhone.setVisibility(View.VISIBLE);
        metPhone.setText(contactData.getPhone().get(0).getPhoneValue());
        tvCountryCode.setText(Utils.getFlag(Utils.getDefaultCountryShortCode(this)) + " " + Utils.getDefaultCountryCode(this));
        selectedCurrency = Utils.getCurrencyModel(sampleDealData.getCurrency());
        metCurrency.setText(selectedCurrency.getSymbol());
        metDealValue.setText(String.valueOf(sampleDealData.getEstimatedWorth()));
        // The first sample pipeline and its first stage become the selection, and setSelectedStage
        // resolves the stage model by title.
        selectedPipeline = response.getPipelines().get(0);
        metPipeline.setText(selectedPipeline.getTitle());
        mStageName = selectedPipeline.getStages().get(0).getTitle();
        setSelectedStage();
        metStage.setText(mStageName);

    }

    /**
     * Gson target for the addDeal response, mapping "deal_id" to dealId.
     */
    private class DealId implements Serializable {
        @Expose
        @SerializedName("deal_id")
        private int dealId;

        public int getDealId() {
            return dealId;
        }

        public void setDealId(int dealId) {
            this.dealId = dealId;
        }
    }

    /**
     * Builds a full-width, centered, cancelable dialog with the action hidden, so the close icon
     * is the only control.
     */
    private void showOnboardingDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_onboarding);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        ImageView ivClose = dialog.findViewById(R.id.ivClose);
        TextView tvMessage = dialog.findViewById(R.id.tvMessage);
        TextView tvAction = dialog.findViewById(R.id.tvAction);
        tvAction.setVisibility(View.INVISIBLE);
        ivClose.setOnClickListener(view -> dialog.dismiss());

        String message = getStrings(R.string.deal_onb);
        // Every "deal" in the message is replaced with the module's deal label.
        tvMessage.setText(message.replaceAll("deal", CommonData.getModuleSettings().getDeal().getValue()));
        dialog.show();
    }
}
