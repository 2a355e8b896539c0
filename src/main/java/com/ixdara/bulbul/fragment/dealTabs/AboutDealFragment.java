/*
 * Shows and edits the About tab for one deal inside DealDetailsActivity. The deal comes from that
 * activity, and edits go back as a single update request. setAboutDeal fills every field from the
 * DealDetail. After that, each edit calls showActionButtons, which runs checkIfDataUpdated against
 * the same DealDetail to show the save bar and hide the activity's floating button, or the
 * reverse. A save click runs validate and the activity's custom-field check, then save posts the
 * changed fields as the JSON array built by getUpdateHistory and asks the activity to reload the
 * deal. Pipelines, users, countries, cities and tag suggestions are fetched on demand and cached
 * in fields that the popups and checks read. Status, hot score and the edit icon call the activity
 * directly and do not go through save.
 */
package com.ixdara.bulbul.fragment.dealTabs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.BaseActivity;
import com.ixdara.bulbul.activity.DealDetailsActivity;
import com.ixdara.bulbul.activity.SearchUserActivity;
import com.ixdara.bulbul.adapter.ChooseFollowersAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.dialog.ProgressDialog;
import com.ixdara.bulbul.fragment.BaseFragment;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.Country;
import com.ixdara.bulbul.models.DealData;
import com.ixdara.bulbul.models.DealDetail;
import com.ixdara.bulbul.models.Email;
import com.ixdara.bulbul.models.Follower;
import com.ixdara.bulbul.models.GetAllUsersResponse;
import com.ixdara.bulbul.models.GetCountriesResponse;
import com.ixdara.bulbul.models.Phone;
import com.ixdara.bulbul.models.SearchedUser;
import com.ixdara.bulbul.models.Tag;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.boSettings.ModuleSettings;
import com.ixdara.bulbul.models.city.City;
import com.ixdara.bulbul.models.city.CityResponse;
import com.ixdara.bulbul.models.contacts.ContactModel;
import com.ixdara.bulbul.models.currency.Currency;
import com.ixdara.bulbul.models.customFields.CustomField;
import com.ixdara.bulbul.models.deal.Organisation;
import com.ixdara.bulbul.models.deal.Pipeline;
import com.ixdara.bulbul.models.deal.PipelineResponse;
import com.ixdara.bulbul.models.deal.Stage;
import com.ixdara.bulbul.models.getalltagresponse.GetAllTagResponse;
import com.ixdara.bulbul.models.users.UserModel;
import com.ixdara.bulbul.models.users.UserResponse;
import com.ixdara.bulbul.plugin.MaterialEditText;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.ResponseResolverArray;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.DateUtils;
import com.ixdara.bulbul.utility.FormatterUtils;
import com.ixdara.bulbul.utility.Utils;
import com.cunoraz.tagview.TagView;
import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the view references plus the editing state that the change check, validation and save all
 * compare against the DealDetail held in dealDetail.
 */
public class AboutDealFragment extends BaseFragment {

    /**
     * Set in onAttach. Every use casts it to DealDetailsActivity, so this fragment works only when
     * hosted by that activity.
     */
    private FragmentActivity activity;
    private View view;
    private MaterialEditText metTitle, metSource, metMedium, metOrgName, metOrgAddress, metCreatedAt, metFollowers, metOffset,
            metClosureDate, metEstimatedWorth, metCurrency, metContactEmail, metPipeline, metSelectedStage, metDummy, metAssignTo, metStatus, metLostReason;
    private TextView tvSave, tvCancel, tvAddTag;
    private AutoCompleteTextView metTag;
    private TextInputLayout tilTag;
    private CardView cvReason, cvLostReason;
    private Button btnSave, btnCancel;
    private LinearLayout llAction, llOrganisation, llContact, llCustomFields;
    private AutoCompleteTextView actCountry, actCity;
    private TagView tagGroup;
    private TextInputLayout tilCountry, tilCity;
    private Stage selectedStage;
    private ScrollView scrollView;
    private CheckBox cbHot;
    /**
     * User id of the chosen owner. setAboutDeal seeds it from the deal, and it is replaced by a
     * search result in onActivityResult or a pick in showUsersPopup. checkIfDataUpdated compares
     * it with the stored owner, and save sends it as assign_to.
     */
    private String assignTo;
    private RelativeLayout rlSave;
    /**
     * Null until a users request succeeds; onChooseFollowers uses that null to decide whether to
     * fetch. The same UserModel objects keep their selected and chosen flags between openings of
     * the followers dialog.
     */
    private ArrayList<UserModel> users, searchedUsers;
    /**
     * Followers as the screen currently has them. getFollowersStr seeds the list from the deal,
     * and the dialog's Done button rebuilds it from the selected users.
     */
    private ArrayList<UserModel> newFollowers = new ArrayList<>();
    /**
     * Followers as stored on the deal, refilled by getFollowersStr on each setAboutDeal. Both
     * followersUpdated and getAllOldNewFollowers diff newFollowers against this list.
     */
    private ArrayList<Follower> oldFollowers = new ArrayList<>();
    private ArrayList<Tag> tagList = new ArrayList<>();
    private ChooseFollowersAdapter adapter;
    /**
     * Null until viewPipelines succeeds. Taps on the pipeline or stage field fetch first and only
     * then open the popup.
     */
    private ArrayList<Pipeline> pipelines;
    private Pipeline selectedPipeline;
    /**
     * Holds the picked closure day, set to midnight by the date listener. It seeds the picker's
     * initial day and supplies the new closure millis in getUpdateHistory.
     */
    private Calendar myCalendar = Calendar.getInstance();
    private Currency selectedCurrency;
    /**
     * Set by updateClosureDate. validate runs its not-in-the-past check only while this is true.
     */
    private boolean closureDateUpdated = false;
    private DealDetail dealDetail;
    /**
     * Theme value read in onViewCreated. Value 1 gives the dark tag suggestion rows and the styled
     * date picker.
     */
    private int val;
    private ArrayAdapter<String> countryAdapter, cityAdapter;
    /**
     * Backing lists for the country, city and tag autocomplete adapters. Each is filled in place
     * by its network callback.
     */
    private ArrayList<String> mCountries, mCities, allTagNames;
    private ArrayAdapter<String> TagAdapter;
    /**
     * Full country models from getCountries. While this is null, validate skips the country name
     * check.
     */
    private ArrayList<Country> countries;
    /**
     * Filled by the loadCustomFields callback in setAboutDeal. customFieldsUpdated reads it by
     * index alongside the children of llCustomFields, so the two must stay in the same order.
     */
    private ArrayList<CustomField> customFields;
    /**
     * Turned true by the first setAboutDeal that gets a non-null deal. refresh fills the screen
     * only while it is still false.
     */
    private boolean dataSetOnUI = false;
    private ImageView ivEdit;
    private MaterialEditText metReason;

    /**
     * The lists are created here so that the adapters built in onViewCreated, and the watchers
     * that clear mCities, have lists before any network reply arrives.
     */
    public AboutDealFragment() {
        mCountries = new ArrayList<>();
        mCities = new ArrayList<>();
        allTagNames = new ArrayList<>();
        customFields = new ArrayList<>();
    }

    @Override
    public void onAttach(Activity origin) {
        super.onAttach(origin);
        // Kept as a field because callbacks that run after detach still need a context for
        // dialogs, adapters and requests.
        activity = (FragmentActivity) origin;
    }

