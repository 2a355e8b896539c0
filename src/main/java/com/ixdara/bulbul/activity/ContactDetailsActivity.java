/*
 * Shows one contact's details screen. It fetches the contact from the server, fills the header,
 * tab pager and action buttons from it and from the user's settings, and then offers calling,
 * messaging, email, notes, tasks and a video call. An intent with a ContactModel under
 * "contact_details" paints the header at once through prefillData before the fetch; "contact_id"
 * only fetches. The field data is assigned only when that fetch succeeds, and most actions read
 * it, so they depend on the fetch having finished. Child screens are opened for results, and
 * onActivityResult refreshes the visible tab, while the updateAll and updateActivity flags hold
 * refreshes for tabs not on screen until they are selected.
 */
package com.ixdara.bulbul.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ixdara.bulbul.MyApplication;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.adapter.ActivityAdapter;
import com.ixdara.bulbul.adapter.ContactPagerAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.fragment.contactTabs.AboutContactFragment;
import com.ixdara.bulbul.fragment.contactTabs.ContactActivityFragment;
import com.ixdara.bulbul.fragment.contactTabs.ContactAllFragment;
import com.ixdara.bulbul.fragment.contactTabs.ContactNotesFragment;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.ContactDetails;
import com.ixdara.bulbul.models.ContactResponse;
import com.ixdara.bulbul.models.GmailSync;
import com.ixdara.bulbul.models.HippoChatResponse;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.WebRTCResponseModel;
import com.ixdara.bulbul.models.boSettings.ModuleSettings;
import com.ixdara.bulbul.models.contacts.ContactModel;
import com.ixdara.bulbul.models.dealActivity.ActivityData;
import com.ixdara.bulbul.models.dealActivity.ActivityModel;
import com.ixdara.bulbul.models.plivoMessaging.PlivoSmsModel;
import com.ixdara.bulbul.plivo.PlivoBackend;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.service.PlivoCallService;
import com.ixdara.bulbul.service.VideoCallService;
import com.ixdara.bulbul.utility.CircularTextView;
import com.ixdara.bulbul.utility.FormatterUtils;
import com.ixdara.bulbul.utility.Utils;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactDetailsActivity extends BaseActivity {

    /**
     * Page size sent as "limit" with the activity list request in fetchActivities; taskSkip
     * supplies the matching offset.
     */
    public static final int LIMIT = 10;
    /**
     * Request code for the speech recognizer; onActivityResult matches it to turn the recognized
     * text into a prefilled note.
     */
    private final int REQ_CODE_SPEECH_INPUT = 100;

    private TabLayout tabs;
    private View overlay;
    private LinearLayout addActivity;
    private LinearLayout addEmail;
    private RelativeLayout rlSpeech;
    private RelativeLayout rlEmail;
    private RelativeLayout rlCall;
    private RelativeLayout rlMessage;
    private LinearLayout addNotes;
    private LinearLayout addCall;
    private LinearLayout addMessage;
    private LinearLayout menu;
    private ViewPager viewpager;
    /**
     * Contact on screen; null until getContactDetails succeeds and replaced on every later
     * successful fetch, such as after an edit. onBackPressed hands it back to the caller.
     */
    public ContactModel data;
    private FloatingActionMenu fabAdd;
    private ImageView ivBack;
    private ImageView ivEdit;
    private ImageView ivVideoCall;
    /**
     * Shared PlivoBackend taken from the application; used to log in for calls and to check for a
     * call in progress.
     */
    private PlivoBackend backend;
    /**
     * Theme value from checkSystemTheme; checkIfEmailSync builds its dialog with the dark device
     * theme when this is 1.
     */
    private int val;
    private ActivityAdapter activityAdapter;

    /**
     * Offset for activity paging; when it is 0, a successful fetch clears the list before adding
     * the new page instead of appending.
     */
    private int taskSkip = 0;
    private int dealSkip = 0;
    /**
     * Accumulates activity pages across fetchActivities calls; activityData keeps the last parsed
     * response.
     */
    private ArrayList<ActivityModel> activities = new ArrayList<>();
    private ActivityData activityData;

    /**
     * Calling username from the stored user data; when it is empty, onCreate skips the calling
     * login.
     */
    public String PLIVO_USERNAME = "";
    /**
     * Stays empty until getRoom extracts an id from a video link; while empty, a tap on the video
     * icon does nothing.
     */
    private String roomId = "";
    public String videoLink = "";
    /**
     * Pending-refresh flags for tabs not on screen: when one tab is refreshed after a task change,
     * the other is marked stale, and onPageSelected refreshes it and clears the flag on its next
     * selection.
     */
    private boolean updateAll = false;
    private boolean updateActivity = false;

    /**
     * Action codes passed to showPhonesList to choose what happens with the picked number.
     */
    private static final int ACTION_CALL = 1;
    private static final int ACTION_MESSAGE = 2;
    private static final int ACTION_WHATSAPP = 3;
    /**
     * Permission request code matched in onRequestPermissionsResult; it shares the value 1 with
     * ACTION_CALL, but the two are never compared with each other.
     */
    private static final int VIDEO_CALL_PERMISSIONS = 1;

    @Override
    public void onBackPressed() {

        // Opened from a notification: goes to HomeActivity and finishes, returning no result.
        if (getIntent().hasExtra("notification_id")) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        } else {
            // Otherwise returns the current contact under "contact", possibly edited here, with
            // RESULT_OK; if no fetch has succeeded yet, that value is null.
            Intent intent = getIntent();
            intent.putExtra("contact", data);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_details);

        // View fields must be bound before anything below touches them, including the click wiring
        // and prefillData.
        initViews();

        // Read once here; checkIfEmailSync uses it later to pick the dialog theme.
        val = checkSystemTheme();

        backend = ((MyApplication) getApplication()).getBackend();

        // Prefilling shows the name and initial right away, while the full contact arrives
        // asynchronously from getContactDetails.
        if (getIntent().hasExtra("contact_details")) {
            ContactModel contact = (ContactModel) getIntent().getSerializableExtra("contact_details");
            prefillData(contact);
            getContactDetails(contact.getId());

        } else if (getIntent().hasExtra("contact_id")) {
            getContactDetails(getIntent().getStringExtra("contact_id"));
        }

        if (getIntent().hasExtra("notification_id")) {
            // Marks the notification that opened this screen; the id defaults to 0 when it is
            // absent.
            updateNotificationStatus(getIntent().getIntExtra("notification_id", 0));
        }

        // One lambda is given together with the views listed after it, and it branches on the
        // clicked view's id.
        Utils.setOnClickListener((view) -> {
            switch (view.getId()) {
                case R.id.ivBack:
                    onBackPressed();
                    break;

                case R.id.ivEdit:
                    Intent intent = new Intent(this, NewContactActivity.class);
                    // Passes the current contact for editing; a successful edit triggers a fresh
                    // fetch in onActivityResult.
                    intent.putExtra("contact_details", data);
                    startActivityForResult(intent, Constants.RequestCodes.REQUEST_EDIT_CONTACT);
                    break;

                case R.id.addActivity:
                    // Menu items first close the floating menu and only then launch their screens.
                    resetFab();
                    Intent intent2 = new Intent(this, NewTaskActivity.class);
                    intent2.putExtra("contact_id", data.getId());
                    startActivityForResult(intent2, Constants.RequestCodes.REQUEST_NEW_TASK);
                    break;

                case R.id.addNotes:
                    resetFab();
                    openNotes("");
                    break;

                case R.id.addEmail:
                    resetFab();
                    // true means the composer or the sync prompt opens once the server confirms
                    // the email sync state.
                    checkIfEmailSync(true);
                    break;

                case R.id.overlay:
                    resetFab();
                    menu.setVisibility(View.GONE);
                    overlay.setVisibility(View.GONE);
                    break;

                case R.id.addCall:
                    // Phone actions need the loaded contact, because showPhonesList reads its
                    // phone field.
                    if (data == null) return;
                    showPhonesList(ACTION_CALL, addCall);
                    break;

                case R.id.rlSpeech:
                    promptSpeechInput();
                    break;

                case R.id.rlEmail:
                    checkIfEmailSync(true);
                    break;

                case R.id.rlCall:
                    if (data == null) return;
                    showPhonesList(ACTION_CALL, rlCall);
                    break;

                case R.id.ivVideoCall:
                    // A video call starts only after a room id exists and while no
                    // VideoCallService is running, so a second call cannot be started from here.
                    if (roomId.isEmpty()) return;
                    if (VideoCallService.isServiceRunning) return;
                    checkPermissions();
                    break;

                case R.id.addMessage:
                    if (data == null) return;
                    showPhonesList(ACTION_MESSAGE, addMessage);
                    break;

                case R.id.addWhatsapp:
                    if (data == null) return;
                    showPhonesList(ACTION_WHATSAPP, findViewById(R.id.addWhatsapp));
                    break;
            }
        }, ivBack, ivEdit, addActivity, addNotes, addEmail, overlay, addCall, rlSpeech, rlMessage, rlEmail, rlCall, ivVideoCall, addMessage, findViewById(R.id.addWhatsapp));

        ((TextView) findViewById(R.id.tvAddActivity)).setText(CommonData.getModuleSettings().getActivity().getValue());
        ((TextView) findViewById(R.id.tvAddNotes)).setText(CommonData.getModuleSettings().getDealNotes().getValue());
        ((TextView) findViewById(R.id.tvAddEmail)).setText(CommonData.getModuleSettings().getActivityTabEmail().getValue());

        // The menu list and the dimming overlay are shown and hidden together; a tap on the
        // overlay closes the menu through resetFab.
        fabAdd.setOnMenuToggleListener((opened) -> {
            if (opened) {
                menu.setVisibility(View.VISIBLE);
                overlay.setVisibility(View.VISIBLE);
            } else {
                menu.setVisibility(View.GONE);
                overlay.setVisibility(View.GONE);
            }
        });

        PLIVO_USERNAME = CommonData.getUserData().getPlivoUsername();

        // The calling login runs only for users who have a calling username.
        if (!PLIVO_USERNAME.isEmpty()) handlePlivo();
    }

    /**
     * From Android M on, camera and microphone must be granted at runtime, and the call starts
     * from onRequestPermissionsResult; on older versions they are granted at install time, so the
     * call starts directly.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, VIDEO_CALL_PERMISSIONS);
        } else {
            startVideoCall();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The call starts only if every requested permission was granted; a single denial or an
        // empty result from a cancelled request leaves silently.
        if (requestCode == VIDEO_CALL_PERMISSIONS && grantResults.length > 0) {
            for (int i : grantResults) if (i != PackageManager.PERMISSION_GRANTED) return;
            startVideoCall();
        }
    }

    /**
     * Hands the room id and the full link to the video screen; the flags bring an existing
     * instance of it forward instead of stacking a new one.
     */
    private void startVideoCall() {
        Intent intent = new Intent(this, NewVideoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("video_room_id", roomId);
        intent.putExtra("video_link", videoLink);
        startActivityForResult(intent, 101);
    }

    /**
     * Builds the summary that the email composer receives, with id, name and emails; not to be
     * confused with the overload taking a String, which fetches from the server.
     */
    private ContactDetails getContactDetails() {
        ContactDetails contactDetails = new ContactDetails();
        contactDetails.setContactId(data.getId());
        contactDetails.setName(data.getName());
        contactDetails.setEmails(data.getEmails());
        return contactDetails;
    }

    /**
     * An empty string opens a blank note; any other text, such as a speech result, is passed on as
     * the note's starting content.
     */
    private void openNotes(String notes) {
        Intent intent1 = new Intent(this, NotesActivity.class);
        intent1.putExtra("contact_id", data.getId());
        if (!notes.isEmpty()) intent1.putExtra("voice_to_text_note", notes);
        startActivityForResult(intent1, Constants.RequestCodes.REQUEST_NEW_NOTE);
    }

    /**
     * Asks any installed recognizer for free-form speech in the device locale; the result comes
     * back to onActivityResult under REQ_CODE_SPEECH_INPUT.
     */
    private void promptSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt));

        // Devices without a recognizer throw ActivityNotFoundException, which is turned into a
        // short toast.
        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(getApplicationContext(), getString(R.string.speech_not_supported), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The phone field holds numbers separated by commas, and the parts are not trimmed. With one
     * number the action runs at once; with several, for example "+15550001,+15550002", a popup
     * anchored on the tapped view lists both and the chosen title is used as the number.
     */
    private void showPhonesList(int action, View view) {
        String[] contacts = data.getPhone().split(",");
        // An empty phone string also splits into one empty entry, but setData hides these buttons
        // when the phone is null or empty.
        if (contacts.length == 1) {
            fabAdd.toggle(false);
            switch (action) {
                case ACTION_CALL:
                    showCallingOptions(contacts[0]);
                    break;

                case ACTION_MESSAGE:
                    sendMessage(contacts[0]);
                    break;

                case ACTION_WHATSAPP:
                    sendWhatsAppMessage(contacts[0], null, data.getId(), CommonData.getUserData().getUserId(), false);
                    break;
            }
        } else {
            PopupMenu popupMenu = new PopupMenu(this, view);
            for (String contact : contacts) {
                popupMenu.getMenu().add(contact);
            }
            // Each menu item's title is the number itself, so the title is passed on unchanged.
            popupMenu.setOnMenuItemClickListener((item) -> {
                fabAdd.toggle(false);
                switch (action) {
                    case ACTION_CALL:
                        showCallingOptions(item.getTitle().toString());
                        break;

                    case ACTION_MESSAGE:
                        sendMessage(item.getTitle().toString());
                        break;

                    case ACTION_WHATSAPP:
                        sendWhatsAppMessage(item.getTitle().toString(), null, data.getId(), CommonData.getUserData().getUserId(), false);
                        break;
                }
                return true;
            });
            popupMenu.show();
        }
    }

    /**
     * Gets the push token asynchronously and logs in with it; the listener is tied to this
     * activity's lifecycle, and a failed token request simply skips the login.
     */
    private void handlePlivo() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, instanceIdResult -> {
            String refreshToken = instanceIdResult.getToken();
            attemptPlivoLogin(refreshToken);
        });
    }

    /**
     * Opens the message thread for the number, passing a prepared message model under EXTRA_TEXT.
     */
    private void sendMessage(String phone) {
        Intent intent = new Intent(this, MessageDetailsActivity.class);
        intent.putExtra(Intent.EXTRA_TEXT, generateMessageModel(phone));
        startActivity(intent);
        resetFab();
    }

    /**
     * Only the recipient and an outbound direction are filled; the message screen supplies the
     * rest.
     */
    private PlivoSmsModel generateMessageModel(String phone) {
        PlivoSmsModel messageModel = new PlivoSmsModel();
        messageModel.setToPhoneNumber(phone);
        messageModel.setDirection("Outbound");
        return messageModel;
    }

    /**
     * Login only: with an empty phone, the callback does not go on to a call.
     */
    public void attemptPlivoLogin(String refreshToken) {
        attemptPlivoLogin(refreshToken, "");
    }

    /**
     * Posts the login to the looper of the calling thread; after a successful login, a non-empty
     * phone goes straight to the calling options, and a failed login ends silently.
     */
    public void attemptPlivoLogin(String refreshToken, String phone) {
        Handler handler = new Handler();
        handler.post(() -> {
            backend.login(PLIVO_USERNAME, "PLIVO_PASSWORD_PLACEHOLDER", refreshToken, (loggedIn) -> {
                if (!loggedIn) return;
                if (!phone.isEmpty()) showCallingOptions(phone);
            });
        });
    }

    /**
     * Uses the inherited chooser anchored on the contact phone view; only the in-app choice leads
     * on to attemptCall here.
     */
    private void showCallingOptions(String phone) {
        showCallingOptions(PLIVO_USERNAME, phone, findViewById(R.id.metContactPhone), new CallingOptionsSelectListener() {
            @Override
            public void onBulbulCallingSelected() {
                attemptCall(phone);
            }

            @Override
            public void onSimCallingSelected() {

            }
        });
    }

    /**
     * Checks in order: an empty number, a leading '+' country code, internet access, and then
     * whether a call is already running. For example, "9876543210" asks for a country code, while
     * "+919876543210" goes on to the balance check.
     */
    public void attemptCall(String phone) {
        if (phone.isEmpty()) {
            Utils.snackBar(ContactDetailsActivity.this, "Please enter valid phone number!");
        } else if (phone.charAt(0) == '+') {
            if (Utils.internetCheck(ContactDetailsActivity.this)) {
                // A current call blocks the new one only while PlivoCallService is running; a
                // leftover call object without the service still proceeds to checkPlivoBalance.
                if (backend.getCurrentCall() != null) {
                    if (PlivoCallService.isServiceRunning && backend.getCurrentCall() != null)
                        Utils.snackBar(ContactDetailsActivity.this, getStrings(R.string.error_on_call));
                    else {
                        checkPlivoBalance(phone);
                    }
                } else {
                    checkPlivoBalance(phone);
                }
            } else {
                Utils.showInternetDialog(ContactDetailsActivity.this, getString(R.string.no_internet_try_again));
            }
        } else {
            Utils.snackBar(ContactDetailsActivity.this, "Please add country code!");
        }
    }

    /**
     * Fills the screen from the fetched contact. It must run after addTabs, because it casts and
     * reads the pager adapter that setViewPager installs.
     */
    private void setData() {

        ((TextView) findViewById(R.id.tvTitle)).setText(CommonData.getModuleSettings().getContact().getValue() + " " + getStrings(R.string.details));

        // The name is trimmed and formatted before use, and the same text goes to both the toolbar
        // and the header.
        String name = data.getName().trim();

        name = FormatterUtils.getInstance().getName(name);

        ((TextView) findViewById(R.id.tvName)).setText(name);
        ((TextView) findViewById(R.id.tvContactName)).setText(name);

        // The initial is taken only from a non-empty name, so charAt(0) never sees an empty
        // string; the circle colors below come from the "random_color" extra, which defaults to 0.
        if (!name.isEmpty()) {
            ((CircularTextView) findViewById(R.id.tvImage)).setText(String.valueOf(name.charAt(0)).toUpperCase());
            ((CircularTextView) findViewById(R.id.tvImageNew)).setText(String.valueOf(name.charAt(0)).toUpperCase());
        }

        ((CircularTextView) findViewById(R.id.tvImage)).setSolidColor(Utils.intToStringColor(getIntent().getIntExtra("random_color", 0)));
        ((CircularTextView) findViewById(R.id.tvImageNew)).setSolidColor(Utils.intToStringColor(getIntent().getIntExtra("random_color", 0)));

        // Only the first email address is shown, with a mail icon sized to the text.
        if (data.getEmails() != null && data.getEmails().size() > 0) {
            ((TextView) findViewById(R.id.tvContactEmail)).setText(data.getEmails().get(0).getEmail());
            setImageToEmail();
        }

        ((TextView) findViewById(R.id.tvDealCount)).setText(getStrings(R.string.connected) + " " + CommonData.getModuleSettings().getDeal().getPrural() + ": " + data.getTotalConnectedDeals());

        // The call button is shown only if calling is allowed and the phone is non-null and
        // non-empty; the other calling and messaging buttons copy its visibility next.
        if (!canCall()) {
            addCall.setVisibility(View.GONE);
        } else if (data.getPhone() == null) {
            addCall.setVisibility(View.GONE);
        } else if (data.getPhone().isEmpty()) {
            addCall.setVisibility(View.GONE);
        } else {
            addCall.setVisibility(View.VISIBLE);
        }

        rlCall.setVisibility(addCall.getVisibility());
        rlMessage.setVisibility(addCall.getVisibility());
        addMessage.setVisibility(addCall.getVisibility());

        // Messaging also needs a sending number in the user data; only addMessage is hidden here,
        // while rlMessage keeps the visibility copied from the call button.
        if (CommonData.getUserData().getPlivoPhoneNumber().isEmpty()) {
            addMessage.setVisibility(View.GONE);
        }

        // The About tab gets the new contact only if it is the page on screen and already
        // registered; otherwise onPageSelected passes data on when that tab is selected.
        ContactPagerAdapter adapter = (ContactPagerAdapter) viewpager.getAdapter();
        Fragment fragment = adapter.getRegisteredFragment(viewpager.getCurrentItem());
        if (fragment instanceof AboutContactFragment) {
            ((AboutContactFragment) fragment).setAboutContact(data);
        }

        // The ACTION_WHATSAPP button needs a non-empty phone and a non-zero flag in the first
        // entry of the business-owner settings.
        if (data.getPhone() == null) {
            findViewById(R.id.addWhatsapp).setVisibility(View.GONE);
        } else if (data.getPhone().isEmpty()) {
            findViewById(R.id.addWhatsapp).setVisibility(View.GONE);
        } else {
            if (CommonData.getUserData().getBoSettings().get(0).getWhatsappEnabled() == 0)
                findViewById(R.id.addWhatsapp).setVisibility(View.GONE);
            else
                findViewById(R.id.addWhatsapp).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Header-only fill from the contact passed in the intent; a null name becomes "" so that
     * formatting and the initial check still work.
     */
    private void prefillData(ContactModel contactModel) {
        ((TextView) findViewById(R.id.tvTitle)).setText(CommonData.getModuleSettings().getContact().getValue() + " " + getStrings(R.string.details));

        String name = contactModel.getName();
        if (name == null) name = "";

        name = FormatterUtils.getInstance().getName(name);

        ((TextView) findViewById(R.id.tvName)).setText(name);
        ((TextView) findViewById(R.id.tvContactName)).setText(name);

        if (!name.isEmpty()) {
            ((CircularTextView) findViewById(R.id.tvImage)).setText(String.valueOf(name.charAt(0)).toUpperCase());
            ((CircularTextView) findViewById(R.id.tvImageNew)).setText(String.valueOf(name.charAt(0)).toUpperCase());
        }

        ((CircularTextView) findViewById(R.id.tvImage)).setSolidColor(Utils.intToStringColor(getIntent().getIntExtra("random_color", 0)));
        ((CircularTextView) findViewById(R.id.tvImageNew)).setSolidColor(Utils.intToStringColor(getIntent().getIntExtra("random_color", 0)));
    }

    /**
     * Scales the icon to 70% of the text's line height and keeps the width/height ratio of
     * ic_notif_email. For example, a line height of 40 gives a height of 28, and a 24×20 resource
     * gives a width of 24*28/20 = 33 after integer division; the drawn icon is ic_mail_selected
     * tinted white.
     */
    private void setImageToEmail() {
        TextView textView = ((TextView) findViewById(R.id.tvContactEmail));
        int height = (int) Math.round(textView.getLineHeight() * 0.7);
        int width = Utils.getResourceWidth(this, R.drawable.ic_notif_email) * height / Utils.getResourceHeight(this, R.drawable.ic_notif_email);
        textView.setCompoundDrawables(Utils.getScaledColorDrawable(this, R.drawable.ic_mail_selected, width, height, R.color.white), null, null, null);
    }

    /**
     * Binds the view fields once; setData later sets the visibility of addCall again from canCall
     * and the phone.
     */
    private void initViews() {
        ivBack = findViewById(R.id.ivBack);
        ivEdit = findViewById(R.id.ivEdit);
        tabs = findViewById(R.id.tabs);
        fabAdd = findViewById(R.id.fabAdd);
        overlay = findViewById(R.id.overlay);
        menu = findViewById(R.id.menu);
        addActivity = findViewById(R.id.addActivity);
        addNotes = findViewById(R.id.addNotes);
        addEmail = findViewById(R.id.addEmail);
        addCall = findViewById(R.id.addCall);
        viewpager = findViewById(R.id.viewpager);
        rlCall = findViewById(R.id.rlCall);
        rlEmail = findViewById(R.id.rlEmail);
        rlMessage = findViewById(R.id.rlMessage);
        rlSpeech = findViewById(R.id.rlSpeech);
        ivVideoCall = findViewById(R.id.ivVideoCall);
        addMessage = findViewById(R.id.addMessage);

        if (CommonData.getUserData().getPlivoUsername().isEmpty()) {
            addCall.setVisibility(View.GONE);
        }

        ivEdit.setVisibility(View.VISIBLE);
    }

    /**
     * toggle(false) flips the floating menu's state without animation, so it closes the menu when
     * it is called while the menu is open.
     */
    private void resetFab() {
        fabAdd.toggle(false);
    }

    /**
     * setupWithViewPager fills the TabLayout from the adapter's page titles and removes tabs added
     * earlier. The page change listeners of an earlier call are cleared first.
     */
    private void setViewPager() {
        // A fresh adapter is installed on every successful fetch, so fragments must be looked up
        // through getRegisteredFragment and not kept across fetches.
        ContactPagerAdapter adapter = new ContactPagerAdapter(this, getSupportFragmentManager());
        viewpager.setAdapter(adapter);
        viewpager.clearOnPageChangeListeners();
        tabs.setupWithViewPager(viewpager);

        // Selecting a page triggers deferred work: the contact is pushed to About, and the All or
        // Activity tab is refreshed when flagged stale.
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Position 0 always gets data again, so About shows edits that were made while it
                // was not on screen.
                switch (i) {
                    case 0:
                        ContactPagerAdapter adapter = (ContactPagerAdapter) viewpager.getAdapter();
                        Fragment fragment = adapter.getRegisteredFragment(0);
                        if (fragment instanceof AboutContactFragment) {
                            ((AboutContactFragment) fragment).setAboutContact(data);
                        }
                        break;

                    case 2:
                        // The flag is cleared only after a registered ContactAllFragment has been
                        // refreshed; if none is registered yet, it stays set for the next
                        // selection.
                        if (updateAll) {
                            ContactPagerAdapter adapter1 = (ContactPagerAdapter) viewpager.getAdapter();
                            Fragment fragment1 = adapter1.getRegisteredFragment(2);
                            if (fragment1 instanceof ContactAllFragment) {
                                ((ContactAllFragment) fragment1).refresh();
                                updateAll = false;
                            }
                        }
                        break;

                    case 3:
                        // Same rule for position 3 with the activity list fragment and
                        // updateActivity.
                        if (updateActivity) {
                            ContactPagerAdapter adapter2 = (ContactPagerAdapter) viewpager.getAdapter();
                            Fragment fragment2 = adapter2.getRegisteredFragment(3);
                            if (fragment2 instanceof ContactActivityFragment) {
                                ((ContactActivityFragment) fragment2).refresh();
                                updateActivity = false;
                            }
                        }
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    /**
     * Runs on every successful fetch, including the one after an edit, and takes configurable
     * labels from the module settings before rebuilding the pager.
     */
    private void addTabs() {
        ModuleSettings settings = CommonData.getModuleSettings();

        tabs.addTab(tabs.newTab().setText(getStrings(R.string.details)));
        tabs.addTab(tabs.newTab().setText(getStrings(R.string.all)));
        tabs.addTab(tabs.newTab().setText(settings.getActivity().getPrural()));
        tabs.addTab(tabs.newTab().setText(settings.getActivity_notes().getValue()));
        tabs.addTab(tabs.newTab().setText(settings.getActivityTabEmail().getValue()));
        tabs.addTab(tabs.newTab().setText(getStrings(R.string.sms)));
        tabs.addTab(tabs.newTab().setText(settings.getActivityTabCall().getPrural()));
        tabs.addTab(tabs.newTab().setText(settings.getDeal().getValue()));

        setViewPager();
    }


    /**
     * Requests one page of this contact's activities at offset taskSkip. A response for offset 0
     * replaces the stored list and later offsets append to it; parse errors are printed and
     * failures ignored.
     */
    private void fetchActivities(boolean showLoader) {

        UserData userData = CommonData.getUserData();
        CommonParams params = new CommonParams.Builder(this)
                .add("user_id", userData.getUserId())
                .add("contact_id", data.getId())
                .add("role", userData.getRole())
                .add("access_token", userData.getAccessToken())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("limit", LIMIT)
                .add("skip", taskSkip)
                .add("device_type", "1")
                .build();
        RestClient.getApiInterface(this).getDealActivities(params.getMap()).enqueue(new ResponseResolver<BaseModel>(this, showLoader, true) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    activityData = baseModel.toResponseModel(ActivityData.class);

                    if (taskSkip == 0) {
                        activities.clear();
                    }
                    activities.addAll(activityData.getData());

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
     * Sorts the list in place by ActivityModel's own ordering and labels each item as scheduled or
     * past. A header is shown on the first item and wherever the label changes: scheduled,
     * scheduled, past gives true, false, true. The same list is returned.
     */
    private ArrayList<ActivityModel> getProcessedData(ArrayList<ActivityModel> activities) {
        Collections.sort(activities);

        for (int i = 0; i < activities.size(); i++) {
            ActivityModel item = activities.get(i);
            // Date plus time is compared as epoch milliseconds with the current time, so an item
            // ending after now counts as scheduled.
            if ((item.getDate() + item.getTime()) > Calendar.getInstance().getTimeInMillis()) {
                activities.get(i).setHeader(getStrings(R.string.scheduled));
            } else {
                activities.get(i).setHeader(getStrings(R.string.past));
            }

            if (i == 0) {
                activities.get(i).setShowHeader(true);
            } else {
                if (activities.size() == 1) {
                    activities.get(i).setShowHeader(true);
                } else {
                    if (activities.get(i).getHeader().equalsIgnoreCase(activities.get(i - 1).getHeader())) {
                        activities.get(i).setShowHeader(false);
                    } else {
                        activities.get(i).setShowHeader(true);
                    }
                }
            }
        }
        return activities;
    }

    /**
     * Fetches one contact with a loader and uses the first model in the response. On success the
     * order is: show the menu, build tabs, fill views, then the video link if video calls are
     * allowed. An exception, for example from an empty list, is printed and leaves the screen as
     * it was.
     */
    private void getContactDetails(String contactId) {
        UserData userData = CommonData.getUserData();
        CommonParams params = new CommonParams.Builder(this)
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("access_token", userData.getAccessToken())
                .add("contact_id", contactId)
                .add("device_type", "1")
                .build();
        RestClient.getApiInterface(this).fetchContact(params.getMap()).enqueue(new ResponseResolver<BaseModel>(this, true, true) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    ContactResponse response = baseModel.toResponseModel(ContactResponse.class);
                    data = response.getContactModels().get(0);

                    fabAdd.setVisibility(View.VISIBLE);
                    addTabs();
                    setData();
                    if (!canVideoCall()) return;

                    // A stored link is reused directly; without one, the server is asked to
                    // generate one, and the result also ends in getRoom.
                    if (response.getVideoLinks().size() == 0) {
                        generateVideoURL();
                    } else {
                        getRoom(response.getVideoLinks().get(0));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
                Handler handler = new Handler();
                // On failure the screen leaves after 500 ms through onBackPressed: to home when
                // opened from a notification, otherwise back to the caller with whatever contact
                // is held.
                handler.postDelayed(() -> onBackPressed(), 500);
            }
        });
    }

    /**
     * After 300 ms on the current thread's looper, refreshes the visible fragment if it is the
     * Activity or the All tab and marks the other one stale; any other visible tab gets no refresh
     * and no flag.
     */
    private void checkAndUpdateActivity() {
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            Fragment fragment = getCurrentFragment();
            if (fragment == null) return;

            if (fragment instanceof ContactActivityFragment) {
                ((ContactActivityFragment) fragment).refresh();
                updateAll = true;
                updateActivity = false;
            }

            if (fragment instanceof ContactAllFragment) {
                ((ContactAllFragment) fragment).refresh();
                updateAll = false;
                updateActivity = true;
            }
        }, 300);
    }

    /**
     * Notes are refreshed only when the notes tab is on screen; otherwise nothing is marked, and
     * no other refresh follows from this.
     */
    private void checkAndUpdateNotes() {
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            Fragment fragment = getCurrentFragment();
            if (fragment == null) return;

            if (fragment instanceof ContactNotesFragment) {
                ((ContactNotesFragment) fragment).refresh();
            }
        }, 300);
    }

    /**
     * Returns null when the page on screen has no registered fragment yet, which every caller
     * checks with instanceof or a null test.
     */
    private Fragment getCurrentFragment() {
        ContactPagerAdapter adapter = (ContactPagerAdapter) viewpager.getAdapter();
        return adapter.getRegisteredFragment(viewpager.getCurrentItem());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT:
                if (resultCode == RESULT_OK && data != null) {
                    // Only the first and most likely result is used, trimmed, as the starting text
                    // of a new note.
                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    String voiceText = result.get(0).trim();
                    openNotes(voiceText);
                }
                break;

            case Constants.RequestCodes.REQUEST_NEW_NOTE:
                if (resultCode == RESULT_OK) {
                    Utils.snackbarSuccess(this, getStrings(R.string.success_msg_added));
                    checkAndUpdateNotes();
                }
                break;

            case Constants.RequestCodes.REQUEST_NEW_TASK:
                if (resultCode == RESULT_OK) {
                    Utils.snackbarSuccess(this, getStrings(R.string.success_msg_added));
                    checkAndUpdateActivity();
                }
                break;

            case Constants.RequestCodes.REQUEST_EDIT_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    Utils.snackbarSuccess(this, getStrings(R.string.success_update));
                    checkAndUpdateActivity();
                }
                break;

            case Constants.RequestCodes.REQUEST_NEW_EMAIL:
                if (resultCode == RESULT_OK) {
                    Utils.snackbarSuccess(this, getStrings(R.string.success_msg_sent));
                }
                break;

            case Constants.RequestCodes.REQUEST_EDIT_CONTACT:
                if (resultCode == RESULT_OK) {
                    // After an edit, the contact is fetched again from the server instead of being
                    // read from the returned intent.
                    getContactDetails(this.data.getId());
                }
                break;

            // 111 is the request code used for PreferencesActivity from the sync prompt; on
            // return, the sync state is checked again silently, so the stored flag is updated
            // without opening the composer.
            case 111:
                checkIfEmailSync(false);
                break;
        }
    }

    /**
     * Sends status 1 with the current time as date and a fixed duration of 10. On success the
     * visible fragment removes or marks the item at position, and the other list tab is flagged
     * stale; failures are ignored.
     */
    public void markActivityComplete(ActivityModel item, int position, boolean setImage) {
        UserData userData = CommonData.getUserData();
        CommonParams.Builder builder = new CommonParams.Builder(this)
                .add("access_token", userData.getAccessToken())
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("activity_id", item.getActivityId())
                .add("activity_label", item.getActivityLabel())
                .add("activity_status", 1)
                .add("activity_title", item.getActivityTitle())
                .add("duration", 10)
                .add("date", Calendar.getInstance().getTimeInMillis())
                .add("notes", item.getActivityNotes())
                .add("contact_id", data.getId());

        String address = item.getAddress();
        // The address goes into customFields as a JSON object; without one, the literal "{}" is
        // sent.
        if (!address.isEmpty()) {
            try {
                builder.add("customFields", new JSONObject().putOpt("address", address));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            builder.add("customFields", "{}");
        }

        CommonParams params = builder.build();

        RestClient.getApiInterface(this).changeTaskStatus(params.getMap()).enqueue(new ResponseResolver<BaseModel>(this, true, true) {
            @Override
            public void success(BaseModel baseModel) {
                Fragment fragment = getCurrentFragment();
                if (fragment instanceof ContactActivityFragment) {
                    ((ContactActivityFragment) fragment).onActivityMarkCompleted(position);
                    updateActivity = false;
                    updateAll = true;

                } else if (fragment instanceof ContactAllFragment) {
                    ((ContactAllFragment) fragment).onActivityMarkCompleted(position);
                    updateActivity = true;
                    updateAll = false;
                }
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * Sends status 2 and keeps the item's original date and calendar event id, with no contact id
     * or custom fields. On success only the visible list fragment is told, and no stale flags
     * change.
     */
    public void cancelActivity(ActivityModel item, int position, boolean setImage) {
        UserData userData = CommonData.getUserData();
        CommonParams params = new CommonParams.Builder(this)
                .add("access_token", userData.getAccessToken())
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("activity_id", item.getActivityId())
                .add("activity_label", item.getActivityLabel())
                .add("activity_status", 2)
                .add("activity_title", item.getActivityTitle())
                .add("duration", 10)
                .add("date", item.getDate())
                .add("calender_event_id", item.getCalenderEventId())
                .add("notes", item.getActivityNotes())
                .add("device_type", "1")
                .build();

        RestClient.getApiInterface(this).changeTaskStatus(params.getMap()).enqueue(new ResponseResolver<BaseModel>(this, true, true) {
            @Override
            public void success(BaseModel baseModel) {
                Fragment fragment = getCurrentFragment();
                if (fragment instanceof ContactActivityFragment) {
                    ((ContactActivityFragment) fragment).onActivityCancelled();
                } else if (fragment instanceof ContactAllFragment) {
                    ((ContactAllFragment) fragment).onActivityCancelled();
                }
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * The argument is a JSON string whose "url" value carries the chat parameters in its query.
     * For example, a query of user_id=7&channel_id=3 gives userId "7" and channelId "3", and a
     * missing parameter yields null. Unregistered parameters must be allowed, or the sanitizer
     * would drop them all.
     */
    public void getHippoConversation(String url) {
        try {
            JSONObject jsonObject = new JSONObject(url);

            String linkString = jsonObject.getString("url");
            UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer();
            urlQuerySanitizer.setAllowUnregisteredParamaters(true);
            urlQuerySanitizer.parseUrl(linkString);

            String appSecretKey = urlQuerySanitizer.getValue("app_secret_key");
            String userId = urlQuerySanitizer.getValue("user_id");
            String isAgent = urlQuerySanitizer.getValue("is_agent");
            String channelId = urlQuerySanitizer.getValue("channel_id");

            UserData userData = CommonData.getUserData();
            CommonParams params = new CommonParams.Builder(this)
                    .add("access_token", userData.getAccessToken())
                    .add("user_id", userData.getUserId())
                    .add("role", userData.getRole())
                    .add("domain", userData.getDomain())
                    .add("app_secret_key", appSecretKey)
                    .add("channel_id", channelId)
                    .add("hippo_user_id", userId)
                    .add("is_agent", isAgent)
                    .add("url", linkString)
                    .add("page_start", 0)
                    .add("page_end", 49)
                    .add("device_type", "1")
                    .build();

            // On success the parsed conversation is handed to HippoChatActivity; parse errors and
            // request failures end silently.
            RestClient.getApiInterface(this).getHippoChat(params.getMap()).enqueue(new ResponseResolver<BaseModel>(this, true, true) {
                @Override
                public void success(BaseModel baseModel) {
                    try {
                        HippoChatResponse chatResponse = baseModel.toResponseModel(HippoChatResponse.class);
                        Intent intent = new Intent(ContactDetailsActivity.this, HippoChatActivity.class);
                        intent.putExtra("hippo_chat_response", chatResponse);
                        startActivity(intent);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(APIError error) {

                }
            });

        } catch (Exception e) {
            // A string that is not valid JSON or has no "url" key ends here, with no request sent.
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for a new video link for this contact, without a loader or error messages; a
     * parsed link goes on to getRoom.
     */
    private void generateVideoURL() {
        UserData userData = CommonData.getUserData();
        CommonParams params = new CommonParams.Builder(this)
                .add("contact_id", data.getId())
                .add("access_token", userData.getAccessToken())
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("device_type", "1")
                .build();

        RestClient.getApiInterface(this).generateVideoURL(params.getMap()).enqueue(new ResponseResolver<BaseModel>(this, false, false) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    WebRTCResponseModel webRTCResponseModel = baseModel.toResponseModel(WebRTCResponseModel.class);
                    getRoom(webRTCResponseModel.getLink());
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
     * Keeps the link and derives the room id. For example, a link ending in "/room/abc123" gives
     * "abc123", and a link with no slash is used whole, because lastIndexOf returns -1.
     */
    private void getRoom(String videoLink) {
        this.videoLink = videoLink;
        // The room id is the last path segment of the video link
        roomId = videoLink.substring(videoLink.lastIndexOf("/") + 1);

        // The video icon appears only once a room id exists, which matches the guard in its click
        // handler.
        ivVideoCall.setVisibility(View.VISIBLE);

        ContactPagerAdapter adapter = (ContactPagerAdapter) viewpager.getAdapter();
        Fragment fragment = adapter.getRegisteredFragment(viewpager.getCurrentItem());

        // Only an About tab that is on screen gets the link here.
        if (fragment instanceof AboutContactFragment) {
            ((AboutContactFragment) fragment).updateLink(this.videoLink);
        }
    }

    /**
     * Always stores the server's sync flag in the user data. When openMailDetails is true, a flag
     * of 0 shows a prompt to sync in preferences and any other value opens the composer for this
     * contact. Errors are shown only in that mode, so the silent recheck after preferences never
     * displays anything.
     */
    private void checkIfEmailSync(boolean openMailDetails) {
        UserData userData = CommonData.getUserData();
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

                    // The user data is read again, changed and written back, so the stored copy
                    // carries the new sync state for other screens.
                    UserData userData1 = CommonData.getUserData();
                    userData1.setMailSynced(gmailSync.getIsGmailSynced());
                    CommonData.setUserData(userData1);

                    if (openMailDetails) {
                        if (gmailSync.getIsGmailSynced() == 0) {
                            // The two dialogs differ only in theme: dark when checkSystemTheme
                            // returned 1.
                            if (val == 1) {
                                new AlertDialog.Builder(ContactDetailsActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                                        .setMessage(getString(R.string.kindly_sync_email)).setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                    Intent intent1 = new Intent(ContactDetailsActivity.this, PreferencesActivity.class);
                                    startActivityForResult(intent1, 111);
                                })
                                        .setNegativeButton(getString(R.string.cancel), null)
                                        .show();

                            } else {
                                new AlertDialog.Builder(ContactDetailsActivity.this)
                                        .setMessage(getString(R.string.kindly_sync_email)).setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                    Intent intent1 = new Intent(ContactDetailsActivity.this, PreferencesActivity.class);
                                    startActivityForResult(intent1, 111);
                                })
                                        .setNegativeButton(getString(R.string.cancel), null)
                                        .show();
                            }
                        } else {
                            // The composer gets both the contact id and the ContactDetails
                            // summary; a successful send shows a snackbar in onActivityResult.
                            Intent intent1 = new Intent(ContactDetailsActivity.this, NewEmailActivity.class);
                            intent1.putExtra("contact_id", data.getId());
                            intent1.putExtra("contact_details", getContactDetails());
                            startActivityForResult(intent1, Constants.RequestCodes.REQUEST_NEW_EMAIL);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (openMailDetails)
                        Utils.snackBar(ContactDetailsActivity.this, getString(R.string.an_unexpected_error_occurred));
                }
            }

            @Override
            public void failure(APIError error) {
                if (openMailDetails)
                    Utils.snackBar(ContactDetailsActivity.this, error.getMessage());
            }
        });
    }
}
