/*
 * Screen that creates a new activity (call, email, meeting or task) or shows and edits an existing
 * one, then sends it to the server through RestClient. onCreate reads the intent extras to choose
 * the mode. A passed ActivityModel fills the form through setData and, when its status is not 0,
 * is locked by disableEdit; a passed deal, contact id or onboarding sample prefills the matching
 * fields. The date and time pickers write into myCalendar for display and into dateCalendar and
 * timeCalendar, which save and update read when building the request. The deal, assignee, place
 * and preferences screens report back through onActivityResult, and tvSave runs validate and then
 * save for a new activity or update for an existing one, finishing with RESULT_OK on success.
 */
package com.ixdara.bulbul.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.DealData;
import com.ixdara.bulbul.models.GmailSync;
import com.ixdara.bulbul.models.SearchedUser;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.boSettings.ModuleSettings;
import com.ixdara.bulbul.models.dealActivity.ActivityModel;
import com.ixdara.bulbul.models.getTasks.TaskModel;
import com.ixdara.bulbul.models.sampleData.SampleActivityData;
import com.ixdara.bulbul.models.searchDeal.SearchDealContact;
import com.ixdara.bulbul.models.users.UserModel;
import com.ixdara.bulbul.models.users.UserResponse;
import com.ixdara.bulbul.plugin.MaterialEditText;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.DateUtils;
import com.ixdara.bulbul.utility.FormatterUtils;
import com.ixdara.bulbul.utility.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Serves as the click listener for every view registered in onCreate; onClick dispatches on the
 * view id.
 */