    // Factory method creating the fragment with its arguments
    public static Fragment getInstance(int position) {
        Bundle args = new Bundle();
        args.putInt("pos", position);
        AboutDealFragment fragmentFirst = new AboutDealFragment();
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_about_deal, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The deal is taken from the host before the views are touched. setAboutDeal below also
        // stores it, but the helpers it calls, such as getFollowersStr, read this field.
        dealDetail = ((DealDetailsActivity) activity).dealDetail;
        this.view = view;
        // Every later step uses the view fields, so initViews must run first.
        initViews(view);
        val = checkSystemthemevalue();
        // Makes the title, worth and organisation fields (plus the dummy focus holder) focusable
        // before they are filled.
        enableEdit();
        setTextAsPerBoSettings(view);
        // The fields are filled before listenFocus and handleCountryCity attach their text
        // watchers and before the hot checkbox listener is set. The first fill therefore triggers
        // no change check and no score update through them.
        setAboutDeal(((DealDetailsActivity) activity).dealDetail);
        listenFocus();
        // Asynchronous. Its callback fills mCountries, which the countryAdapter built just below
        // wraps, and then sets that adapter on the country field.
        getCountries();

        // Both adapters wrap the lists that the network callbacks fill. Names added to mCountries
        // later appear through this same countryAdapter, while getAllTags replaces TagAdapter with
        // a fresh one.
        countryAdapter = new ArrayAdapter<>(activity, android.R.layout.select_dialog_item, mCountries == null ? new ArrayList<String>() : mCountries);
        TagAdapter = new ArrayAdapter<>(activity, android.R.layout.select_dialog_item, allTagNames == null ? new ArrayList<String>() : allTagNames);
        // Threshold 1 shows suggestions after the first character. The sizes are in pixels,
        // matching getDimension, which returns pixels.
        actCountry.setThreshold(1);
        actCountry.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
        metTag.setThreshold(1);
        metTag.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
        actCity.setThreshold(1);
        actCity.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
        // Country and city watchers are attached only after the first fill, for the same reason as
        // listenFocus.
        handleCountryCity();

        // One lambda serves all thirteen views passed after it and switches on the clicked view's
        // id. The text and button forms of save and cancel share one case each.
        Utils.setOnClickListener(v -> {
            switch (v.getId()) {
                case R.id.btnCancel:
                case R.id.tvCancel:
                    onCancelClick();
                    break;

                case R.id.btnSave:
                case R.id.tvSave:
                    onSaveClick();
                    break;

                case R.id.metPipeline:
                    // When pipelines are not loaded, viewPipelines(true) fetches them and then
                    // opens the pipeline popup. The stage case below passes false so that the
                    // fetch ends in the stage popup instead.
                    if (pipelines == null)
                        viewPipelines(true);
                    else
                        showPipelinesPopup();
                    break;

                case R.id.metSelectedStage:
                    if (pipelines == null)
                        viewPipelines(false);
                    else
                        showStagesPopup();
                    break;

                case R.id.tvAddTag:
                    // A null argument makes addTag read the typed text from metTag and treat it as
                    // a user edit.
                    addTag(null);
                    break;

                case R.id.metClosureDate:
                    showCalendar();
                    break;

                case R.id.metCurrency:
                    showCurrencyMenu();
                    break;

                case R.id.ivEdit:
                    ((DealDetailsActivity) activity).editDeal();
                    break;

                case R.id.metFollowers:
                    onChooseFollowers();
                    break;

                case R.id.metAssignTo:
                    // The chosen user comes back through onActivityResult under the same request
                    // code.
                    startActivityForResult(new Intent(activity, SearchUserActivity.class), Constants.RequestCodes.REQUEST_ASSIGNEE);
                    break;
                case R.id.metStatus:
                    showStatusMenu();
                    break;
            }
        }, ivEdit, btnCancel, btnSave, metPipeline, metSelectedStage, metClosureDate, metCurrency, metFollowers, metAssignTo, tvSave, tvCancel, tvAddTag, metStatus);

        // Does nothing while no deal is held. Checking sends DEAL_HOT to the host, and unchecking
        // sends score 1. Either way the update goes straight to the activity, not through save.
        cbHot.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (dealDetail == null)
                return;
            if (isChecked)
                ((DealDetailsActivity) activity).updateDealScore(Constants.DealScore.DEAL_HOT);
            else
                ((DealDetailsActivity) activity).updateDealScore(1);

        });
    }

    /**
     * An open deal offers won, lost and delete. Any other status offers only reopen.
     * onItemSelected matches the clicked title against these same strings.
     */
    public void showStatusMenu() {
        final PopupMenu popup = new PopupMenu(activity, metStatus);
        if (dealDetail.getDealData().getDealStatus() != Constants.DealStatus.DEAL_OPEN) {
            popup.getMenu().add(getString(R.string.reopen));
        } else {
            popup.getMenu().add(getString(R.string.deal_won));
            popup.getMenu().add(getString(R.string.deal_lost));
            popup.getMenu().add(getString(R.string.delete));
        }

        popup.setOnMenuItemClickListener(item -> {
            onItemSelected(item);
            return true;
        });
        popup.show();
    }

    /**
     * Matches the clicked title case-insensitively against the string resources used to build the
     * menu. The lost-reason card is hidden first and shown again only if a lost reason is entered.
     * Lost defers both the label and the host call to the reason dialog.
     */
    private void onItemSelected(MenuItem item) {
        cvLostReason.setVisibility(View.GONE);
        if (item.getTitle().toString().equalsIgnoreCase(getString(R.string.deal_won))) {
            metStatus.setText(item.getTitle());
            ((DealDetailsActivity) activity).changeDealStatus(Constants.DealStatus.DEAL_WON, "");
        } else if (item.getTitle().toString().equalsIgnoreCase(getString(R.string.deal_lost))) {
            showLostPopup();
        } else if (item.getTitle().toString().equalsIgnoreCase(getString(R.string.reopen))) {
            metStatus.setText(getString(R.string.deal_open));
            ((DealDetailsActivity) activity).changeDealStatus(Constants.DealStatus.DEAL_OPEN, "");
        } else if (item.getTitle().toString().equalsIgnoreCase(getString(R.string.delete))) {
            metStatus.setText(item.getTitle());
            ((DealDetailsActivity) activity).changeDealStatus(Constants.DealStatus.DEAL_DELETED, "");
        }
    }

    /**
     * Reuses the single-field layout_edittext dialog and relabels its email field as a reason.
     * Cancel closes without any status change. Submit always sends DEAL_LOST with the trimmed
     * text, even when that text is empty, but shows the reason card only when some text was
     * entered.
     */
    public void showLostPopup() {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.layout_edittext);
        // The transparent window background lets the layout's own background show, and the width
        // fills the screen.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);

        TextView tvHeader = dialog.findViewById(R.id.tvHeader);
        MaterialEditText metEmail = dialog.findViewById(R.id.metEmail);
        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        Button btnSubmit = dialog.findViewById(R.id.btnSubmit);
        tvHeader.setText(getString(R.string.enter_lost_reason));
        metEmail.setHint(getString(R.string.enter_reason));
        metEmail.setFloatingLabelText(getString(R.string.enter_reason));
        metEmail.setInputType(InputType.TYPE_CLASS_TEXT);

        btnCancel.setOnClickListener(v -> {
            Utils.hideSoftKeyboard(activity, metEmail);
            dialog.dismiss();
        });

        btnSubmit.setOnClickListener(view -> {
            Utils.hideSoftKeyboard(activity, metEmail);
            dialog.dismiss();
            metStatus.setText(getString(R.string.deal_lost));
            if (!metEmail.getText().toString().trim().isEmpty()) {
                cvLostReason.setVisibility(View.VISIBLE);
                metLostReason.setText(metEmail.getText().toString().trim());
            }
            ((DealDetailsActivity) activity).changeDealStatus(Constants.DealStatus.DEAL_LOST, metEmail.getText().toString().trim());
        });
        dialog.show();
    }

    /**
     * Adds the typed text as a deletable dark-grey tag and clears the field. Empty or blank input
     * adds nothing. Neither the add nor the delete listener set here calls showActionButtons.
     */
    private void addTag() {
        String tag = metTag.getText().toString().trim();
        if (tag.isEmpty())
            return;
        tagGroup.setVisibility(View.VISIBLE);
        metTag.setText("");
        com.cunoraz.tagview.Tag t = new com.cunoraz.tagview.Tag(tag);
        t.isDeletable = true;
        t.layoutColor = ContextCompat.getColor(activity, R.color.dark_grey);
        tagGroup.addTag(t);
        handleTagsUI();
        tagGroup.setOnTagDeleteListener((view, tag1, position) -> {
            view.remove(position);
            handleTagsUI();
        });
    }

    /**
     * Hides the tag view whenever its last tag is removed.
     */
    private void handleTagsUI() {
        if (tagGroup.getTags().size() > 0)
            tagGroup.setVisibility(View.VISIBLE);
        else
            tagGroup.setVisibility(View.GONE);
    }

    /**
     * A null tag means user input: the text is taken from metTag and the save bar is re-evaluated.
     * A non-null tag comes from setTags while loading stored tags, so it skips showActionButtons
     * and loading does not show the save bar. Deleting any tag re-evaluates the bar.
     */
    private void addTag(com.cunoraz.tagview.Tag tag) {
        boolean userDefined = false;
        if (tag == null) {
            String tag1 = metTag.getText().toString().trim();
            if (tag1.isEmpty())
                return;
            metTag.setText("");
            tag = new com.cunoraz.tagview.Tag(tag1);
            userDefined = true;
        }
        tag.isDeletable = true;
        tag.layoutColor = ContextCompat.getColor(activity, R.color.dark_grey);
        tagGroup.addTag(tag);
        handleTagsUI();
        tagGroup.setOnTagDeleteListener((view, tag1, position) -> {
            view.remove(position);
            handleTagsUI();
            showActionButtons();
        });
        if (userDefined)
            showActionButtons();
    }

    /**
     * Rebuilds the tag view from the stored JSON array, whose objects carry tag_name and tag_id. A
     * null or empty string leaves the view empty. On a parse error, tags already added stay and
     * the rest are skipped.
     */
    private void setTags() {
        tagGroup.removeAll();
        String strTags = dealDetail.getDealData().getTags();
        if (strTags == null)
            strTags = "";
        if (!strTags.isEmpty()) {
            try {
                JSONArray tags = new JSONArray(strTags);
                for (int i = 0; i < tags.length(); i++) {
                    JSONObject tag = tags.getJSONObject(i);
                    String tagName = tag.getString("tag_name");
                    // Only the shown text is shortened. For example, a 30-character name becomes
                    // its first 22 characters plus "...", 25 in all, while a name of exactly 25
                    // characters is kept whole.
                    if (tagName != null && tagName.length() > 25) {
                        tagName = tagName.substring(0, 22) + "...";
                    }
                    com.cunoraz.tagview.Tag t = new com.cunoraz.tagview.Tag(tagName);
                    // Keeping the stored id on the view tag lets getFullTagName recover the
                    // untruncated name for comparisons and saving.
                    t.id = tag.getInt("tag_id");
                    addTag(t);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the stored tag names. Because the list is local to the try, a parse error anywhere
     * discards every name already read and returns an empty list.
     */
    private ArrayList<String> getOldTags() {
        String strTags = dealDetail.getDealData().getTags();
        if (strTags == null)
            return new ArrayList<>();
        if (!strTags.isEmpty()) {
            try {
                ArrayList<String> oldTags = new ArrayList<>();
                JSONArray tags = new JSONArray(strTags);
                for (int i = 0; i < tags.length(); i++) {
                    JSONObject tag = tags.getJSONObject(i);
                    String tagName = tag.getString("tag_name");
                    oldTags.add(tagName);
                }
                return oldTags;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new ArrayList<String>();
    }

    /**
     * Same parse as getOldTags, but it keeps each id as a string alongside the name, which is what
     * getFullTagName matches against. A parse error also yields an empty list.
     */
    private ArrayList<Tag> getOldTagsWithIds() {
        String strTags = dealDetail.getDealData().getTags();
        if (strTags == null)
            return new ArrayList<>();
        if (!strTags.isEmpty()) {
            try {
                ArrayList<Tag> oldTags = new ArrayList<>();
                JSONArray tags = new JSONArray(strTags);
                for (int i = 0; i < tags.length(); i++) {
                    JSONObject tag = tags.getJSONObject(i);
                    Tag oldTag = new Tag();
                    int id = tag.getInt("tag_id");
                    String tagName = tag.getString("tag_name");
                    oldTag.setTagId(String.valueOf(id));
                    oldTag.setTagName(tagName);
                    oldTags.add(oldTag);
                }
                return oldTags;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new ArrayList<>();
    }

    /**
     * Unlike getOldTags, a parse error here returns the names read before the failure, because the
     * list is created outside the try.
     */
    private ArrayList<String> getOldTagsList() {
        ArrayList<String> oldTags = new ArrayList<>();
        String strTags = dealDetail.getDealData().getTags();
        if (strTags == null)
            return oldTags;
        if (!strTags.isEmpty()) {
            try {
                JSONArray tags = new JSONArray(strTags);
                for (int i = 0; i < tags.length(); i++) {
                    JSONObject tag = tags.getJSONObject(i);
                    String tagName = tag.getString("tag_name");
                    oldTags.add(tagName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return oldTags;
    }

    /**
     * Names of the tags in the tag view, in view order. A stored tag gives its full stored name,
     * not the shortened one shown.
     */
    private ArrayList<String> getNewTagsList() {
        ArrayList<String> newTags = new ArrayList<>();
        try {
            List<com.cunoraz.tagview.Tag> newTagsWithIds = tagGroup.getTags();
            for (com.cunoraz.tagview.Tag tag : newTagsWithIds) {
                newTags.add(getFullTagName(tag));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newTags;
    }

    /**
     * Ties the city field to the country field: a country edit resets the city, and city input
     * loads that country's cities on demand.
     */
    private void handleCountryCity() {
        actCountry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The city text is reset before the cache is cleared, so this setText runs the
                // city watcher below against the old cache. The city field is disabled whenever
                // the country text is blank.
                actCity.setText("");
                mCities.clear();
                if (actCountry.getText().toString().trim().isEmpty()) {
                    actCity.setEnabled(false);
                } else {
                    actCity.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                showActionButtons();
            }
        });

        actCity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Cities are fetched only while the cache is empty and some country is typed.
                // Further city keystrokes reuse the fetched list until a country edit clears it.
                if (mCities.isEmpty()) {
                    if (!actCountry.getText().toString().isEmpty()) {
                        getCities();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                showActionButtons();
            }
        });
    }

    /**
     * Compares each editable value with the stored deal and returns true at the first difference.
     * Text fields compare ignoring case. An exception at any step is caught and the method returns
     * false.
     */
    public boolean checkIfDataUpdated() {
        try {
            if (!metTitle.getText().toString().equalsIgnoreCase(dealDetail.getDealData().getName()))
                return true;

            if (!selectedPipeline.getPipelineId().equalsIgnoreCase(dealDetail.getPipeline().getPipelineId()))
                return true;

            // Stages compare by numeric id, so picking the stage already stored counts as no
            // change.
            if (selectedStage.getStageId() != dealDetail.getDealData().getDealStage())
                return true;

            if (!assignTo.equalsIgnoreCase(dealDetail.getDealData().getAssignTo()))
                return true;

            if (!metEstimatedWorth.getText().toString().equalsIgnoreCase(dealDetail.getDealData().getEstimatedWorth()))
                return true;

            if (selectedCurrency.getCurrencyId() != dealDetail.getDealData().getCurrencyId())
                return true;

            if (closureDateUpdated())
                return true;

            if (followersUpdated())
                return true;

            if (!metOrgName.getText().toString().equalsIgnoreCase(dealDetail.getDealData().getOrganisation().getName()))
                return true;

            if (!metOrgAddress.getText().toString().equalsIgnoreCase(dealDetail.getDealData().getOrganisation().getAddress()))
                return true;

            // The "NA" placeholder never counts as a change. For example, a stored empty country
            // is shown as "NA" by setOrganizationInfo, and that text is not reported.
            if (!actCountry.getText().toString().equalsIgnoreCase(dealDetail.getDealData().getOrganisation().getCountry()) && !actCountry.getText().toString().equalsIgnoreCase("NA"))
                return true;

            if (!actCity.getText().toString().equalsIgnoreCase(dealDetail.getDealData().getOrganisation().getCity()) && !actCity.getText().toString().equalsIgnoreCase("NA"))
                return true;

            // Tags compare by full names, not truncated ones. Old [a, b] against new [b, a] has
            // equal size and containment, so it is no change. Order does not matter.
            ArrayList<String> oldTags = getOldTagsList();
            ArrayList<String> newTags = getNewTagsList();
            if (oldTags.size() != newTags.size())
                return true;

            if (!newTags.containsAll(oldTags))
                return true;

            if (customFieldsUpdated())
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Drops all edits by refilling from the host's current DealDetail, then hides the save bar
     * directly instead of re-checking.
     */
    public void onCancelClick() {
        setAboutDeal(((DealDetailsActivity) activity).dealDetail);
        clearFocus();
        hideActionButtons();
    }

    public void onSaveClick() {
        metTag.setCursorVisible(false);
        metEstimatedWorth.setCursorVisible(false);
        // validate runs first, and the host's custom-field validation runs only if validate
        // passes, because of the short-circuit.
        if (validate() && ((DealDetailsActivity) activity).validateCustomFields(llCustomFields, customFields))
            save();
    }

    /**
     * Only a successful assignee pick is handled. The SearchedUser under the "user" extra supplies
     * both the id kept in assignTo and the name shown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.RequestCodes.REQUEST_ASSIGNEE && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            SearchedUser user = (SearchedUser) bundle.getSerializable("user");
            assignTo = user.getUserId();
            metAssignTo.setText(user.getName());
            showActionButtons();
        }
    }

    /**
     * True only when the country text is a real change. Blank text, "NA" over a stored empty
     * country, or the stored country in any case all return false.
     */
    private boolean checkCountry() {
        if (actCountry.getText().toString().trim().isEmpty())
            return false;
        Organisation organisation = getOrganization();

        if (actCountry.getText().toString().trim().equalsIgnoreCase("NA") && organisation.getCountry().isEmpty()) {
            return false;
        }

        if (actCountry.getText().toString().trim().equalsIgnoreCase(organisation.getCountry())) {
            return false;
        }
        return true;
    }

    /**
     * Same rule as checkCountry, applied to the city text and the stored city.
     */
    private boolean checkCity() {
        if (actCity.getText().toString().trim().isEmpty())
            return false;
        Organisation organisation = getOrganization();

        if (actCity.getText().toString().trim().equalsIgnoreCase("NA") && organisation.getCity().isEmpty()) {
            return false;
        }

        if (actCity.getText().toString().trim().equalsIgnoreCase(organisation.getCity())) {
            return false;
        }
        return true;
    }

    /**
     * Each failing rule shows its own message and returns false at once, so only the first problem
     * is reported.
     */
    private boolean validate() {

        ModuleSettings moduleSettings = CommonData.getModuleSettings();

        if (metTitle.getText().toString().trim().isEmpty()) {
            String str = getString(R.string.field_required);
            // The "1$" marker in the required-field text is replaced by the deal label, a space
            // and the title label, for example "Deal" and "Title" giving "Deal Title".
            str = str.replace("1$", "" + (moduleSettings.getDeal().getValue() + " " + moduleSettings.getDealTitle().getValue()));
            Utils.snackBar(activity, str);
            return false;
        }

        // The date check runs only after a pick. If the picked day formats the same as today, it
        // passes even though its midnight time is already past. Any other day must be later than
        // the current moment, which every future midnight is.
        if (closureDateUpdated) {
            String str = metClosureDate.getText().toString();
            String currentDate = getFormattedDate(Calendar.getInstance().getTimeInMillis(), "dd MMMM yyyy");
            if (!currentDate.equalsIgnoreCase(str)) {
                if (myCalendar.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
                    metClosureDate.setError(getString(R.string.error_should_be_greater_than_current_time));
                    return false;
                }
            }
        }

        // A changed country must match one of the fetched country names, ignoring case and
        // surrounding spaces. The check is skipped while no countries are loaded.
        if (checkCountry() && countries != null) {
            boolean found = false;
            for (Country country : countries) {
                if (actCountry.getText().toString().trim().equalsIgnoreCase(country.getCountryName().trim())) {
                    found = true;
                }
            }
            if (!found) {
                Utils.snackBar(activity, "Please enter valid country!");
                return false;
            }
        }

        // The city must be one of the names last fetched into mCities, ignoring case and outer
        // spaces. While mCities is empty, any changed city is rejected.
        if (checkCity()) {
            boolean found = false;
            for (String s : mCities) {
                if (actCity.getText().toString().trim().equalsIgnoreCase(s)) {
                    found = true;
                }
            }

            if (!found) {
                Utils.snackBar(activity, "Please enter valid city!");
                return false;
            }
        }

        return true;
    }

    /**
     * Loads users once. Later openings reuse the cached list with its flags.
     */
    private void onChooseFollowers() {
        if (users == null)
            getAllUsers(true);
        else
            chooseFollowers();
    }

    /**
     * On success, existing followers are marked first, then either the followers dialog or the
     * owner popup opens, depending on the flag. A failed request opens nothing.
     */
    private void getAllUsers(final boolean showFollowersPopup) {
        UserData userdata = CommonData.getUserData();
        CommonParams commonParams = new CommonParams.Builder(activity)
                .add("user_id", userdata.getUserId())
                .add("access_token", userdata.getAccessToken())
                .add("role", userdata.getRole())
                .build();
        RestClient.getApiInterface(activity).getAllUsers(commonParams.getMap()).enqueue(new ResponseResolverArray<GetAllUsersResponse>(activity, false, false) {
            @Override
            public void success(final GetAllUsersResponse getAllUsersResponse) {
                users = getAllUsersResponse.getData();
                setStatusOfUsers();
                if (showFollowersPopup)
                    chooseFollowers();
                else
                    showUsersPopup();
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }

    /**
     * Loads users from the sub-users endpoint instead, converting the generic reply into a
     * UserResponse. The follow-up is the same as in getAllUsers, and a conversion error opens
     * nothing.
     */
    private void getSubUsers(final boolean showFollowersPopup) {
        UserData userdata = CommonData.getUserData();
        CommonParams commonParams = new CommonParams.Builder(activity)
                .add("user_id", userdata.getUserId())
                .add("access_token", userdata.getAccessToken())
                .add("role", userdata.getRole())
                .add("jungle_auth_id", userdata.getJungleAuthId())
                .add("is_send_followers", "0")
                .add("device_type", "1")
                .build();
        RestClient.getApiInterface(activity).getSubUsers(commonParams.getMap()).enqueue(new ResponseResolver<BaseModel>(activity, true, true) {
            @Override
            public void success(final BaseModel baseModel) {
                try {
                    UserResponse response = baseModel.toResponseModel(UserResponse.class);
                    users = response.getUserModels();
                    setStatusOfUsers();
                    if (showFollowersPopup)
                        chooseFollowers();
                    else
                        showUsersPopup();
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
     * Marks each user who is a current follower as both selected and chosen, matching ids
     * case-insensitively. It only ever sets these flags to true.
     */
    private void setStatusOfUsers() {
        for (int i = 0; i < users.size(); i++) {
            UserModel user = users.get(i);
            for (int j = 0; j < dealDetail.getFollowers().size(); j++) {
                Follower follower = dealDetail.getFollowers().get(j);
                if (user.getUserId().equalsIgnoreCase(follower.getId())) {
                    users.get(i).setSelected(true);
                    users.get(i).setChoosen(true);
                    break;
                }
            }
        }
    }

    /**
     * The menu item id is the index into users, which lets the click handler fetch the same user
     * back.
     */
    private void showUsersPopup() {
        PopupMenu popup = new PopupMenu(activity, metAssignTo);
        for (int i = 0; i < users.size(); i++)
            popup.getMenu().add(0, i, i, users.get(i).getName());
        popup.show();
        popup.setOnMenuItemClickListener(item -> {
            assignTo = users.get(item.getItemId()).getUserId();
            metAssignTo.setText(users.get(item.getItemId()).getName());
            showActionButtons();
            return true;
        });
    }

    /**
     * Sorts users by name case-insensitively, in place. In the dialog, isChoosen holds unconfirmed
     * picks and isSelected holds confirmed ones. Closing or cancelling copies selected back to
     * chosen, and Done copies chosen to selected.
     */
    private void chooseFollowers() {
        Collections.sort(users, new Comparator<UserModel>() {
            @Override
            public int compare(final UserModel object1, final UserModel object2) {
                return object1.getName().compareToIgnoreCase(object2.getName());
            }
        });

        // custom dialog
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.layout_choose_followers);
        dialog.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        RecyclerView rvData = dialog.findViewById(R.id.rvData);
        adapter = new ChooseFollowersAdapter(activity, users);
        rvData.setLayoutManager(new LinearLayoutManager(activity));
        rvData.setAdapter(adapter);
        TextView tvError = dialog.findViewById(R.id.tvError);
        TextView tvSelectFollowers = dialog.findViewById(R.id.tvSelectFollowers);
        tvSelectFollowers.setVisibility(View.GONE);
        tvSelectFollowers.setText(getString(R.string.select) + " " + CommonData.getModuleSettings().getDealFollowers().getValue());

        ((ImageView) dialog.findViewById(R.id.ivCancel)).setOnClickListener(v -> {
            // Restores every user's chosen flag from its confirmed state, so picks made in this
            // visit are dropped.
            for (int i = 0; i < users.size(); i++) {
                users.get(i).setChoosen(users.get(i).isSelected());
                dialog.dismiss();
            }
        });

        // Search runs on the keyboard search action and again on every text change. Both paths
        // filter the cached list, so no request is sent.
        final EditText etSearch = dialog.findViewById(R.id.etSearch);
        etSearch.setVisibility(View.VISIBLE);
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                getSearchResults(etSearch.getText().toString().trim(), tvError);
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
                getSearchResults(s.toString(), tvError);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Done
        Button btnDone = dialog.findViewById(R.id.btnSelect);
        // Confirms the picks, rebuilds newFollowers and writes the names joined with ", " into the
        // field. Only then does the change check see the new follower set.
        btnDone.setOnClickListener(v -> {
            newFollowers.clear();
            String followers = "";
            for (int i = 0; i < users.size(); i++) {
                users.get(i).setSelected(users.get(i).isChoosen());
                if (users.get(i).isSelected()) {
                    newFollowers.add(users.get(i));
                    if (followers.isEmpty())
                        followers = users.get(i).getName();
                    else
                        followers = followers + ", " + users.get(i).getName();
                }
            }
            metFollowers.setText(followers);

            showActionButtons();

            dialog.dismiss();
        });
        // Back or outside-touch cancellation drops the unconfirmed picks, the same as the close
        // icon.
        dialog.setOnCancelListener(dialog1 -> {
            for (int i = 0; i < users.size(); i++) {
                users.get(i).setChoosen(users.get(i).isSelected());
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Blank input restores the full list. Otherwise, users whose names contain the text
     * case-insensitively are shown, and the error text appears only when none match.
     */
    private void getSearchResults(String s, TextView tvError) {
        if (s.trim().isEmpty()) {
            adapter.setData(users);
            tvError.setVisibility(View.INVISIBLE);
            return;
        }

        searchedUsers = new ArrayList<>();
        for (UserModel user : users) {
            if (user.getName().toLowerCase().contains(s.toLowerCase()))
                searchedUsers.add(user);
        }

        adapter.setData(searchedUsers);

        if (searchedUsers.size() == 0) {
            tvError.setVisibility(View.VISIBLE);
        } else {
            tvError.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only active stages get menu items, but each item id is the stage's index in the full list,
     * so the click maps back to the right stage even with gaps. With no selected pipeline, nothing
     * opens.
     */
    private void showStagesPopup() {
        if (selectedPipeline == null)
            return;
        PopupMenu popup = new PopupMenu(activity, metSelectedStage);
        for (int i = 0; i < selectedPipeline.getStages().size(); i++) {
            if (selectedPipeline.getStages().get(i).isActive() == 1)
                popup.getMenu().add(0, i, i, selectedPipeline.getStages().get(i).getTitle());
        }
        popup.show();
        popup.setOnMenuItemClickListener(item -> {
            selectedStage = selectedPipeline.getStages().get(item.getItemId());
            metSelectedStage.setText(selectedPipeline.getStages().get(item.getItemId()).getTitle());
            showActionButtons();
            return true;
        });
    }

    /**
     * Items are indexed into pipelines. A pick clears the stage text, while selectedStage keeps
     * its earlier value until a stage is chosen from the stage popup.
     */
    private void showPipelinesPopup() {
        PopupMenu popup = new PopupMenu(activity, metPipeline);
        for (int i = 0; i < pipelines.size(); i++)
            popup.getMenu().add(0, i, i, pipelines.get(i).getTitle());
        popup.show();
        popup.setOnMenuItemClickListener(item -> {
            String previousPipeline = selectedPipeline.getPipelineId();
            selectedPipeline = pipelines.get(item.getItemId());
            metPipeline.setText(selectedPipeline.getTitle());
            metSelectedStage.setText("");
            showActionButtons();
            previousPipeline.equalsIgnoreCase(selectedPipeline.getPipelineId());
            return true;
        });
    }

    /**
     * After the fetch, the fetched pipeline with the same id replaces selectedPipeline, so the
     * stage popup lists the fetched stages. A failed request opens nothing.
     */
    private void viewPipelines(final boolean showPipelines) {
        UserData userdata = CommonData.getUserData();
        CommonParams commonParams = new CommonParams.Builder(activity)
                .add("user_id", userdata.getUserId())
                .add("domain", userdata.getDomain())
                .add("role", userdata.getRole())
                .add("access_token", userdata.getAccessToken())
                .add("device_type", "1")
                .build();
        RestClient.getApiInterface(activity).viewPipelines(commonParams.getMap()).enqueue(new ResponseResolverArray<PipelineResponse>(activity, false, false) {
            @Override
            public void success(final PipelineResponse pipelineResponse) {
                pipelines = pipelineResponse.getData();
                for (Pipeline pipeline : pipelines) {
                    if (pipeline.getId().equals(selectedPipeline.getId())) {
                        selectedPipeline = pipeline;
                        break;
                    }
                }

                if (showPipelines)
                    showPipelinesPopup();
                else
                    showStagesPopup();
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }

    /**
     * Finds every view once, sets fixed visibility and colours, and attaches the tag suggestion
     * watcher.
     */
    private void initViews(View view) {
        ivEdit = view.findViewById(R.id.ivEdit);
        metTitle = view.findViewById(R.id.metTitle);
        metSource = view.findViewById(R.id.metSource);
        metMedium = view.findViewById(R.id.metMedium);
        metOrgName = view.findViewById(R.id.metOrgName);
        metReason = view.findViewById(R.id.metReason);
        metOrgAddress = view.findViewById(R.id.metOrgAddress);
        metEstimatedWorth = view.findViewById(R.id.metEstimatedWorth);
        metCurrency = view.findViewById(R.id.metCurrency);
        metFollowers = view.findViewById(R.id.metFollowers);
        metAssignTo = view.findViewById(R.id.metAssignTo);
        metContactEmail = view.findViewById(R.id.metContactEmail);
        metPipeline = view.findViewById(R.id.metPipeline);
        metCreatedAt = view.findViewById(R.id.metCreatedAt);
        metOffset = view.findViewById(R.id.metOffset);
        metClosureDate = view.findViewById(R.id.metClosureDate);
        metSelectedStage = view.findViewById(R.id.metSelectedStage);
        tvSave = view.findViewById(R.id.tvSave);
        tvCancel = view.findViewById(R.id.tvCancel);
        btnSave = view.findViewById(R.id.btnSave);
        btnCancel = view.findViewById(R.id.btnCancel);
        metDummy = view.findViewById(R.id.metDummy);
        actCountry = view.findViewById(R.id.actCountry);
        actCity = view.findViewById(R.id.actCity);
        tvAddTag = view.findViewById(R.id.tvAddTag);
        metTag = view.findViewById(R.id.metTag);
        tagGroup = view.findViewById(R.id.tag_view);
        rlSave = view.findViewById(R.id.rlSave);
        llAction = view.findViewById(R.id.llAction);
        tilCity = view.findViewById(R.id.tilCity);
        tilCountry = view.findViewById(R.id.tilCountry);
        cvLostReason = view.findViewById(R.id.cvLostReason);
        metStatus = view.findViewById(R.id.metStatus);
        metLostReason = view.findViewById(R.id.metLostReason);
        cbHot = view.findViewById(R.id.cbHot);
        llOrganisation = view.findViewById(R.id.llOrganisation);
        llContact = view.findViewById(R.id.llContact);
        cvReason = view.findViewById(R.id.cvReason);
        llCustomFields = view.findViewById(R.id.llCustomFields);
        scrollView = view.findViewById(R.id.scrollView);
        tilTag = view.findViewById(R.id.tilTag);

        // The contact block stays hidden and the organisation block is shown on this tab.
        cvReason.setVisibility(View.GONE);
        metContactEmail.setVisibility(View.VISIBLE);
        view.findViewById(R.id.metContactPhone).setVisibility(View.VISIBLE);
        llContact.setVisibility(View.GONE);
        llOrganisation.setVisibility(View.VISIBLE);

        // Grey text marks the fields that are shown but never made editable here.
        metCreatedAt.setTextColor(ContextCompat.getColor(activity, R.color.medium_grey));
        metMedium.setTextColor(ContextCompat.getColor(activity, R.color.medium_grey));
        metSource.setTextColor(ContextCompat.getColor(activity, R.color.medium_grey));
        metOffset.setTextColor(ContextCompat.getColor(activity, R.color.medium_grey));

        // The back arrow rotated by 180 degrees points forward and serves as the end icon of the
        // owner field.
        Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.ic_back_arrow_vector);
        drawable = Utils.getRotateDrawable(drawable, 180f);
        metAssignTo.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
                null,
                drawable,
                null);

        // The "1$" marker in the tag hint is replaced by the configured tags label.
        String tags = activity.getString(R.string.enter_tags);
        tags = tags.replace("1$", CommonData.getModuleSettings().getDealTags().getValue());
        tilTag.setHint(tags);
        // Every change to the tag text sends a new suggestion request with the current text.
        metTag.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                getAllTags(charSequence);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Fills the screen only if no deal has been shown yet. Once setAboutDeal has run, later
     * refreshes leave the user's edits untouched.
     */
    public void refresh(DealDetail dealDetail) {
        if (!dataSetOnUI)
            setAboutDeal(dealDetail);
    }

    /**
     * A null deal changes nothing. The custom fields load through the host, and their callback
     * stores the list and re-checks for changes as fields are edited. The try block fills the rest
     * in order, so an exception stops at that step and leaves the later fields as they were.
     */
    public void setAboutDeal(DealDetail dealDetail) {
        if (dealDetail == null)
            return;

        ((DealDetailsActivity) activity).loadCustomFields(llCustomFields, Constants.CustomFieldEntityModule.DEAL, "" + ((DealDetailsActivity) activity).dealId, scrollView,
                new BaseActivity.CustomFieldsCallback() {
                    @Override
                    public void onLoadCustomFields(final ArrayList<CustomField> customFields1) {
                        customFields = customFields1;
                    }

                    @Override
                    public void checkForUpdate() {
                        showActionButtons();
                    }
                });
        ivEdit.setVisibility(View.VISIBLE);
        // Stored before any helper runs, since getStage, getFollowersStr, setTags and the status
        // text all read this field.
        this.dealDetail = dealDetail;
        DealData dealData = dealDetail.getDealData();
        dataSetOnUI = true;
        try {
            metTitle.setText(FormatterUtils.getInstance().getName(dealData.getName()));
            metSource.setText(FormatterUtils.getInstance().getName(dealData.getDealSource()));
            metMedium.setText(FormatterUtils.getInstance().getName(dealData.getMedium()));
            if (dealDetail.getPipeline() != null)
                ((MaterialEditText) view.findViewById(R.id.metPipeline)).setText(FormatterUtils.getInstance().getName(dealDetail.getPipeline().getTitle()));
            ((MaterialEditText) view.findViewById(R.id.metSelectedStage)).setText(FormatterUtils.getInstance().getName(((DealDetailsActivity) activity).getDealStage()));
            ((MaterialEditText) view.findViewById(R.id.metEstimatedWorth)).setText(Utils.getFormattedDecimals(Float.parseFloat(dealDetail.getDealData().getEstimatedWorth())));
            // A stored closure of 0 means no date and shows an empty field.
            if (dealData.getEstimatedDateOfClosure() == 0)
                ((MaterialEditText) view.findViewById(R.id.metClosureDate)).setText("");
            else
                ((MaterialEditText) view.findViewById(R.id.metClosureDate)).setText(getFormattedDate(dealData.getEstimatedDateOfClosure(), "dd MMMM yyyy"));
            // A team suffix is added only when teams are enabled in the first settings entry and
            // the user is not a member. For example, owner "Sam" with team "North" shows
            // "Sam(North)", and an empty team adds nothing.
            String team = "";
            if (CommonData.getUserData().getBoSettings().get(0).getTeamsEnabled() == 1) {
                if (CommonData.getUserData().getRole() != Constants.Roles.MEMBER) {
                    team = dealDetail.getDealData().getTeamName();
                    if (!team.isEmpty())
                        team = "(" + team + ")";
                }
            }
            ((MaterialEditText) view.findViewById(R.id.metAssignTo)).setText(dealDetail.getDealData().getAssignToName() + team);
            ((MaterialEditText) view.findViewById(R.id.metCreatedAt)).setText(getFormattedDate(dealData.getCreatedAt(), "MM/dd/yyyy hh:mm a"));
            // getFollowersStr also resets oldFollowers and newFollowers to the stored set, which
            // restarts follower change tracking.
            metFollowers.setText(getFormattedString(getFollowersStr(), true));
            setContactInfo();
            setOrganizationInfo();
            // The currency model is resolved from the stored id so that later checks compare
            // against its getCurrencyId.
            selectedCurrency = Utils.getCurrencyModel(dealData.getCurrencyId());
            metCurrency.setText(selectedCurrency.getSymbol());
            assignTo = dealDetail.getDealData().getAssignTo();
            selectedPipeline = dealDetail.getPipeline();
            // Also sets selectedStage to the stored stage, which the change check and save read.
            getStage(true);
            // Focus is cleared and the save bar is hidden after the fill, so the screen starts in
            // its unchanged state.
            clearFocus();
            hideActionButtons();
            setTags();
            // Calling setChecked from here fires the hot listener whenever the value changes,
            // which happens after the first fill once that listener is attached.
            cbHot.setChecked(dealData.getDealScore() == Constants.DealScore.DEAL_HOT);
            metStatus.setText(getDealStatusString());
            // The lost reason comes from the description and is shown only for lost deals with a
            // non-empty description.
            if (dealData.getDealStatus() == Constants.DealStatus.DEAL_LOST) {
                if (dealData.getDescription().isEmpty()) {
                    cvLostReason.setVisibility(View.GONE);
                } else {
                    cvLostReason.setVisibility(View.VISIBLE);
                    metLostReason.setText(FormatterUtils.getInstance().getName(dealData.getDescription()));
                }
            } else {
                cvLostReason.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the stored status to its label. Any value not listed shows as open.
     */
    private String getDealStatusString() {
        switch (dealDetail.getDealData().getDealStatus()) {
            case Constants.DealStatus.DEAL_OPEN:
                return getString(R.string.deal_open);
            case Constants.DealStatus.DEAL_DELETED:
                return getString(R.string.deal_deleted);
            case Constants.DealStatus.DEAL_LOST:
                return getString(R.string.deal_lost);
            case Constants.DealStatus.DEAL_WON:
                return getString(R.string.deal_won);
        }
        return getString(R.string.deal_open);
    }

    /**
     * Finds the stored stage by id in the stored pipeline and returns its title, or "" when there
     * is no pipeline or no match. With setSelected true, it also sets selectedStage.
     */
    private String getStage(final boolean setSelected) {
        int stageId = dealDetail.getDealData().getDealStage();
        if (dealDetail.getPipeline() == null)
            return "";
        for (Stage stage : dealDetail.getPipeline().getStages()) {
            if (stage.getStageId() == stageId) {
                if (setSelected)
                    selectedStage = stage;
                return stage.getTitle();
            }
        }
        return "";
    }

    /**
     * Formats with the device's default locale and time zone. Both the display and the change
     * checks use the "dd MMMM yyyy" pattern, so they match only when they run under the same
     * settings.
     */
    private String getFormattedDate(final long timeInMillis, final String format) {
        final SimpleDateFormat sdf = new SimpleDateFormat(format);
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        return sdf.format(calendar.getTime());
    }

    /**
     * Returns the follower names joined with ", ". As a side effect, it resets oldFollowers to the
     * stored followers and newFollowers to UserModel copies of them, so both sets start equal.
     */
    private String getFollowersStr() {
        oldFollowers.clear();
        newFollowers.clear();
        String followers = "";
        for (Follower follower : dealDetail.getFollowers()) {
            oldFollowers.add(follower);
            newFollowers.add(generateFollower(follower.getId(), follower.getName()));
            if (followers.isEmpty())
                followers = follower.getName();
            else
                followers = followers + ", " + follower.getName();
        }
        return followers;
    }

    /**
     * Builds a UserModel with only id and name, which is enough for followersUpdated and the
     * history entries.
     */
    private UserModel generateFollower(String userId, String userName) {
        UserModel follower = new UserModel();
        follower.setUserId(userId);
        follower.setName(userName);
        return follower;
    }

    /**
     * Does nothing without a contact. The emails and phones are each joined with ", ", and "NA" is
     * shown when the result is empty.
     */
    private void setContactInfo() {
        ContactModel contactModel = dealDetail.getDealData().getContactDetails();
        if (contactModel == null)
            return;
        ((MaterialEditText) view.findViewById(R.id.metContactName)).setText(contactModel.getName());
        metContactEmail.setText("" + getFormattedString(getContactEmail()));
        ((MaterialEditText) view.findViewById(R.id.metContactPhone)).setText("" + getFormattedString(getContactPhone()));
    }

    /**
     * Reads through getOrganization, so a deal with no organisation shows "NA" in the name, city
     * and country fields. The city box is enabled only when a country is shown.
     */
    private void setOrganizationInfo() {
        Organisation organisation = getOrganization();
        ((MaterialEditText) view.findViewById(R.id.metOrgName)).setText("" + getFormattedString(organisation.getName()));
        ((MaterialEditText) view.findViewById(R.id.metOrgAddress)).setText("" + getFormattedString(organisation.getAddress()));
        ((MaterialEditText) view.findViewById(R.id.metOrgCity)).setText("" + getFormattedString(organisation.getCity()));
        ((MaterialEditText) view.findViewById(R.id.metOrgCountry)).setText("" + getFormattedString(organisation.getCountry()));
        ((MaterialEditText) view.findViewById(R.id.metOffset)).setText(DateUtils.getInstance().getTimeFromOffset(organisation.getOffset()));
        actCountry.setText(getFormattedString(organisation.getCountry()));
        actCity.setText(getFormattedString(organisation.getCity()));
        if (actCountry.getText().toString().trim().isEmpty()) {
            actCity.setEnabled(false);
        } else {
            actCity.setEnabled(true);
        }
    }

    private String getFormattedString(String string) {
        return getFormattedString(string, false);
    }

    /**
     * Null or blank input returns the placeholder. For the followers field, that placeholder is
     * the "none following" text plus a space and the deal label instead of "NA".
     */
    private String getFormattedString(String string, boolean followers) {
        String str = "NA";
        if (followers)
            str = activity.getString(R.string.none_following_deal) + " " + CommonData.getModuleSettings().getDeal().getValue();
        if (string == null)
            return str;
        else if (string.trim().isEmpty())
            return str;
        else
            return string;
    }

    /**
     * Joins all contact phones with ", ". An empty list gives "", which the caller shows as "NA".
     */
    private String getContactPhone() {
        String phone = "";
        ArrayList<Phone> phones = dealDetail.getDealData().getContactDetails().getPhones();
        if (phones.size() > 0) {
            for (Phone contactPhone : phones) {
                if (phone.isEmpty())
                    phone = contactPhone.getPhone();
                else
                    phone = phone + ", " + contactPhone.getPhone();
            }
        }
        return phone;
    }

    /**
     * Joins all contact emails with ", ", the same way as getContactPhone.
     */
    private String getContactEmail() {
        String email = "";
        ArrayList<Email> emails = dealDetail.getDealData().getContactDetails().getEmails();
        if (emails.size() > 0) {
            for (Email contactEmail : emails) {
                if (email.isEmpty())
                    email = contactEmail.getEmail();
                else
                    email = email + ", " + contactEmail.getEmail();
            }
        }
        return email;
    }

    /**
     * Sets headings, hints and floating labels from the configured module labels, so the screen
     * uses the business's own names for deal, organisation and their fields.
     */
    private void setTextAsPerBoSettings(View view) {
        ModuleSettings moduleSettings = CommonData.getModuleSettings();
        ((TextView) view.findViewById(R.id.tvAboutDealTitle)).setText(activity.getString(R.string.about) + " " + moduleSettings.getDeal().getValue());
        ((TextView) view.findViewById(R.id.tvContact)).setText(moduleSettings.getContact().getValue());
        ((MaterialEditText) view.findViewById(R.id.metContactName)).setFloatingLabelText(moduleSettings.getContactName().getValue());
        ((MaterialEditText) view.findViewById(R.id.metContactEmail)).setFloatingLabelText(moduleSettings.getContactEmail().getValue());
        ((MaterialEditText) view.findViewById(R.id.metContactPhone)).setFloatingLabelText(moduleSettings.getContactPhone().getValue());
        ((MaterialEditText) view.findViewById(R.id.metClosureDate)).setFloatingLabelText(moduleSettings.getDealExptDdateOfCloser().getValue());
        ((MaterialEditText) view.findViewById(R.id.metClosureDate)).setHint(moduleSettings.getDealExptDdateOfCloser().getValue());
        ((TextView) view.findViewById(R.id.tvOrganisation)).setText(moduleSettings.getOrganization().getValue());
        ((MaterialEditText) view.findViewById(R.id.metOrgName)).setFloatingLabelText(moduleSettings.getOrganization().getValue() + " "
                + moduleSettings.getOrganization_name().getValue());
        ((MaterialEditText) view.findViewById(R.id.metOrgAddress)).setFloatingLabelText(moduleSettings.getOrganization_address().getValue());
        ((MaterialEditText) view.findViewById(R.id.metOrgCity)).setFloatingLabelText(moduleSettings.getOrganization_city().getValue());
        ((MaterialEditText) view.findViewById(R.id.metOrgCountry)).setFloatingLabelText(moduleSettings.getOrganization_country().getValue());
        ((MaterialEditText) view.findViewById(R.id.metTitle)).setFloatingLabelText(moduleSettings.getDeal().getValue() + " "
                + moduleSettings.getDealTitle().getValue());
        ((MaterialEditText) view.findViewById(R.id.metSource)).setFloatingLabelText(moduleSettings.getDeal().getValue() + " Source");
        ((MaterialEditText) view.findViewById(R.id.metMedium)).setFloatingLabelText(moduleSettings.getDeal().getValue() + " Medium");
        ((MaterialEditText) view.findViewById(R.id.metAssignTo)).setFloatingLabelText(moduleSettings.getDeal().getValue() + " " + getString(R.string.owner));
        ((MaterialEditText) view.findViewById(R.id.metPipeline)).setFloatingLabelText(moduleSettings.getPipeline().getValue());
        ((MaterialEditText) view.findViewById(R.id.metSelectedStage)).setFloatingLabelText(moduleSettings.getStage().getValue());
        ((MaterialEditText) view.findViewById(R.id.metEstimatedWorth)).setFloatingLabelText(moduleSettings.getDealEstWorth().getValue());
        ((MaterialEditText) view.findViewById(R.id.metClosureDate)).setFloatingLabelText(moduleSettings.getDealExptDdateOfCloser().getValue());
        ((TextView) view.findViewById(R.id.tvFollowersHeading)).setText(moduleSettings.getDealFollowers().getValue());
        tilCountry.setHint(moduleSettings.getOrganization_country().getValue());
        tilCity.setHint(moduleSettings.getOrganization_city().getValue());
        metFollowers.setFloatingLabelText(CommonData.getModuleSettings().getDealFollowers().getValue() + "(s)");
        // The "1$" marker in the status label is replaced by the deal label, and the result is
        // used as both the hint and the floating label.
        String str = getString(R.string.deal_status);
        str = str.replace("1$", moduleSettings.getDeal().getValue());
        metStatus.setFloatingLabelText(str);
        metStatus.setHint(str);

    }

    /**
     * Sets both focus flags together, since touch focus alone would leave the views in a mixed
     * state.
     */
    private void handleViewFocus(boolean focus, MaterialEditText... views) {
        for (int i = 0; i < views.length; i++) {
            views[i].setFocusableInTouchMode(focus);
            views[i].setFocusable(focus);
        }
    }

    /**
     * The dummy field is made focusable so clearFocus can park focus on it.
     */
    private void enableEdit() {
        handleViewFocus(true, metDummy, metTitle, metEstimatedWorth, metOrgName, metOrgAddress);
    }

    /**
     * Recomputes the whole change check on each call. A difference shows the save bar and hides
     * the host's floating button; otherwise the reverse.
     */
    private void showActionButtons() {
        if (checkIfDataUpdated()) {
            rlSave.setVisibility(View.VISIBLE);
            ((DealDetailsActivity) activity).onHideFAB();
        } else {
            rlSave.setVisibility(View.GONE);
            ((DealDetailsActivity) activity).onShowFAB();
        }
    }

    /**
     * Hides the bar without checking, which is used after a fill, a cancel or a successful save.
     */
    private void hideActionButtons() {
        rlSave.setVisibility(View.GONE);
        ((DealDetailsActivity) activity).onShowFAB();
    }

    /**
     * One shared watcher serves six fields. Only afterTextChanged does work, re-evaluating the
     * save bar after each edit. The other two callbacks only log.
     */
    private void listenFocus() {
        focusListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
                Log.d("Event --- >", "Before Text Changed!!");
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                Log.d("Event --- >", "On Text Changed!!");
            }

            @Override
            public void afterTextChanged(Editable s) {
                showActionButtons();
            }
        }, metTitle, metEstimatedWorth, metOrgName, metOrgAddress, actCity, actCountry);
    }

    /**
     * Adds the same watcher instance to each view.
     */
    private void focusListener(TextWatcher textWatcher, EditText... views) {
        for (EditText view : views)
            view.addTextChangedListener(textWatcher);
    }

    /**
     * The picker opens on the last picked day, and the minimum date is now, so only today or
     * later can be chosen. val 1 selects the styled dialog theme.
     */
    private void showCalendar() {
        try {
            if (val == 1) {
                long currentDate = Calendar.getInstance().getTimeInMillis();
                DatePickerDialog datePickerDialog =
                        new DatePickerDialog(activity, R.style.my_calander_dialog_theme, date,
                                myCalendar.get(Calendar.YEAR),
                                myCalendar.get(Calendar.MONTH),
                                myCalendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.getDatePicker().setMinDate(currentDate);
                datePickerDialog.show();
            } else {
                long currentDate = Calendar.getInstance().getTimeInMillis();
                DatePickerDialog datePickerDialog = new DatePickerDialog(activity, date,
                        myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.getDatePicker().setMinDate(currentDate);
                datePickerDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only the picked day and sets the time to midnight, so the saved closure value is that
     * day's start in the device's time zone.
     */
    private DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            myCalendar.set(Calendar.HOUR_OF_DAY, 0);
            myCalendar.set(Calendar.MINUTE, 0);
            myCalendar.set(Calendar.SECOND, 0);
            myCalendar.set(Calendar.MILLISECOND, 0);
            updateClosureDate();
        }
    };

    /**
     * Sets the hour and minute on the picked day and refreshes the field through
     * updateClosureDate.
     */
    private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            myCalendar.set(Calendar.MINUTE, minute);
            updateClosureDate();
        }
    };

    /**
     * Marks the date as picked, so validate runs its future-date check, and shows the new day in
     * the same pattern the change checks compare with.
     */
    private void updateClosureDate() {
        closureDateUpdated = true;
        metClosureDate.setText(DateUtils.getDateFromMillis(myCalendar.getTimeInMillis(), "dd MMMM yyyy"));
        showActionButtons();
    }

    /**
     * Lists the cached currencies as "name(symbol)" with ids equal to list indexes. The field then
     * shows only the symbol.
     */
    private void showCurrencyMenu() {
        ArrayList<Currency> currencies = CommonData.getCurrencyData().getCurrencies();
        PopupMenu popup = new PopupMenu(activity, metCurrency);
        for (int i = 0; i < currencies.size(); i++) {
            popup.getMenu().add(0, i, i, currencies.get(i).getName() + "(" + currencies.get(i).getSymbol() + ")");
        }
        popup.show();
        popup.setOnMenuItemClickListener(item -> {
            selectedCurrency = currencies.get(item.getItemId());
            metCurrency.setText(selectedCurrency.getSymbol());
            showActionButtons();
            return true;
        });
    }

    /**
     * Sends ids for the pipeline, stage, owner and deal, plus data_to_update, the JSON list of
     * changes. A contact id and an organisation id are added only when they exist. On success, the
     * save bar is hidden and the host reloads the deal, which refreshes this screen through the
     * host.
     */
    private void save() {
        ProgressDialog.show(activity);
        UserData userData = CommonData.getUserData();
        DealData dealData = dealDetail.getDealData();
        CommonParams.Builder builder = new CommonParams.Builder(activity)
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

        ContactModel contact = dealDetail.getDealData().getContactDetails();
        if (contact != null)
            builder.add("contact_id", contact.getId());
        Organisation org = dealDetail.getDealData().getOrganisation();
        if (org != null)
            builder.add("organisation_id", org.getOrganizationId());

        RestClient.getApiInterface(activity).updateDeal(builder.build().getMap())
                .enqueue(new ResponseResolver<BaseModel>(activity, true, true) {
                    @Override
                    public void success(final BaseModel baseModel) {
                        ProgressDialog.dismiss();
                        hideActionButtons();
                        ((DealDetailsActivity) activity).getDealDetails(false);
                        Utils.snackbarSuccess(activity, getString(R.string.success_update));
                    }

                    @Override
                    public void failure(APIError error) {
                        ProgressDialog.dismiss();
                    }
                });
    }

    /**
     * Never returns null. A missing organisation becomes an empty one whose name, city and country
     * are "", so the comparisons below can call isEmpty on them.
     */
    private Organisation getOrganization() {
        Organisation organisation = dealDetail.getDealData().getOrganisation();
        if (organisation == null) {
            organisation = new Organisation();
            organisation.setName("");
            organisation.setCity("");
            organisation.setCountry("");
        }
        return organisation;
    }

    /**
     * Builds one entry per changed field, each holding a numeric type and the new and old values.
     * Name and address have their own try blocks. Any other exception ends the build and returns
     * the entries gathered so far.
     */
    private JSONArray getUpdateHistory(DealData dealData) {

        JSONArray array = new JSONArray();
        try {
            Organisation organization = getOrganization();
            try {
                // Skipped when the field shows "NA" over an empty stored name. For example, stored
                // "" with text "NA" adds nothing, while stored "" with text "Acme" adds an entry.
                if (!metOrgName.getText().toString().equalsIgnoreCase("NA") || !organization.getName().isEmpty()) {
                    if (!metOrgName.getText().toString().equalsIgnoreCase(organization.getName())) {
                        array.put(getLatestObject(4, metOrgName.getText().toString(), organization.getName()));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (!metOrgAddress.getText().toString().equalsIgnoreCase("NA") || !organization.getAddress().isEmpty()) {
                    if (!metOrgAddress.getText().toString().equalsIgnoreCase(organization.getAddress())) {
                        array.put(getLatestObject(16, metOrgAddress.getText().toString(), organization.getAddress()));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!actCountry.getText().toString().equalsIgnoreCase("NA") || !organization.getCountry().isEmpty()) {
                if (!actCountry.getText().toString().equalsIgnoreCase(organization.getCountry())) {
                    array.put(getLatestObject(5, actCountry.getText().toString(), organization.getCountry()));
                }
            }
            if (!actCity.getText().toString().equalsIgnoreCase("NA") || !organization.getCity().isEmpty()) {
                if (!actCity.getText().toString().equalsIgnoreCase(organization.getCity())) {
                    array.put(getLatestObject(6, actCity.getText().toString(), organization.getCity()));
                }
            }

            if (!metTitle.getText().toString().trim().equalsIgnoreCase(dealDetail.getDealData().getName().trim()))
                array.put(getLatestObject(8, metTitle.getText().toString(), dealData.getName()));

            // An empty worth counts as 0. Values compare as floats, so "1500" and "1500.0" are
            // equal. Non-numeric text throws, and the outer catch ends the list here.
            String worth = "0";
            if (!metEstimatedWorth.getText().toString().isEmpty())
                worth = metEstimatedWorth.getText().toString().trim();
            if (Float.parseFloat(worth) != Float.parseFloat(dealData.getEstimatedWorth()))
                array.put(getLatestObject(9,
                        Utils.getFormattedDecimals(Float.parseFloat(worth)),
                        Utils.getFormattedDecimals(Float.parseFloat(dealData.getEstimatedWorth()))));
            if (selectedCurrency.getCurrencyId() != dealDetail.getDealData().getCurrencyId())
                array.put(getLatestObject(10, "" + selectedCurrency.getId(), "" + dealData.getCurrencyId()));
            if (!assignTo.equalsIgnoreCase(dealData.getAssignTo()))
                array.put(getLatestObject(11, metAssignTo.getText().toString(), dealData.getAssignToName()));
            if (!selectedPipeline.getPipelineId().equalsIgnoreCase(dealData.getWorkflowId()))
                array.put(getLatestObject(12, selectedPipeline.getTitle(), dealDetail.getPipeline().getTitle()));

            // Checked when either side has a date. The stored value is formatted and compared with
            // the field text. The new value sent is myCalendar's millis and the old value is the
            // stored millis.
            if (dealDetail.getDealData().getEstimatedDateOfClosure() != 0 || !metClosureDate.getText().toString().isEmpty()) {
                String currentDate = getFormattedDate(dealDetail.getDealData().getEstimatedDateOfClosure(), "dd MMMM yyyy");
                if (!metClosureDate.getText().toString().equalsIgnoreCase(currentDate)) {
                    array.put(getLatestObject(13,
                            "" + myCalendar.getTimeInMillis(),
                            "" + dealDetail.getDealData().getEstimatedDateOfClosure()));

                }
            }
            if (selectedStage.getStageId() != dealDetail.getDealData().getDealStage())
                array.put(getLatestObject(15, selectedStage.getTitle(), getStage(false)));

            // Followers are sent as one entry per added or removed user, not as a single
            // before-and-after pair.
            if (followersUpdated()) {
                ArrayList<JSONObject> followers = getAllOldNewFollowers();
                for (JSONObject object : followers)
                    array.put(object);
            }

            // getTags returns nothing when the tag set is unchanged, otherwise one entry for every
            // current tag.
            for (JSONObject jsonObject : getTags()) {
                array.put(jsonObject);
            }
            // The custom-field entry carries the values collected by the host from the field
            // views, and it is added only when some field differs.
            if (customFields != null) {
                if (customFields.size() > 0) {
                    if (customFieldsUpdated()) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.putOpt("type", 18);
                            jsonObject.putOpt("data", ((DealDetailsActivity) activity).fetchCustomValues(llCustomFields, customFields, true));
                            array.put(jsonObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Two null lists are equal, and one null list is not. Otherwise, sorted copies are compared,
     * so the input lists stay unsorted. ["b","a"] against ["a","b"] gives true, and duplicates
     * must match in count.
     */
    public boolean equalLists(List<String> one, List<String> two) {
        if (one == null && two == null) {
            return true;
        }
        if ((one == null && two != null)
                || one != null && two == null
                || one.size() != two.size()) {
            return false;
        }
        one = new ArrayList<String>(one);
        two = new ArrayList<String>(two);

        Collections.sort(one);
        Collections.sort(two);

        return one.equals(two);
    }

    /**
     * When the name sets are equal ignoring order, nothing is sent. Otherwise, every current tag
     * is sent with its full name, and its tag_id is included only when it is non-zero.
     */
    private ArrayList<JSONObject> getTags() {
        ArrayList<JSONObject> jsonObjectArrayList = new ArrayList<>();
        ArrayList<String> oldTags = getOldTags();
        ArrayList<String> newTags = getNewTags();
        if (equalLists(oldTags, newTags)) {
            return new ArrayList<>();
        }
        try {
            List<com.cunoraz.tagview.Tag> newTagsWithIds = tagGroup.getTags();
            for (com.cunoraz.tagview.Tag tag : newTagsWithIds) {
                JSONObject jsonObject = new JSONObject();
                JSONObject data = new JSONObject();
                data.putOpt("tag_name", getFullTagName(tag));
                if (tag.id != 0)
                    data.putOpt("tag_id", tag.id);
                jsonObject.putOpt("type", 17);
                jsonObject.putOpt("data", data);
                jsonObjectArrayList.add(jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObjectArrayList;
    }

    /**
     * Exact, case-sensitive membership test that stops at the first match.
     */
    private boolean ifListContains(ArrayList<String> arrayList, String name) {
        for (String s : arrayList) {
            if (s.equals(name))
                return true;
        }
        return false;
    }

    /**
     * A non-zero id looks up the stored full name, undoing the display truncation from setTags.
     * New tags, and ids not found, return the shown text.
     */
    private String getFullTagName(com.cunoraz.tagview.Tag tag) {
        if (tag.id != 0)
            for (Tag oldTag : getOldTagsWithIds())
                if (String.valueOf(tag.id).equals(oldTag.getTagId()))
                    return oldTag.getTagName();
        return tag.text;
    }

    /**
     * Full names of the tags currently in the view, as sent in getTags.
     */
    private ArrayList<String> getNewTags() {
        ArrayList<String> newTags = new ArrayList<>();
        try {
            List<com.cunoraz.tagview.Tag> newTagsWithIds = tagGroup.getTags();
            for (com.cunoraz.tagview.Tag tag : newTagsWithIds) {
                newTags.add(getFullTagName(tag));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newTags;
    }

    /**
     * is_added is 1 for a follower who joined and 0 for one who left.
     */
    private JSONObject getFollowerObject(String userId, String userName, int isAdded) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("user_id", userId);
            jsonObject.putOpt("user_name", userName);
            jsonObject.putOpt("is_added", isAdded);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Shared shape for a single-field change: the type sits beside a data object with new_value
     * and old_value.
     */
    private JSONObject getLatestObject(int type, String newVal, String oldVal) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("type", type);
            JSONObject data = new JSONObject();
            data.putOpt("new_value", newVal);
            data.putOpt("old_value", oldVal);
            jsonObject.putOpt("data", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Compares the two follower id sets by containment both ways, so order and duplicates are
     * ignored. Old [A, A] against new [A] reports no change.
     */
    private boolean followersUpdated() {
        ArrayList<String> oldFollowersIds = new ArrayList<>();
        ArrayList<String> newFollowersIds = new ArrayList<>();
        for (int i = 0; i < oldFollowers.size(); i++) {
            oldFollowersIds.add(oldFollowers.get(i).getId());
        }
        for (int i = 0; i < newFollowers.size(); i++) {
            newFollowersIds.add(newFollowers.get(i).getUserId());
        }
        if (!oldFollowersIds.containsAll(newFollowersIds) || !newFollowersIds.containsAll(oldFollowersIds))
            return true;
        return false;
    }

    /**
     * Works out the symmetric difference of old and new follower ids. For example, old {A, B} and
     * new {B, C} give unique {A, B, C}. Keeping only the shared ids leaves {B}, and removing that
     * leaves {A, C}. A, found among the old followers, goes out as removed, and C goes out as
     * added.
     */
    private ArrayList<JSONObject> getAllOldNewFollowers() {
        ArrayList<JSONObject> arrayList = new ArrayList<>();
        ArrayList<String> oldFollowersIds = new ArrayList<>();
        ArrayList<String> newFollowersIds = new ArrayList<>();
        ArrayList<String> oldIds = new ArrayList<>();
        ArrayList<String> uniqueIds = new ArrayList<>();
        try {

            for (int i = 0; i < oldFollowers.size(); i++) {
                oldFollowersIds.add(oldFollowers.get(i).getId());
                oldIds.add(oldFollowers.get(i).getId());
            }
            for (int i = 0; i < newFollowers.size(); i++) {
                newFollowersIds.add(newFollowers.get(i).getUserId());
            }

            for (String userid : oldFollowersIds) {
                if (!uniqueIds.contains(userid)) {
                    uniqueIds.add(userid);
                }
            }
            for (String userId : newFollowersIds) {
                if (!uniqueIds.contains(userId)) {
                    uniqueIds.add(userId);
                }
            }
            // oldIds becomes the ids present on both sides. Removing them from uniqueIds leaves
            // only the ids that joined or left.
            oldIds.retainAll(newFollowersIds);
            uniqueIds.removeAll(oldIds);

            for (String userId : uniqueIds) {
                JSONObject jsonObject = new JSONObject();
                if (oldFollowersIds.contains(userId)) {
                    // follower was removed: is_added 0
                    for (int i = 0; i < oldFollowers.size(); i++) {
                        if (userId.equalsIgnoreCase(oldFollowers.get(i).getId())) {
                            jsonObject.putOpt("type", 7);
                            jsonObject.putOpt("data", getFollowerObject(oldFollowers.get(i).getId(), oldFollowers.get(i).getName(), 0));
                            arrayList.add(jsonObject);
                        }
                    }
                } else {
                    // follower was added: is_added 1
                    for (int i = 0; i < newFollowers.size(); i++) {
                        if (userId.equalsIgnoreCase(newFollowers.get(i).getUserId())) {
                            jsonObject.putOpt("type", 7);
                            jsonObject.putOpt("data", getFollowerObject(newFollowers.get(i).getUserId(), newFollowers.get(i).getName(), 1));
                            arrayList.add(jsonObject);
                        }
                    }
                }
            }
        } catch (
                Exception e) {
            e.printStackTrace();
        }

        return arrayList;
    }

    /**
     * Hides the keyboard from whichever editable field holds focus, using the dummy field when
     * none does.
     */
    public void hideKeyboard() {
        MaterialEditText view = metDummy;
        if (metTitle.hasFocus())
            view = metTitle;
        else if (metEstimatedWorth.hasFocus())
            view = metEstimatedWorth;
        else if (metOrgName.hasFocus())
            view = metOrgName;
        else if (metOrgAddress.hasFocus())
            view = metOrgAddress;

        Utils.hideSoftKeyboard(activity, view);
    }

    /**
     * Toggling focusability off and on forces each field to drop focus. The dummy field then takes
     * focus so that no editable field keeps a cursor, and the keyboard is hidden.
     */
    private void clearFocus() {
        metTitle.clearFocus();
        metEstimatedWorth.clearFocus();
        metOrgName.clearFocus();
        metOrgAddress.clearFocus();
        actCity.clearFocus();
        actCountry.clearFocus();

        handleViewFocus(false, metTitle, metEstimatedWorth, metOrgName, metOrgAddress);
        handleViewFocus(true, metTitle, metEstimatedWorth, metOrgName, metOrgAddress);

        metDummy.requestFocus();
        Utils.hideSoftKeyboard(activity, metDummy);
    }

    /**
     * Hides the text cursor on each given field.
     */
    private void disableCursorVisibility(MaterialEditText... views) {
        for (MaterialEditText view : views)
            view.setCursorVisible(false);
    }

    /**
     * Shows the text cursor on each given field.
     */
    private void enableCursorVisibility(MaterialEditText... views) {
        for (MaterialEditText view : views)
            view.setCursorVisible(true);
    }

    /**
     * Requests tags matching the typed text. The reply caps the typed text at 25 characters,
     * moving the cursor to the end, and replaces the suggestions with the returned names.
     */
    private void getAllTags(CharSequence tags) {
        UserData userdata = CommonData.getUserData();
        CommonParams commonParams = new CommonParams.Builder(activity)
                .add("user_id", userdata.getUserId())
                .add("access_token", userdata.getAccessToken())
                .add("business_owner_id", userdata.getUserDetails().getBusinessOwnerId())
                .add("jungle_auth_id", userdata.getJungleAuthId())
                .add("role", userdata.getRole())
                .add("search_string", tags)
                .build();
        RestClient.getApiInterface(activity).getAllTag(commonParams.getMap()).enqueue(new ResponseResolverArray<GetAllTagResponse>(activity, true, true) {
            @Override
            public void success(final GetAllTagResponse response) {
                String tag = metTag.getText().toString().trim();
                if (tag.length() > 25) {
                    tag = tag.substring(0, 25);
                    metTag.setText(tag);
                    metTag.setSelection(metTag.length());
                }
                tagList = response.getData();
                allTagNames.clear();
                for (Tag tag1 : tagList)
                    allTagNames.add(tag1.getTagName());
                if (allTagNames == null)
                    allTagNames = new ArrayList<>();
                // A new adapter is built per reply, over the refilled allTagNames. A theme value
                // of 1 styles the rows as white text on a dark background; any other value uses
                // black on white.
                TagAdapter = new ArrayAdapter<String>(requireActivity(), android.R.layout.select_dialog_item, allTagNames) {
                    @NonNull
                    @Override
                    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

                        if (val == 1) {
                            TextView textView = (TextView) super.getView(position, convertView, parent);
                            textView.setTextColor(Color.WHITE);
                            textView.setBackgroundColor(Color.parseColor("#1D1E21"));
                            return textView;
                        } else {
                            TextView textView = (TextView) super.getView(position, convertView, parent);
                            textView.setTextColor(Color.BLACK);
                            textView.setBackgroundColor(Color.WHITE);
                            return textView;
                        }
                    }
                };
                metTag.setAdapter(TagAdapter);
            }

            @Override
            public void failure(final APIError error) {

            }
        });
    }

    /**
     * The names are appended to mCountries, which countryAdapter already wraps, and then that
     * adapter is set on the country field. The city cache is cleared so the city list is fetched
     * again for the chosen country.
     */
    private void getCountries() {
        UserData userdata = CommonData.getUserData();
        CommonParams commonParams = new CommonParams.Builder(activity)
                .add("role", userdata.getRole())
                .add("access_token", userdata.getAccessToken())
                .add("device_type", "1")
                .build();
        RestClient.getApiInterface(activity).getCountries(commonParams.getMap()).enqueue(new ResponseResolverArray<GetCountriesResponse>(activity, true, true) {
            @Override
            public void success(final GetCountriesResponse getCountriesResponse) {
                countries = getCountriesResponse.getData();
                if (countries == null)
                    countries = new ArrayList<>();
                for (Country country : countries)
                    mCountries.add(country.getCountryName());
                if (mCountries == null)
                    mCountries = new ArrayList<>();
                actCountry.setAdapter(countryAdapter);
                mCities.clear();
            }

            @Override
            public void failure(final APIError error) {
            }
        });
    }

    /**
     * Asks for the cities of the exact country text. The reply replaces mCities in place and sets
     * a new adapter over it on the city field.
     */
    private void getCities() {
        UserData userdata = CommonData.getUserData();
        CommonParams commonParams = new CommonParams.Builder(activity)
                .add("country", actCountry.getText().toString())
                .add("role", userdata.getRole())
                .add("access_token", userdata.getAccessToken())
                .add("device_type", "1")
                .build();
        RestClient.getApiInterface(activity).getCity(commonParams.getMap()).enqueue(new ResponseResolverArray<CityResponse>(activity, true, true) {
            @Override
            public void success(final CityResponse cityResponse) {
                ArrayList<City> cities = cityResponse.getData();
                mCities.clear();
                for (City city1 : cities)
                    mCities.add(city1.getCityName());
                if (mCities == null)
                    mCities = new ArrayList<>();
                cityAdapter = new ArrayAdapter<>(activity,
                        android.R.layout.select_dialog_item, mCities);
                actCity.setAdapter(cityAdapter);
            }

            @Override
            public void failure(final APIError error) {

            }
        });
    }

    /**
     * Walks the custom field views by index and pairs each with customFields at the same index. A
     * field with no real stored value counts as changed. Otherwise, the comparison depends on the
     * data type id.
     */
    private boolean customFieldsUpdated() {
        for (int i = 0; i < llCustomFields.getChildCount(); i++) {
            View view = llCustomFields.getChildAt(i);
            CustomField customField = customFields.get(i);
            MaterialEditText metCustomField = view.findViewById(R.id.metCustomField);
            CheckBox cbCustomField = view.findViewById(R.id.cbCustomField);
            if (customField.getRealCustomValue() != null) {
                switch (customField.getData_type_id()) {
                    case 1: {
                        // For type 1, a checkbox is checked only when the stored value is "1", and
                        // any other stored value means unchecked.
                        boolean checked = customField.getCustom_field_value().equalsIgnoreCase("1");
                        if (cbCustomField.isChecked() != checked)
                            return true;
                    }
                    break;
                    case 2:
                    case 3:
                    case 4:
                        // an empty field matches an empty or zero stored value
                        if (metCustomField.getText().toString().trim().isEmpty() && customField.getCustom_field_value().isEmpty()) {

                        } else if (metCustomField.getText().toString().trim().isEmpty() && customField.getCustom_field_value().equalsIgnoreCase("0")) {

                        } else {
                            // For date types, the field text is parsed as "dd MMM yyyy" millis and
                            // compared with the stored millis. An empty field matches a stored ""
                            // or "0".
                            if (DateUtils.getMillisFromDate(metCustomField.getText().toString(), "dd MMM yyyy") != getDateTimeMillis(customField.getCustom_field_value()))
                                return true;
                        }
                        break;
                    case 5:
                    case 6:
                    case 7:
                        if (metCustomField.getText().toString().trim().isEmpty() && customField.getCustom_field_value().isEmpty()) {

                        } else if (metCustomField.getText().toString().trim().isEmpty() && customField.getCustom_field_value().equalsIgnoreCase("0")) {

                        } else {
                            // The same rule as for dates, but the text is parsed with the
                            // date-time pattern that includes hours, minutes and AM or PM.
                            if (DateUtils.getMillisFromDate(metCustomField.getText().toString(), "dd MMM yyyy, hh:mm a") != getDateTimeMillis(customField.getCustom_field_value()))
                                return true;
                        }
                        break;
                    case 8:
                    case 9:
                        if (!metCustomField.getText().toString().equalsIgnoreCase(customField.getCustom_field_value()))
                            return true;
                        break;
                    case 10:
                        if (!metCustomField.getText().toString().equalsIgnoreCase(customField.getCustom_field_value()))
                            return true;
                        break;
                    case 11:
                        // For type 11, the dialling code resolved from the shown country code is
                        // joined with the trimmed number, and the result must equal the stored
                        // value ignoring case.
                        MaterialEditText metPhone = view.findViewById(R.id.metPhone);
                        TextView tvCountryCode = view.findViewById(R.id.tvCountryCode);
                        String countryCode = ((BaseActivity) activity).getCountryCode(tvCountryCode.getText().toString());
                        String phone = metPhone.getText().toString().trim();
                        String realValue = countryCode + phone;
                        if (!realValue.equalsIgnoreCase(customField.getCustom_field_value()))
                            return true;
                        break;
                    case 12:
                        if (!metCustomField.getText().toString().equalsIgnoreCase(customField.getCustom_field_value()))
                            return true;
                        break;
                }
            } else {
                return true;
            }

        }
        return false;
    }

    /**
     * Parses stored millis. Null, empty or non-numeric input gives 0.
     */
    private long getDateTimeMillis(String customFieldValue) {
        if (customFieldValue == null)
            return 0;

        if (customFieldValue.isEmpty())
            return 0;

        try {
            return Long.parseLong(customFieldValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * When both the stored date is 0 and the field is empty, there is no change. Otherwise, the
     * stored date is formatted and compared with the field text, so a field set over a stored 0
     * differs from the formatted epoch day and counts as changed.
     */
    private boolean closureDateUpdated() {
        if (dealDetail.getDealData().getEstimatedDateOfClosure() != 0 || !metClosureDate.getText().toString().isEmpty()) {
            String currentDate = getFormattedDate(dealDetail.getDealData().getEstimatedDateOfClosure(), "dd MMMM yyyy");
            if (!metClosureDate.getText().toString().equalsIgnoreCase(currentDate)) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }
}