public class NewTaskActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvTitle, tvTaskType, tvSave, tvDateError, tvTimeError,
            tvNotificationError, tvMarkComplete, tvCalendarSync;

    private MaterialEditText metDeal, metTime, metDate, metAssignTo,
            metTaskType, metTitle, metAddress;

    private EditText etNotificationTime, etTimeFormat, etAddNote;
    private ImageView ivBack;
    /**
     * Assignee sent as assign_to by save and update. It is filled from the sub-user list, the user
     * search result, or the loaded activity in setData.
     */
    private UserModel selectedUser;
    private PopupMenu menu;
    private CheckBox cbNotification;
    private DealData dealData;
    /**
     * The activity being shown or edited. It is null while creating, and isEditable, onClick and
     * the sync check branch on that.
     */
    private ActivityModel activity;
    /**
     * myCalendar drives what the pickers open on and what they display. dateCalendar and
     * timeCalendar both hold the full chosen moment: setDateCalendar and setTimeCalendar write
     * each picked field into both, and save and update read them.
     */
    private Calendar myCalendar = Calendar.getInstance(),
            dateCalendar = Calendar.getInstance(), timeCalendar = Calendar.getInstance();

    private ArrayList<UserModel> users = new ArrayList<>();
    /**
     * selectedTaskType uses the codes in setTaskTypeUI: 1 call, 2 email, 3 meeting, 4 task,
     * defaulting to call. val holds the result of checkSystemTheme, and 1 selects the alternate
     * picker styles and white arrow tint.
     */
    private int selectedTaskType = 1, val;
    /**
     * An empty string means no deal or contact is linked. save and update add deal_id and
     * contact_id only when these are non-empty.
     */
    private String selectedDealId = "", selectedContactId = "";
    private ModuleSettings moduleSettings;
    private boolean onboarding, viewActivity = false;
    private LatLng latLng;
    private RelativeLayout rlOnboarding;
    /**
     * Private request codes that onActivityResult uses to tell the place picker and the
     * preferences screen apart from the deal and assignee searches.
     */
    private static final int AUTOCOMPLETE_REQUEST_CODE = 23487, REQUEST_CODE_CALENDAR_SYNC = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_task);
        // Must run first, because it binds every view field and loads moduleSettings, which later
        // steps and setData dereference.
        initViews();
        val = checkSystemTheme();
        // Fetched at once so the calendar sync prompt can be shown or hidden before the user
        // saves.
        checkIfEmailSync(false);

        // When opened from a deal, the deal field is locked to that deal and its arrow removed,
        // and the deal id is stored as text for the request.
        if (getIntent().hasExtra("deal_details")) {
            dealData = (DealData) getIntent().getSerializableExtra("deal_details");
            metDeal.setFocusableInTouchMode(false);
            metDeal.setFocusable(false);
            metDeal.setText(dealData.getName());
            selectedDealId = dealData.getDealId() + "";
            metDeal.setCompoundDrawables(null,null,null,null);
        }

        if (getIntent().hasExtra("view_activity"))
            viewActivity = getIntent().getBooleanExtra("view_activity", false);

        viewActivity = false;
        if (viewActivity)
            disableEdit();

        // A contact id from the caller links the activity to that contact and hides the deal row.
        if (getIntent().hasExtra("contact_id")) {
            selectedContactId = getIntent().getStringExtra("contact_id");
            findViewById(R.id.llDeal).setVisibility(View.GONE);
        }


        menu = new PopupMenu(this, findViewById(R.id.metDeal));
        Utils.setOnClickListener(this, ivBack, tvSave, metDate, metTime, metAssignTo, tvTaskType, metDeal,
                etTimeFormat, rlOnboarding, metAddress, tvMarkComplete, tvCalendarSync);
        // Loads the assignable users. For a new activity the callback picks the current user,
        // renamed to "me", as the default assignee.
        getSubUsers(false);

        // Editing mode: setData fills every field from the passed model before the status decides
        // which actions remain available.
        if (getIntent().hasExtra("activity")) {
            activity = (ActivityModel) getIntent().getSerializableExtra("activity");
            metDeal.setTextColor(ContextCompat.getColor(this, R.color.baseColor));
            setData();
            tvTitle.setText(moduleSettings.getActivity().getValue());
            // Status 0 is an open activity. It can be saved, and it can be marked complete only by
            // the user it is assigned to; the user id comparison ignores case.
            if (activity.getActivityStatus() == 0) {
                tvSave.setVisibility(View.VISIBLE);
                if (activity.getAssignTo().equalsIgnoreCase(CommonData.getUserData().getUserId()))
                    tvMarkComplete.setVisibility(View.VISIBLE);
                else
                    tvMarkComplete.setVisibility(View.GONE);
            } else {
                // Any other status is treated as finished: the type icon is redrawn without its
                // arrow, saving is hidden and all inputs are locked.
                setTaskTypeUI(activity.getActivityLabel());
                tvSave.setVisibility(View.GONE);
                disableEdit();
            }
        }

        // Title and note labels come from the module settings, so they follow whatever the
        // business calls these fields.
        metTitle.setFloatingLabelText(CommonData.getModuleSettings().getActivityTitle().getValue());
        metTitle.setHint(CommonData.getModuleSettings().getActivityTitle().getValue());
        etAddNote.setHint(CommonData.getModuleSettings().getActivity_notes().getValue());

        // Onboarding passes a deal id, a deal name and sample activity data. A missing deal_id
        // becomes "0", which is non-empty, so save still sends a deal_id.
        if (getIntent().hasExtra("onboarding")) {
            onboarding = getIntent().getBooleanExtra("onboarding", false);
            selectedDealId = String.valueOf(getIntent().getIntExtra("deal_id", 0));
            metDeal.setText(getIntent().getStringExtra("deal_name"));
            setSampleDataOnUI((SampleActivityData) getIntent().getSerializableExtra("sample_activity_data"));
        }

        if (onboarding)
            rlOnboarding.setVisibility(View.VISIBLE);

        // Keeps the notification time fields enabled only while the checkbox is ticked; the direct
        // call below applies the starting state, including one restored by setData or sample data.
        cbNotification.setOnCheckedChangeListener((buttonView, isChecked) -> handleNotificationUI(isChecked));

        handleNotificationUI(cbNotification.isChecked());

    }

    /**
     * Locks the form for read-only display and removes the picker arrows. It reads activity's
     * label, so activity must be set before this is called.
     */
    private void disableEdit() {
        tvSave.setVisibility(View.GONE);
        tvSave.setText(getStrings(R.string.edit));
        metTitle.setFocusable(false);
        metTitle.setFocusableInTouchMode(false);
        etAddNote.setFocusable(false);
        etAddNote.setFocusableInTouchMode(false);
        metAddress.setFocusable(false);
        metAddress.setFocusableInTouchMode(false);
        metDeal.setFocusable(false);
        etNotificationTime.setEnabled(false);
        etTimeFormat.setEnabled(false);
        cbNotification.setEnabled(false);
        metDeal.setCompoundDrawables(null,null,null,null);
        metAssignTo.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        metAddress.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        etTimeFormat.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        setTaskTypeUI( activity.getActivityLabel());
        metTaskType.setTextColor(ContextCompat.getColor(this, R.color.textColorLight));
        metTitle.setTextColor(ContextCompat.getColor(this, R.color.textColorLight));
    }

    /**
     * Reverses disableEdit when viewing turns into editing: it restores focus, the arrow icons and
     * the notification inputs. Like disableEdit, it needs activity to be set.
     */
    private void enableEdit() {
        metTitle.setFocusable(true);
        metTitle.setFocusableInTouchMode(true);
        etAddNote.setFocusable(true);
        etAddNote.setFocusableInTouchMode(true);
        metAddress.setFocusable(true);
        metAddress.setFocusableInTouchMode(true);
        metDeal.setFocusable(true);
        Drawable db= Utils.getRotateDrawable(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_vector), 180f);

        metAddress.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, db, null);
        metAssignTo.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, db, null);
        etTimeFormat.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_down_arrow_vector, 0);
        tvTitle.setText(moduleSettings.getActivity().getValue());
        etNotificationTime.setEnabled(true);
        etTimeFormat.setEnabled(true);
        cbNotification.setEnabled(true);
        setTaskTypeUI( activity.getActivityLabel());
    }

    /**
     * Builds a centred, full-width dialog with its action hidden; only the close icon dismisses
     * it. Each "activity" in the message is replaced by the configured activity label.
     */
    private void showOnboardingDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_onboarding);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        ImageView ivClose = dialog.findViewById(R.id.ivClose);
        TextView tvMessage = dialog.findViewById(R.id.tvMessage);
        TextView tvAction = dialog.findViewById(R.id.tvAction);
        tvAction.setVisibility(View.INVISIBLE);
        ivClose.setOnClickListener(v -> {
            dialog.dismiss();
        });
        tvMessage.setText(getStrings(R.string.new_activity_onb).replaceAll("activity", CommonData.getModuleSettings().getActivity().getValue()));
        dialog.show();
    }

    /**
     * A first back press only hides a visible onboarding overlay. Otherwise onboarding is ended
     * with RESULT_CANCELED before the keyboard is hidden and the screen finishes.
     */
    @Override
    public void onBackPressed() {
        if (rlOnboarding.getVisibility() == View.VISIBLE)
            rlOnboarding.setVisibility(View.GONE);
        else {
            if (onboarding){
                endOnBoarding();
                setResult(RESULT_CANCELED, getIntent());
            }

            // Hiding the keyboard can throw, so it is guarded to make sure finish still runs.
            try {
                Utils.hideSoftKeyboard(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        }
    }

    /**
     * Copies the loaded activity into the form and the state used by update. selectedTaskType and
     * selectedUser are set here so an unchanged save resends the same type and assignee without
     * any picker.
     */
    private void setData() {
        selectedTaskType = activity.getActivityLabel();
        metTitle.setText(activity.getActivityTitle());
        etAddNote.setText(activity.getActivityNotes());
        metAssignTo.setText(getAssignee());
        setTaskTypeUI(activity.getActivityLabel());
        setDateTime();
        selectedUser = new UserModel();
        selectedUser.setUserId(activity.getAssignTo());
        selectedUser.setName(activity.getAssignToName());
        // notificationSent values 1 and 2 both mean a reminder is set, so the checkbox and the
        // amount and unit are restored; other values leave the notification fields empty.
        if (activity.getNotificationSent() == 2 || activity.getNotificationSent() == 1) {
            cbNotification.setChecked(true);
            etTimeFormat.setText(getNotificationType(activity.getNotificationType()));
            etNotificationTime.setText(String.valueOf(activity.getNotificationTimeSet()));
        }

        // An activity with no deal name hides the deal row instead of showing an empty field.
        if (activity.getDealName().isEmpty()) {
            findViewById(R.id.llDeal).setVisibility(View.GONE);
        } else {
            findViewById(R.id.llDeal).setVisibility(View.VISIBLE);
            metDeal.setText(FormatterUtils.getInstance().getName(activity.getDealName()));
        }
        metAddress.setText(activity.getAddress());
        handleNotificationUI(cbNotification.isChecked());
    }

    /**
     * Shows "me" when the activity is assigned to the signed-in user; otherwise shows the stored
     * assignee name.
     */
    private String getAssignee() {
        if (activity.getAssignTo().equalsIgnoreCase(CommonData.getUserData().getUserId()))
            return getStrings(R.string.me);
         else
            return activity.getAssignToName();

    }

    private void handleNotificationUI(boolean isChecked) {
        if (isChecked) {
            etNotificationTime.setEnabled(true);
            etTimeFormat.setEnabled(true);
        } else {
            etNotificationTime.setEnabled(false);
            etTimeFormat.setEnabled(false);
        }
    }

    /**
     * Seeds both calendars two hours after the caller's selected_milliseconds, or after now when
     * that extra is absent. For example, a selected 10:00 gives 12:00 on the same day. The date is
     * always shown, but the time text is filled only without the extra, so a caller-chosen day
     * still needs a time to be picked.
     */
    private void setCurrentDateTime() {
        long time = getIntent().getLongExtra("selected_milliseconds", Calendar.getInstance().getTimeInMillis());
        dateCalendar = Calendar.getInstance();
        // Default the task to two hours after the selected time
        time = time + 1000 * 60 * 60 * 2;
        dateCalendar.setTimeInMillis(time);
        timeCalendar = Calendar.getInstance();
        timeCalendar.setTimeInMillis(time);
        final long timestamp = dateCalendar.getTimeInMillis();
        metDate.setText(DateUtils.getDateFromMillis(timestamp, "dd MMMM yyyy", false));
        if (!getIntent().hasExtra("selected_milliseconds"))
            metTime.setText(DateUtils.getDateFromMillis(timestamp, "hh:mm a", false));
    }

    /**
     * Binds views, sets the picker icons and fills the default labels. New activities start as a
     * call, with the call label also used as the default title.
     */
    private void initViews() {
        rlOnboarding = findViewById(R.id.rlOnboarding);
        metAddress = findViewById(R.id.metAddress);
        ivBack = findViewById(R.id.ivBack);
        tvTitle = findViewById(R.id.tvTitle);
        tvSave = findViewById(R.id.tvSave);
        metDeal = findViewById(R.id.metDeal);
        metTime = findViewById(R.id.metTime);
        metDate = findViewById(R.id.metDate);
        metAssignTo = findViewById(R.id.metAssignTo);
        metTaskType = findViewById(R.id.metTaskType);
        tvTaskType = findViewById(R.id.tvTaskType);
        metTitle = findViewById(R.id.metTitle);
        etAddNote = findViewById(R.id.etAddNote);
        tvDateError = findViewById(R.id.tvDateError);
        tvTimeError = findViewById(R.id.tvTimeError);
        etNotificationTime = findViewById(R.id.etNotificationTime);
        etTimeFormat = findViewById(R.id.etTimeFormat);
        cbNotification = findViewById(R.id.cbNotification);
        tvNotificationError = findViewById(R.id.tvNotificationError);
        tvMarkComplete = findViewById(R.id.tvMarkComplete);
        tvCalendarSync = findViewById(R.id.tvCalendarSync);

        // The back arrow rotated by 180 degrees serves as the forward chevron on the address,
        // assignee and deal fields.
        Drawable db= Utils.getRotateDrawable(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_vector), 180f);

        metAddress.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, db, null);
        metAssignTo.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, db, null);
        metDeal.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, db, null);
        db = ContextCompat.getDrawable(this, R.drawable.ic_calendar_deal_detail);
        metDate.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,db,null);

        db = ContextCompat.getDrawable(this, R.drawable.ic_task_time_vector);
        metTime.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,db,null);

        tvSave.setVisibility(View.VISIBLE);
        moduleSettings = CommonData.getModuleSettings();
        metTaskType.setText(moduleSettings.getActivityTabCall().getValue());
        metTitle.setText(moduleSettings.getActivityTabCall().getValue());
        tvTitle.setText(moduleSettings.getActivity().getValue());
        metDeal.setHint(moduleSettings.getDeal().getValue());
        metDeal.setFloatingLabelText(moduleSettings.getDeal().getValue());
        metDate.setHint(moduleSettings.getActivityDate().getValue());
        metDate.setFloatingLabelText(moduleSettings.getActivityDate().getValue());
        EditText et = findViewById(R.id.etAddNote);
        et.setHint(getStrings(R.string.add) + " " + moduleSettings.getActivity_notes().getValue());
        // Called here so a new activity opens with a default date, and time, before any picker is
        // used.
        setCurrentDateTime();
        ArrayList<TextView> textViews = new ArrayList<>();
        textViews.add(metDate);
        textViews.add(metTime);
        changeDrawableTint(textViews);
        updateCheckboxTint(cbNotification);
        // The "1$" placeholder in these strings is replaced by the lowercased module label for
        // notifications and for activities.
        String str = getStrings(R.string.send_notif_new_task).replace("1$", CommonData.getModuleSettings().getActivityNotification().getValue().toLowerCase());
        cbNotification.setText(str);
        str = getStrings(R.string.sync_activity_to_google_calendar).replace("1$", CommonData.getModuleSettings().getActivity().getValue().toLowerCase());
        tvCalendarSync.setText(str);
    }

    /**
     * Status 1 marks a completed activity. This throws when activity is null.
     */
    private boolean isComplete() {
        return activity.getActivityStatus() == 1;
    }

    /**
     * For a new activity, activity is null, so isComplete throws; the exception is caught and the
     * method returns true. Only a loaded activity with status 1 is read-only.
     */
    private boolean isEditable() {
        try {
            return !isComplete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }


    /**
     * Each picker and editor branch first checks isEditable or viewActivity, so a completed
     * activity opens no pickers.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlOnboarding:
                rlOnboarding.setVisibility(View.GONE);
                break;
            case R.id.ivBack:
                onBackPressed();
                break;
            // The theme is re-read on each click, so the dialog style follows the current theme.
            // The picker opens on today and refuses earlier dates.
            case R.id.metDate:
                val = checkSystemTheme();

                if (!isEditable())
                    return;

                if (val == 1) {
                    myCalendar.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
                    DatePickerDialog datePickerDialog = new DatePickerDialog(NewTaskActivity.this,
                            R.style.my_calander_dialog_theme, date,
                            myCalendar.get(Calendar.YEAR),
                            myCalendar.get(Calendar.MONTH),
                            myCalendar.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis());
                    datePickerDialog.show();
                } else {
                    myCalendar.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
                    DatePickerDialog datePickerDialog = new DatePickerDialog(NewTaskActivity.this,
                            date,
                            myCalendar.get(Calendar.YEAR),
                            myCalendar.get(Calendar.MONTH),
                            myCalendar.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis());
                    datePickerDialog.show();
                }
                break;
            // Opens on myCalendar's hour and minute in 12-hour mode. Its listener updates both
            // calendars, and the time is checked against now only when saving.
            case R.id.metTime:
                int currentVal = checkSystemTheme();
                if (!isEditable())
                    return;

                if (currentVal == 1) {
                    TimePickerDialog timePickerDialog = new TimePickerDialog(this,
                            4, timePickerListener, myCalendar.get(Calendar.HOUR_OF_DAY),
                            myCalendar.get(Calendar.MINUTE), false);
                    timePickerDialog.show();
                } else {
                    TimePickerDialog timePickerDialog = new TimePickerDialog(this,
                            timePickerListener, myCalendar.get(Calendar.HOUR_OF_DAY),
                            myCalendar.get(Calendar.MINUTE), false);
                    timePickerDialog.show();
                }
                break;
            // Opens the Places autocomplete screen asking for id, name and coordinates. The result
            // arrives in onActivityResult under AUTOCOMPLETE_REQUEST_CODE.
            case R.id.metAddress:
                if (viewActivity)
                    return;

                if (activity != null && activity.getActivityStatus() == 1)
                    return;

                List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);
                Intent intent = new Autocomplete.IntentBuilder(
                        AutocompleteActivityMode.FULLSCREEN, fields)
                        .build(this);
                startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE);
                break;
            // After the preferences screen closes, onActivityResult checks the sync status again
            // so the prompt can disappear.
            case R.id.tvCalendarSync:
                startActivityForResult(new Intent(this, PreferencesActivity.class), REQUEST_CODE_CALENDAR_SYNC);
                break;
            // In view mode the first tap switches to editing. Otherwise save is disabled during
            // the request and re-enabled by any later failure path, so a double tap cannot send
            // twice.
            case R.id.tvSave:
                if (viewActivity) {
                    tvSave.setText(getStrings(R.string.save));
                    viewActivity = false;
                    enableEdit();
                    return;
                }
                if (validate()) {
                    tvSave.setEnabled(false);
                    if (activity == null) {
                        save();
                    } else
                        update();
                }
                break;
            case R.id.metAssignTo:
                if (!isEditable())
                    return;

                startActivityForResult(new Intent(this, SearchUserActivity.class), Constants.RequestCodes.REQUEST_ASSIGNEE);
                break;
            case R.id.tvTaskType:
                if (!isEditable())
                    return;

                showTypeMenu();
                break;
            // For an existing activity this opens its deal, or does nothing when the deal id is 0.
            // For a new activity the deal search opens, unless a deal was fixed by the caller.
            case R.id.metDeal:
                if (activity != null) {
                    if (activity.getDealId() == 0)
                        break;

                    intent = new Intent(this, DealDetailsActivity.class);
                    intent.putExtra("deal_id", activity.getDealId());
                    startActivity(intent);
                } else if(activity != null) {
                    break;
                } else if (!getIntent().hasExtra("deal_details"))
                    startActivityForResult(new Intent(this, SearchDealsActivity.class), Constants.RequestCodes.REQUEST_DEAL);
                break;
            case R.id.etTimeFormat:
                if (!isEditable())
                    return;

                showNotificationTypePopup();
                break;
            // Marks the loaded activity complete straight away; it does not run validate first.
            case R.id.tvMarkComplete:
                if (activity == null)
                    break;
                changeTaskStatus(activity);
                break;
        }
    }

    /**
     * Returns the contact id of the passed deal, or "" when the deal, its contact details or the
     * id is null.
     */
    private String getContactId() {
        if (dealData == null)
            return "";
        if (dealData.getContactDetails() == null)
            return "";
        if (dealData.getContactDetails().getId() == null)
            return "";
        return dealData.getContactDetails().getId();
    }

    /**
     * Returns the passed deal's organization id, or "" when the deal or the id is null.
     */
    private String getOrganizationId() {
        if (dealData == null)
            return "";
        if (dealData.getOrganizationId() == null)
            return "";
        return dealData.getOrganizationId();
    }

    /**
     * Sends the task with activity_status 1, stamped with the current time and a fixed duration of
     * 10, reusing its own title, notes, label and assignee. Deal, contact and organization ids are
     * added only when known, and the address field goes in as the customFields JSON.
     */
    private void changeTaskStatus(ActivityModel task) {
        final UserData userData = CommonData.getUserData();
        CommonParams.Builder builder = new CommonParams.Builder(this)
                .add("access_token", userData.getAccessToken())
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("activity_id", task.getActivityId())
                .add("activity_label", task.getActivityLabel())
                .add("activity_status", 1)
                .add("activity_title", task.getActivityTitle())
                .add("duration", 10)
                .add("date", Calendar.getInstance().getTimeInMillis())
                .add("notes", task.getActivityNotes())
                .add("assign_to", task.getAssignTo())
                .add("activity_type", task.getActivityType());

        if (selectedContactId != null & !selectedContactId.isEmpty())
            builder.add("contact_id", selectedContactId);

        if (dealData != null)
            builder.add("deal_id", dealData.getDealId());

        // The passed deal's own contact id is added after selectedContactId, under the same
        // contact_id key.
        String contactId = getContactId();
        if (!contactId.isEmpty())
            builder.add("contact_id", contactId);

        String organizationId = getOrganizationId();
        if (!organizationId.isEmpty())
            builder.add("organization_id", organizationId);

        // A non-empty address is sent as {"address": ...}. An empty one sends the literal "{}"
        // rather than leaving customFields out.
        String address = metAddress.getText().toString().trim();
        if (!address.isEmpty()) {
            try {
                builder.add("customFields", new JSONObject().putOpt("address", address));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else
            builder.add("customFields", "{}");

        Utils.vibrate(this, 150L);
        // The device vibrates before the call. On success the caller gets RESULT_OK and the screen
        // closes; a failure leaves the screen open unchanged.
        RestClient.getApiInterface(this).changeTaskStatus(builder.build().getMap()).enqueue(new ResponseResolver<BaseModel>(this, true, true) {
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

    /**
     * Offers three units. The chosen title is written into etTimeFormat, and getNotificationType()
     * maps it back to a code by comparing text.
     */
    private void showNotificationTypePopup() {
        PopupMenu menu = new PopupMenu(this, etTimeFormat);
        menu.getMenu().add(getStrings(R.string.minutes));
        menu.getMenu().add(getStrings(R.string.hour));
        menu.getMenu().add(getStrings(R.string.day));
        menu.setOnMenuItemClickListener(item -> {
            etTimeFormat.setText(item.getTitle());
            return true;
        });
        menu.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked result whose type matches the configured deal label sets both the deal and
        // contact ids. Any other type clears the deal and keeps only the contact id.
        if (requestCode == Constants.RequestCodes.REQUEST_DEAL) {
            if (resultCode == RESULT_OK) {
                SearchDealContact dealModel = (SearchDealContact)
                        data.getExtras().getSerializable("deal_details");
                metDeal.setText(dealModel.getName());

                if (dealModel.getType().equalsIgnoreCase(moduleSettings.getDeal().getValue())) {
                    selectedDealId = dealModel.getDealId() + "";
                    selectedContactId = dealModel.getContactId() + "";
                } else {
                    selectedDealId = "";
                    selectedContactId = dealModel.getContactId();
                }
            }
        } else if (requestCode == Constants.RequestCodes.REQUEST_ASSIGNEE) {
            // The search result is converted to a UserModel so save and update can read assign_to
            // from it, and any earlier required-field error is cleared.
            if (resultCode == RESULT_OK) {
                SearchedUser searchedUser = (SearchedUser)
                        data.getExtras().getSerializable("user");
                selectedUser = getUserModel(searchedUser);
                metAssignTo.setText(selectedUser.getName());
                metAssignTo.setError(null);
            }
        } else if (requestCode == AUTOCOMPLETE_REQUEST_CODE) {
            // Only the place name is shown in the field; the coordinates are kept in latLng.
            if (resultCode == RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(data);
                String address = place.getName();
                metAddress.setText(address);
                latLng = place.getLatLng();
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Autocomplete.getStatusFromIntent(data);
            }
        } else if(requestCode == REQUEST_CODE_CALENDAR_SYNC) {
            checkIfEmailSync(false);
        }
    }

    private UserModel getUserModel(SearchedUser searchedUser) {
        UserModel userModel = new UserModel();
        userModel.setUserId(searchedUser.getUserId());
        userModel.setName(searchedUser.getName());
        return userModel;
    }

    /**
     * Builds the type menu. PopupMenu does not expose a way to show item icons, so its private
     * mPopup helper is found by reflection and setForceShowIcon(true) is called on it. If that
     * fails, the error is logged and the menu is shown without icons.
     */
    private void showTypeMenu() {
        PopupMenu menu = new PopupMenu(this, findViewById(R.id.tvTaskType));
        // Force the popup to show the item icons
        try {
            for (Field field : menu.getClass().getDeclaredFields()) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(menu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        menu.getMenuInflater().inflate(R.menu.task_type_menu, menu.getMenu());
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Items are matched by title against the module labels. A title that matches none
                // of call, task or email falls to 3, the meeting code.
                if (item.getTitle().equals(moduleSettings.getActivityTabCall().getValue())) {
                    selectedTaskType = 1;
                } else if (item.getTitle().equals(moduleSettings.getTask().getValue())) {
                    selectedTaskType = 4;
                } else if (item.getTitle().equals(moduleSettings.getActivityTabEmail().getValue())) {
                    selectedTaskType = 2;
                } else
                    selectedTaskType = 3;
                setTaskTypeUI(selectedTaskType);
                metTaskType.setText(item.getTitle());
                return true;
            }
        });
        // The menu's titles are replaced by the module labels in the order call, meeting, task,
        // email. The click handler above relies on them matching these settings.
        menu.getMenu().getItem(0).setTitle(moduleSettings.getActivityTabCall().getValue());
        menu.getMenu().getItem(1).setTitle(moduleSettings.getActivityTabMeeting().getValue());
        menu.getMenu().getItem(2).setTitle(moduleSettings.getTask().getValue());
        menu.getMenu().getItem(3).setTitle(moduleSettings.getActivityTabEmail().getValue());
        menu.show();
    }

    /**
     * Scales the type icon and the arrow to their resource sizes and tints the arrow white when
     * val is 1, or the text colour otherwise. If any step throws, it falls back to intrinsic
     * bounds, where a resource id of 0 means no drawable.
     */
    private void setDrawablesToTaskType(int db, int arrowDrawable) {
        try {
            int dbWidth = Utils.getResourceWidth(this, db);
            int dbHeight = Utils.getResourceHeight(this, db);
            int arrowDrawableWidth = Utils.getResourceWidth(this, arrowDrawable);
            int arrowDrawableHeight = Utils.getResourceHeight(this, arrowDrawable);
            Drawable dbScaled = Utils.getScaleDrawable(this, db, dbWidth, dbHeight);
            if (val == 1) {
                Drawable arrowDrawableScaled = Utils.getScaledColorDrawable(this, arrowDrawable, arrowDrawableWidth, arrowDrawableHeight, R.color.white);
                tvTaskType.setCompoundDrawables(dbScaled, null, arrowDrawableScaled, null);
            } else {
                Drawable arrowDrawableScaled = Utils.getScaledColorDrawable(this, arrowDrawable, arrowDrawableWidth, arrowDrawableHeight, R.color.textColor);
                tvTaskType.setCompoundDrawables(dbScaled, null, arrowDrawableScaled, null);
            }
        } catch (Exception e) {
            tvTaskType.setCompoundDrawablesWithIntrinsicBounds(db, 0, arrowDrawable, 0);
            e.printStackTrace();
        }
    }

    /**
     * Shows the icon and label for a type code; codes other than 1 to 4 change nothing. The arrow
     * is dropped (id 0) when the activity is not editable.
     */
    private void setTaskTypeUI(int label) {
        int arrowDrawable = R.drawable.ic_down_arrow_vector;
        if (!isEditable())
            arrowDrawable = 0;

        switch (label) {
            case 1:
                setDrawablesToTaskType(R.drawable.ic_activity_type_call_back, arrowDrawable);
                metTaskType.setText(moduleSettings.getActivityTabCall().getValue());
                break;
            case 2:
                setDrawablesToTaskType(R.drawable.ic_activity_type_email_back, arrowDrawable);
                metTaskType.setText(moduleSettings.getActivityTabEmail().getValue());
                break;
            case 3:
                setDrawablesToTaskType(R.drawable.ic_activity_type_meeting_back, arrowDrawable);
                metTaskType.setText(moduleSettings.getActivityTabMeeting().getValue());
                break;
            case 4:
                setDrawablesToTaskType(R.drawable.ic_activity_type_task_back, arrowDrawable);
                metTaskType.setText(moduleSettings.getTask().getValue());
                break;
        }
    }

    /**
     * Fetches the assignable users. showPopup chooses between opening the user popup and, for a
     * new activity, silently picking the first user as the default.
     */
    private void getSubUsers(boolean showPopup) {
        final UserData userData = CommonData.getUserData();
        CommonParams params = new CommonParams.Builder(this)
                .add("user_id", userData.getUserId())
                .add("access_token", userData.getAccessToken())
                .add("role", userData.getRole())
                .add("jungle_auth_id", userData.getJungleAuthId())
                .add("is_send_followers", "0")
                .add("device_type", "1")
                .build();
        Call<BaseModel> call = RestClient.getApiInterface(this).getSubUsers(params.getMap());
        call.enqueue(new ResponseResolver<BaseModel>(this, true, true) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    UserResponse response = baseModel.toResponseModel(UserResponse.class);
                    users = response.getUserModels();
                    int posToChange = 0;
                    String currentUserId = CommonData.getUserData().getUserId();
                    // Rename the current user to "me" and move it to the top
                    for (int i = 0; i < users.size(); i++) {
                        if (currentUserId.equalsIgnoreCase(users.get(i).getUserId())) {
                            posToChange = i;
                            users.get(posToChange).setName(getStrings(R.string.me));
                            break;
                        }
                    }

                    UserModel userModel = users.get(posToChange);
                    users.remove(posToChange);
                    users.add(0, userModel);
                    if (showPopup)
                        showUsersPopup();
                    else if (activity == null && users.size() > 0) {
                        selectedUser = users.get(0);
                        metAssignTo.setText(selectedUser.getName());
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
     * Each item's id is its index in users, which the click handler uses to read the chosen user
     * back.
     */
    private void showUsersPopup() {
        final PopupMenu menu = new PopupMenu(this, metAssignTo);
        for (int i = 0; i < users.size(); i++)
            menu.getMenu().add(0, i, i, users.get(i).getName());

        menu.show();
        menu.setOnMenuItemClickListener(item -> {
            selectedUser = users.get(item.getItemId());
            metAssignTo.setText(selectedUser.getName());
            metAssignTo.setError(null);
            return true;
        });

    }

    /**
     * Writes the picked day into myCalendar for display and into both calendars that save and
     * update read, then clears any date error.
     */
    private DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            setDateCalendar(year, monthOfYear, dayOfMonth);
            metDate.setText(DateUtils.getDateFromMillis(myCalendar.getTimeInMillis(), "dd MMMM yyyy"));
            metDate.setError(null);
        }
    };

    /**
     * The day is set on both calendars so that either holds the full chosen moment. update and
     * save check timeCalendar against now but derive the sent date from dateCalendar.
     */
    private void setDateCalendar(int year, int monthOfYear, int dayOfMonth) {
        dateCalendar.set(Calendar.YEAR, year);
        dateCalendar.set(Calendar.MONTH, monthOfYear);
        dateCalendar.set(Calendar.DATE, dayOfMonth);

        timeCalendar.set(Calendar.YEAR, year);
        timeCalendar.set(Calendar.MONTH, monthOfYear);
        timeCalendar.set(Calendar.DATE, dayOfMonth);
    }

    /**
     * Sets hour and minute on both calendars, as setDateCalendar does for the day.
     */
    private void setTimeCalendar(int hourOfDay, int minute) {
        dateCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        dateCalendar.set(Calendar.MINUTE, minute);

        timeCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        timeCalendar.set(Calendar.MINUTE, minute);
    }

    /**
     * The picked time is written to myCalendar for display and to both request calendars, and the
     * time error is hidden.
     */
    private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            myCalendar.set(Calendar.MINUTE, minute);
            metTime.setText(DateUtils.getDateFromMillis(myCalendar.getTimeInMillis(), "hh:mm a"));
            tvTimeError.setVisibility(View.GONE);
            setTimeCalendar(hourOfDay, minute);
        }
    };

    /**
     * All three calendars start from the stored activity date. Display goes through
     * getLocalfromUTC, while the calendars keep the raw stored millis.
     */
    private void setDateTime() {
        myCalendar = Calendar.getInstance();
        myCalendar.setTimeInMillis(activity.getDate());
        dateCalendar.setTimeInMillis(activity.getDate());
        timeCalendar.setTimeInMillis(activity.getDate());
        metDate.setText(DateUtils.getLocalfromUTC(myCalendar.getTimeInMillis(), "dd MMMM yyyy"));

        metTime.setText(DateUtils.getLocalfromUTC(myCalendar.getTimeInMillis(), "hh:mm a"));
    }

    /**
     * Clears the old errors, then checks date, time, assignee and title in that order, stopping at
     * the first empty one. Notification fields are checked later, in save and update.
     */
    private boolean validate() {
        tvDateError.setVisibility(View.GONE);
        tvTimeError.setVisibility(View.GONE);
        tvNotificationError.setVisibility(View.GONE);
        if (metDate.getText().toString().isEmpty()) {
            tvDateError.setText(getStrings(R.string.error_required_field));
            tvDateError.setVisibility(View.VISIBLE);
            return false;
        }

        if (metTime.getText().toString().isEmpty()) {
            tvTimeError.setText(getStrings(R.string.error_required_field));
            tvTimeError.setVisibility(View.VISIBLE);
            return false;
        }

        if (metAssignTo.getText().toString().isEmpty()) {
            metAssignTo.setError(getStrings(R.string.error_required_field));
            return false;
        }

        String title = metTitle.getText().toString().trim();
        if (title.isEmpty()) {
            metTitle.setError(getStrings(R.string.error_required_field));
            return false;
        }

        return true;
    }

    /**
     * Rejects a moment at or before now, e.g. a time one minute in the past, and re-enables save.
     * The sent date comes from dateCalendar through getUTCMillis and getMillisFromDate, while time
     * is timeCalendar's raw millis.
     */
    private void update() {
        long time = timeCalendar.getTimeInMillis();
        final long currentTime = Calendar.getInstance().getTimeInMillis();

        if (time <= currentTime) {
            tvTimeError.setText(getStrings(R.string.error_greater_than_current_time));
            tvTimeError.setVisibility(View.VISIBLE);
            tvSave.setEnabled(true);
            return;
        }

        // The result of getUTCMillis is passed to getMillisFromDate with this pattern to produce
        // the millis sent as date.
        long timestamp = DateUtils.getUTCMillis(dateCalendar.getTimeInMillis());
        timestamp = DateUtils.getMillisFromDate(timestamp, "EEE MMM dd HH:mm:ss z yyyy");

        final UserData userData = CommonData.getUserData();
        CommonParams.Builder builder = new CommonParams.Builder(this)
                .add("access_token", userData.getAccessToken())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("timezone", Utils.getTimezone())
                .add("activity_id", activity.getActivityId())
                .add("activity_status", 0)
                .add("contact_id", activity.getContactId())
                .add("activity_title", metTitle.getText().toString().trim())
                .add("notes", etAddNote.getText().toString().trim())
                .add("activity_label", selectedTaskType)
                .add("assign_to", selectedUser.getUserId())
                .add("date", timestamp)
                .add("time", timeCalendar.getTimeInMillis())
                .add("send_notification", cbNotification.isChecked())
                .add("duration", 10)
                .add("calender_event_id", activity.getCalenderEventId())
                .add("device_type", "1");

        String address = metAddress.getText().toString().trim();
        if (!address.isEmpty()) {
            try {
                builder.add("customFields", new JSONObject().putOpt("address", address));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else
            builder.add("customFields", "{}");

        // A selected deal adds deal_id with either the search's contact id or, when a deal was
        // passed in, that deal's contact. With no deal, a selected contact alone is added. Both
        // add contact_id after the activity's own.
        if (!selectedDealId.isEmpty()) {
            builder.add("deal_id", selectedDealId);
            if (dealData == null)
                builder.add("contact_id", selectedContactId);
            else
                builder.add("contact_id", getContactId());
        } else if (!selectedContactId.isEmpty())
            builder.add("contact_id", selectedContactId);

        // With notifications on, an empty amount or 0 shows a required-field error, and an amount
        // that lands before now shows the time-validation error. Either stops the update before
        // any request is sent.
        if (cbNotification.isChecked()) {
            if (etNotificationTime.getText().toString().trim().isEmpty()) {
                showNotificationError("");
                return;
            } else if (Long.parseLong(etNotificationTime.getText().toString().trim()) == 0) {
                showNotificationError("");
                return;
            } else if (!validateNotificationTime()) {
                showNotificationError(getStrings(R.string.error_time_validation_new_activity));
                return;
            }
            builder.add("notification_time", etNotificationTime.getText().toString().trim())
                    .add("notification_type", getNotificationType());
        }

        // On success the keyboard is hidden and the caller gets RESULT_OK; a failure only
        // re-enables save.
        RestClient.getApiInterface(this).updateActivity(builder.build().getMap()).enqueue(new ResponseResolver<BaseModel>(this, true, true) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    Utils.hideSoftKeyboard(NewTaskActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setResult(RESULT_OK, getIntent());
                finish();
            }

            @Override
            public void failure(APIError error) {
                tvSave.setEnabled(true);
            }
        });
    }

    /**
     * Creates a new activity after the same checks as update, without an activity id. Notes are
     * sent as activity_notes here, and customFields is left out when the address is empty.
     */
    private void save() {
        long newTime = timeCalendar.getTimeInMillis();
        long currentTime = Calendar.getInstance().getTimeInMillis();
        if (newTime <= currentTime) {
            tvTimeError.setText(getStrings(R.string.error_greater_than_current_time));
            tvTimeError.setVisibility(View.VISIBLE);
            tvSave.setEnabled(true);
            return;
        }

        long timestamp = DateUtils.getUTCMillis(dateCalendar.getTimeInMillis());
        timestamp = DateUtils.getMillisFromDate(timestamp, "EEE MMM dd HH:mm:ss z yyyy");

        final UserData userData = CommonData.getUserData();
        CommonParams.Builder builder = new CommonParams.Builder(this)
                .add("access_token", userData.getAccessToken())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("timezone", Utils.getTimezone())
                .add("activity_title", metTitle.getText().toString().trim())
                .add("activity_notes", etAddNote.getText().toString().trim())
                .add("activity_label", selectedTaskType)
                .add("assign_to", selectedUser.getUserId())
                .add("date", timestamp)
                .add("time", timeCalendar.getTimeInMillis())
                .add("send_notification", cbNotification.isChecked())
                .add("device_type", "1");

        // The notification checks run before the request, so an invalid amount returns with save
        // re-enabled by showNotificationError.
        if (cbNotification.isChecked()) {
            if (etNotificationTime.getText().toString().trim().isEmpty()) {
                showNotificationError("");
                return;
            } else if (Long.parseLong(etNotificationTime.getText().toString().trim()) == 0) {
                showNotificationError("");
                return;
            } else if (!validateNotificationTime()) {
                showNotificationError(getStrings(R.string.error_time_validation_new_activity));
                return;
            }
            builder.add("notification_time", etNotificationTime.getText().toString().trim())
                    .add("notification_type", getNotificationType());
        }

        String address = metAddress.getText().toString().trim();
        if (!address.isEmpty()) {
            try {
                builder.add("customFields", new JSONObject().putOpt("address", address));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A local model is filled in parallel with the request, carrying id 0, the title, the sent
        // date and the type. It is handed back to callers that do not wait for the server.
        TaskModel taskModel = new TaskModel();

        if (!selectedDealId.isEmpty()) {
            builder.add("deal_id", selectedDealId);
            if (dealData == null)
                builder.add("contact_id", selectedContactId);
            else
                builder.add("contact_id", getContactId());
        } else if (!selectedContactId.isEmpty())
            builder.add("contact_id", selectedContactId);

        // True only when the caller did not send response_required at all. It is passed as the
        // resolver's third argument.
        boolean responseNecessary = !getIntent().hasExtra("response_required");

        taskModel.setActivityId(0);
        taskModel.setTitle(metTitle.getText().toString().trim());
        taskModel.setChecked(false);
        taskModel.setDate(timestamp);
        taskModel.setLabel(selectedTaskType);

        RestClient.getApiInterface(this).createActivity(builder.build().getMap()).enqueue(new ResponseResolver<BaseModel>(this,
                true, responseNecessary) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    Utils.hideSoftKeyboard(NewTaskActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (onboarding)
                    updateOnBoardingStep(Constants.OnBoardingSteps.STEP_NEW_ACTIVITY);


                // With response_required absent or true, or during onboarding, the screen closes
                // only after the server succeeds.
                if (getIntent().getBooleanExtra("response_required", true) || onboarding) {
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
            }

            @Override
            public void failure(APIError error) {
                tvSave.setEnabled(true);
            }
        });

        // Without a required response, return the created task right away
        if (!onboarding && !getIntent().getBooleanExtra("response_required", true)) {
            Intent intent = getIntent();
            intent.putExtra("created_task", taskModel);
            setResult(RESULT_OK, intent);
            finish();
        }

    }

    /**
     * Maps the unit text back to a code: minutes 1, hour 2, day 3. Text matching none of them,
     * including empty, also yields 1.
     */
    private int getNotificationType() {
        if (etTimeFormat.getText().toString().equalsIgnoreCase(getString(R.string.minutes)))
            return 1;
        else if (etTimeFormat.getText().toString().equalsIgnoreCase(getString(R.string.hour)))
            return 2;
        else if (etTimeFormat.getText().toString().equalsIgnoreCase(getString(R.string.day)))
            return 3;
        return 1;
    }

    /**
     * The reverse of getNotificationType(): codes 1 to 3 give the unit string, any other code
     * gives "".
     */
    private String getNotificationType(int notificationType) {
        switch (notificationType) {
            case 1:
                return (getString(R.string.minutes));
            case 2:
                return (getString(R.string.hour));
            case 3:
                return (getString(R.string.day));
            default:
                return ("");
        }
    }

    /**
     * Always re-enables save, because onClick disabled it before save or update returned early
     * here. An empty message shows the required-field text.
     */
    private void showNotificationError(String error) {
        tvNotificationError.setVisibility(View.VISIBLE);
        tvSave.setEnabled(true);
        if (error.isEmpty())
            tvNotificationError.setText(getStrings(R.string.error_required_field));
        else
            tvNotificationError.setText(error);
    }

    /**
     * Converts the amount to millis by unit and requires the task to be at least that far ahead.
     * For example, 2 hours is 7,200,000 ms, so a task 90 minutes away (5,400,000 ms) fails, while
     * 30 minutes (1,800,000 ms) passes.
     */
    private boolean validateNotificationTime() {
        int notificationType = getNotificationType();
        long timeToNotify = Long.parseLong(etNotificationTime.getText().toString());
        switch (notificationType) {
            case 1:
                timeToNotify = timeToNotify * 60 * 1000;
                break;
            case 2:
                timeToNotify = timeToNotify * 60 * 60 * 1000;
                break;
            case 3:
                timeToNotify = timeToNotify * 24 * 60 * 60 * 1000;
                break;
            default:
                timeToNotify = 0;
                break;
        }

        long timestamp = timeCalendar.getTimeInMillis();
        long currentTime = Calendar.getInstance().getTimeInMillis();

        return timestamp - currentTime >= timeToNotify;

    }

    /**
     * Fills the form with onboarding sample values. The notification amount and unit are restored
     * only when the sample's flag is 1.
     */
    private void setSampleDataOnUI(SampleActivityData sampleActivityData) {
        metTitle.setText(sampleActivityData.getTitle());
        etAddNote.setText(sampleActivityData.getNotes());
        cbNotification.setChecked(sampleActivityData.getSendNotification() == 1);
        if (sampleActivityData.getSendNotification() == 1) {
            etNotificationTime.setText(String.valueOf(sampleActivityData.getNotificationTime()));
            etTimeFormat.setText(getNotificationType(sampleActivityData.getNotificationType()));
        }
        setTaskTypeUI(sampleActivityData.getLabel());
    }

    /**
     * Stores the Gmail sync flag in the saved user data and toggles the calendar sync prompt.
     * Failures stay silent, and the resolver is built with both flags false.
     */
    private void checkIfEmailSync(boolean showError) {
        final UserData userData = CommonData.getUserData();
        CommonParams params = new CommonParams.Builder(this)
                .add("user_id", userData.getUserId())
                .add("access_token", userData.getAccessToken())
                .add("role", userData.getRole())
                .add("device_type", "1")
                .build();

        RestClient.getApiInterface(this).checkIfEmailSync(params.getMap()).enqueue(new ResponseResolver<BaseModel>(this, false, false) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    GmailSync gmailSync = baseModel.toResponseModel(GmailSync.class);
                    UserData userData = CommonData.getUserData();
                    userData.setMailSynced(gmailSync.getIsGmailSynced());
                    CommonData.setUserData(userData);

                    // A sync value of 0 shows the prompt only for new or unfinished activities, so
                    // completed ones never offer it. Any other value hides it.
                    if(gmailSync.getIsCalendarSync() == 0) {
                        if(activity == null  || activity.getActivityStatus() != 1) {
                            tvCalendarSync.setVisibility(View.VISIBLE);
                        }
                    } else
                        tvCalendarSync.setVisibility(View.GONE);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }

}
