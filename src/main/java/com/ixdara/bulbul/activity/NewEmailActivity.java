/*
 * Composes and sends an email, either fresh, addressed to a contact, or as a reply to a message
 * passed in the launching intent. onCreate reads the deal, contact, thread and message extras and
 * prefills the form. It then fetches the user's sending aliases, which fill the From field, load a
 * signature page and, for replies, choose the recipient. Picked images, videos, audio or documents
 * become attachments, and a chosen template's HTML body is converted into styled editor text.
 * Sending validates the address lists, warns about a missing subject or attachments, then posts a
 * multipart request built from the form, the attachment list and the selected journey.
 */
package com.ixdara.bulbul.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BulletSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.adapter.EmailAttachmentAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.dialog.ProgressDialog;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.ContactDetails;
import com.ixdara.bulbul.models.Email;
import com.ixdara.bulbul.models.GetEmailAliasResponse;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.contacts.ContactModel;
import com.ixdara.bulbul.models.dealMessages.MessageHeader;
import com.ixdara.bulbul.models.dealMessages.MessageModel;
import com.ixdara.bulbul.models.journeyTemplate.Journey;
import com.ixdara.bulbul.models.journeyTemplate.Template;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.MultipartParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.ResponseResolverArray;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.ImprovedBulletSpan;
import com.ixdara.bulbul.utility.LiTagHandler;
import com.ixdara.bulbul.utility.MyDataClass;
import com.ixdara.bulbul.utility.PicassoImageGetter;
import com.ixdara.bulbul.utility.Utils;
import com.easyfilepicker.activity.AudioPickActivity;
import com.easyfilepicker.activity.ImagePickActivity;
import com.easyfilepicker.activity.NormalFilePickActivity;
import com.easyfilepicker.activity.VideoPickActivity;
import com.easyfilepicker.filter.entity.AudioFile;
import com.easyfilepicker.filter.entity.BaseFile;
import com.easyfilepicker.filter.entity.ImageFile;
import com.easyfilepicker.filter.entity.NormalFile;
import com.easyfilepicker.filter.entity.VideoFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

import retrofit2.Call;

/**
 * The fields hold the form views and the state the callbacks share: the alias list from
 * getEmailAlias, the attachment list that both the adapter and sendEmail read, and the journey and
 * template returned by JourneyTemplateActivity.
 */
public class NewEmailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The leading zero makes this an octal literal, which still equals 1;
     * onRequestPermissionsResult matches the storage permission prompt by this code.
     */
    private static final int PERMISSIONS_CODE = 001;
    public Template template;
    public Journey journey;
    private RecyclerView rvAttachments;
    private ImageView ivBack, ivAttachment, ivDropDown;
    private TextView tvTitle;
    private LinearLayout parent;
    /**
     * Signature HTML that getBody appends to every outgoing body; it is set from the first alias's
     * signature or by addSignatureValue.
     */
    String descriptionUsingWebView;
    private RelativeLayout rlSend;
    /**
     * dealId and threadId start as empty strings so sendEmail can call isEmpty on them; contactId
     * stays null unless the intent supplies it.
     */
    private String dealId = "", contactId, threadId = "";
    private EmailAttachmentAdapter attachmentAdapter;
    private EditText etTo, etCC, etBCC, etEmail, etSubject, etFrom;
    private ContactModel contactModel;
    private MessageModel selectedEmail;
    /**
     * Replaced on each successful alias fetch; element 0 is used as the default sender and the
     * signature source.
     */
    private ArrayList<Email> emailAlias = new ArrayList<>();
    /**
     * The adapter receives this same list at construction, and updateData is called after each add
     * so the list on screen matches what sendEmail uploads.
     */
    private ArrayList<BaseFile> attachedFiles = new ArrayList<>();
    private WebView singnaturewebview;
    private CardView cvEmail;
    /**
     * Set by insertUnsubscribeLink and never cleared, so once a link is inserted every send from
     * this screen carries enable_unsubscribe_link.
     */
    private boolean containsUnsubscribeLink = false;
    /**
     * The result of checkSystemTheme; the value 1 selects the dark handling: a forced-dark
     * WebView, dialog theme 4 (the framework's device-default dark constant), and progress dialog
     * style 1.
     */
    private int val;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_email);
        // initViews needs setContentView to have run, because every findViewById call would return
        // null before the layout is inflated.
        initViews();
        // This must be set before getEmailAlias, whose success callback reads it to style the
        // signature WebView.
        val = checkSystemTheme();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // deal_id may arrive as a String or as an int extra. When it is an int, getStringExtra
        // returns null, so the branch below reads it as an int instead, e.g. 42 becomes "42".
        if (getIntent().hasExtra("deal_id"))
            dealId = getIntent().getStringExtra("deal_id");

        // If the extra is absent altogether, hasExtra is false and dealId keeps "". Only the null
        // left by a non-string extra reaches getIntExtra, and its default of 0 gives "0", which
        // sendEmail treats as no deal.
        if (dealId == null)
            dealId = getIntent().getIntExtra("deal_id", 0) + "";

        if (getIntent().hasExtra("contact_id"))
            contactId = getIntent().getStringExtra("contact_id");

        if (getIntent().hasExtra("thread_id"))
            threadId = getIntent().getStringExtra("thread_id");

        // A reply (email_details) takes precedence over a contact; only one of the two prefill
        // paths runs.
        if (getIntent().hasExtra("email_details")) {
            selectedEmail = (MessageModel) getIntent().getSerializableExtra("email_details");
            setPreData(selectedEmail);
        } else if (getIntent().hasExtra("contact_details")) {
            // The extra may be a ContactDetails or already a ContactModel. In the second case the
            // cast throws ClassCastException, and the catch reads the same extra directly as a
            // ContactModel.
            try {
                contactModel = generateContactModel((ContactDetails) getIntent().getSerializableExtra("contact_details"));
            } catch (Exception e) {
                contactModel = (ContactModel) getIntent().getSerializableExtra("contact_details");
                e.printStackTrace();
            }
            setTo();
        }

        // Tapping the From field itself opens the alias menu, the same as tapping the dropdown
        // arrow.
        Utils.setOnClickListener(this, ivBack, rlSend, findViewById(R.id.ivInsert), findViewById(R.id.etFrom), ivDropDown, ivAttachment);
        // false fills From with the first alias instead of opening the menu.
        getEmailAlias(false);
    }

    /**
     * Copies id, name, phones, emails and address into a new ContactModel, passing the list
     * references as the getters return them.
     */
    private ContactModel generateContactModel(final ContactDetails contactDetails) {
        final ContactModel contactModel = new ContactModel();
        contactModel.setId(contactDetails.getContactId());
        contactModel.setName(contactDetails.getName());
        contactModel.setPhones(contactDetails.getPhones());
        contactModel.setEmails(contactDetails.getEmails());
        contactModel.setAddress(contactDetails.getAddress());
        return contactModel;
    }

    /**
     * openDropDownMenu is true only when a tap on From finds no aliases loaded; the menu is then
     * shown once the fetch returns.
     */
    private void getEmailAlias(boolean openDropDownMenu) {
        final UserData userData = CommonData.getUserData();
        // The same four authentication fields plus device_type "1" are sent with every request
        // made from this screen.
        final CommonParams commonParams = new CommonParams.Builder(this)
                .add("access_token", userData.getAccessToken())
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("device_type", "1")
                .build();

        final Call<GetEmailAliasResponse> getEmailAliasCall = RestClient.getApiInterface(this).getEmailAlias(commonParams.getMap());
        getEmailAliasCall.enqueue(new ResponseResolverArray<GetEmailAliasResponse>(this, true, true) {
            @Override
            public void success(GetEmailAliasResponse getEmailAliasResponse) {
                emailAlias = getEmailAliasResponse.getData();
                // The first alias supplies both the signature page URL, which is shown in the
                // WebView, and the signature HTML kept for the body.
                String singnatureUrl = emailAlias.get(0).getSignatureUrl();

                // In dark mode the WebView is forced dark and given the tab background colour.
                // Otherwise force-dark is explicitly switched off, so a previous setting does not
                // carry over.
                if (val == 1) {
                    if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                        WebSettingsCompat.setForceDark(singnaturewebview.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
                        singnaturewebview.setBackgroundColor(getResources().getColor(R.color.tabbackground_color));
                    }
                } else {
                    if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                        WebSettingsCompat.setForceDark(singnaturewebview.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
                    }
                }
                // Only this HTML string reaches the sent body through getBody; the page loaded
                // into the WebView is for display.
                descriptionUsingWebView = emailAlias.get(0).getSignature();
                singnaturewebview.getSettings().setDomStorageEnabled(true);
                singnaturewebview.getSettings().setAppCacheEnabled(true);
                singnaturewebview.getSettings().setLoadsImagesAutomatically(true);
                singnaturewebview.getSettings().setJavaScriptEnabled(true);
                // Uri.parse followed by String.valueOf gives back the URL as a string for loadUrl.
                singnaturewebview.loadUrl(String.valueOf(Uri.parse(singnatureUrl)));


                // The arrow is shown only when there is a choice, which means two or more aliases.
                if (emailAlias.size() > 1)
                    ivDropDown.setVisibility(View.VISIBLE);
                else
                    ivDropDown.setVisibility(View.GONE);

                if (openDropDownMenu)
                    showEmailAliasMenu();
                else
                    ((EditText) findViewById(R.id.etFrom)).setText(emailAlias.get(0).getEmail());

                // If model not null then this is a reply mail
                if (selectedEmail == null)
                    return;

                String mailId = getInfo(selectedEmail, "From");
                try {
                    mailId = mailId.substring(mailId.indexOf("<") + 1, mailId.indexOf(">"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // If the original sender is one of the user's own aliases, the user wrote that
                // message, so the reply goes to its To recipient instead of back to the user.
                for (final Email email : emailAlias) {
                    if (mailId.equalsIgnoreCase(email.getEmail())) {
                        mailId = getInfo(selectedEmail, "To");
                        try {
                            mailId = mailId.substring(mailId.indexOf("<") + 1, mailId.indexOf(">"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
                etTo.setText(mailId);
            }

            @Override
            public void failure(APIError error) {
            }
        });

    }

    /**
     * With a single alias there is nothing to choose, so From is filled directly. Otherwise a
     * popup lists each alias, and the chosen title is written into From.
     */
    private void showEmailAliasMenu() {
        if (emailAlias.size() == 1) {
            ((EditText) findViewById(R.id.etFrom)).setText(emailAlias.get(0).getEmail());
            return;
        }

        final PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.etFrom));
        for (final Email email : emailAlias)
            popupMenu.getMenu().add(email.getEmail());

        popupMenu.setOnMenuItemClickListener(item -> {
            ((EditText) findViewById(R.id.etFrom)).setText(item.getTitle());
            return true;
        });

        popupMenu.show();
    }

    private void setTo() {
        if (contactModel.getEmails().size() > 0) {
            String emails = "";
            for (Email email : contactModel.getEmails()) {
                if (emails.isEmpty())
                    emails = email.getEmail();
                else
                    emails = emails + "," + email.getEmail();
            }

            etTo.setText(emails);
        }
    }

    /**
     * Prefills CC, BCC and Subject from the replied message's headers. Making Subject
     * non-focusable keeps the reply subject from being edited by typing.
     */
    private void setPreData(MessageModel messageModel) {
        etCC.setText(getInfo(messageModel, "Cc"));
        etBCC.setText(getInfo(messageModel, "Bcc"));
        etSubject.setText(getInfo(messageModel, "Subject"));
        etSubject.setFocusable(false);
    }

    /**
     * Header names are matched case-insensitively and the first match wins. The result is "" when
     * the model is null or the header is missing, so callers always get a non-null string.
     */
    private String getInfo(MessageModel messageModel, String name) {
        if (messageModel == null)
            return "";

        for (final MessageHeader header : messageModel.getHeaders())
            if (header.getName().equalsIgnoreCase(name))
                return header.getValue();

        return "";
    }

    public int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the system has no such dimension, and the method then
        // reports a height of 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    private void initViews() {
        singnaturewebview = (WebView) findViewById(R.id.singnaturewebview);
        ivBack = (ImageView) findViewById(R.id.ivBack);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        parent = (LinearLayout) findViewById(R.id.parent);
        rlSend = (RelativeLayout) findViewById(R.id.rlSend);

        etTo = (EditText) findViewById(R.id.etTo);
        etCC = (EditText) findViewById(R.id.etCC);
        etBCC = (EditText) findViewById(R.id.etBCC);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etSubject = (EditText) findViewById(R.id.etSubject);
        ivDropDown = (ImageView) findViewById(R.id.ivDropDown);
        ivAttachment = (ImageView) findViewById(R.id.ivAttachment);
        rvAttachments = (RecyclerView) findViewById(R.id.rvAttachments);
        etFrom = (EditText) findViewById(R.id.etFrom);
        cvEmail = (CardView) findViewById(R.id.cvEmail);
        rvAttachments.setLayoutManager(new LinearLayoutManager(this));
        // The item-click callback does nothing. The adapter shares attachedFiles with this
        // activity.
        attachmentAdapter = new EmailAttachmentAdapter(this, attachedFiles, position -> {
        });
        rvAttachments.setAdapter(attachmentAdapter);

        tvTitle.setText(getStrings(R.string.compose));
        rvAttachments.setNestedScrollingEnabled(false);

        // The checkbox's state is read at send time and sent as enable_whistle.
        CheckBox cbEnableJourney = findViewById(R.id.cbEnableJourney);
        updateCheckboxTint(cbEnableJourney);


    }

    /**
     * A non-empty warningMessage is a blocking error: its dialog's OK and Cancel both only
     * dismiss, and nothing is sent. An empty one means the message may go out after soft checks.
     */
    private void proceedEmailSending(String warningMessage) {
        if (warningMessage.isEmpty()) {
            // The soft checks go from the most specific case down. For example, an empty subject
            // with no attachments gives warn_no_subject_no_attachments, and the user can then
            // choose Continue to send anyway.
            if (etSubject.getText().toString().trim().isEmpty() && attachedFiles.size() == 0)
                warningMessage = getStrings(R.string.warn_no_subject_no_attachments);
            else if (etSubject.getText().toString().trim().isEmpty())
                warningMessage = getStrings(R.string.warn_no_subject);
            else if (attachedFiles.size() == 0)
                warningMessage = getStrings(R.string.warn_no_attachments);
            else
                warningMessage = "";

            if (warningMessage.isEmpty())
                sendEmail();
            else {
                if (val == 1) {
                    new AlertDialog.Builder(this, 4).setMessage(warningMessage)
                            .setPositiveButton(getStrings(R.string.str_continue), (dialogInterface, i) -> sendEmail())
                            .setNegativeButton(getStrings(R.string.cancel), (dialogInterface, i) -> {
                            }).show();
                } else {
                    new AlertDialog.Builder(this).setMessage(warningMessage)
                            .setPositiveButton(getStrings(R.string.str_continue), (dialogInterface, i) -> sendEmail())
                            .setNegativeButton(getStrings(R.string.cancel), (dialogInterface, i) -> {
                            }).show();
                }

            }

            return;
        }
        // The blocking-error dialog; dark mode uses theme 4, matching the soft-warning dialogs
        // above.
        if (val == 1) {
            new AlertDialog.Builder(this, 4).setMessage(warningMessage)
                    .setPositiveButton(getStrings(R.string.ok_text), (dialogInterface, i) -> {
                    }).setNegativeButton(getStrings(R.string.cancel), (dialogInterface, i) -> {
            }).show();
        } else {
            new AlertDialog.Builder(this).setMessage(warningMessage)
                    .setPositiveButton(getStrings(R.string.ok_text), (dialogInterface, i) -> {
                    }).setNegativeButton(getStrings(R.string.cancel), (dialogInterface, i) -> {
            }).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                onBackPressed();
                break;
            // The current journey is passed along so the picker can show it. The result returns
            // through REQUEST_JOURNEY in onActivityResult.
            case R.id.ivInsert: {
                final Intent intent = new Intent(this, JourneyTemplateActivity.class);
                if (journey != null)
                    intent.putExtra("selected_journey", journey);
                startActivityForResult(intent, Constants.RequestCodes.REQUEST_JOURNEY);
                break;
            }
            case R.id.rlSend:
                // Invalid addresses stop here, with errors shown on the fields. A blocking error
                // is raised only when both the subject and the body are blank; a blank subject
                // alone becomes a soft warning.
                if (validate())
                    proceedEmailSending(etSubject.getText().toString().trim().isEmpty()
                            && etEmail.getText().toString().trim().isEmpty() ? getStrings(R.string.error_missing_text) : "");
                break;
            case R.id.etFrom:
            case R.id.ivDropDown:
                // The list is empty when the first fetch has not returned or did not succeed, so
                // the aliases are fetched again and the menu opens when they arrive.
                if (emailAlias == null || emailAlias.isEmpty())
                    getEmailAlias(true);
                else
                    showEmailAliasMenu();
                break;
            case R.id.ivAttachment:
                permissionChecker();
                break;
        }
    }

    private void permissionChecker() {
        // Before API 23, permissions are granted at install time, so the runtime check is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            showChooseOptions();
            return;
        }

        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            showChooseOptions();
        } else
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_CODE: {
                // A denial, or an empty result from a cancelled request, silently does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    showChooseOptions();
            }
            break;
        }
    }

    /**
     * Item ids 0 to 3 start the image, video, audio and file pickers with request codes 0x100 to
     * 0x400, which onActivityResult matches.
     */
    private void showChooseOptions() {
        final androidx.appcompat.widget.PopupMenu pm = new androidx.appcompat.widget.PopupMenu(this, ivAttachment);
        pm.getMenu().add(Menu.FIRST, 0, 1, "Select Image");
        pm.getMenu().add(Menu.FIRST, 1, 2, "Select Video");
        pm.getMenu().add(Menu.FIRST, 2, 3, "Select Audio");
        pm.getMenu().add(Menu.FIRST, 3, 4, "Select File");
        pm.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case 0:
                    startActivityForResult(new Intent(this, ImagePickActivity.class), 0x100);
                    break;
                case 1:
                    startActivityForResult(new Intent(this, VideoPickActivity.class), 0x200);
                    break;
                case 2:
                    startActivityForResult(new Intent(this, AudioPickActivity.class), 0x300);
                    break;
                case 3:
                    final Intent intent = new Intent(this, NormalFilePickActivity.class);
                    // The document picker is limited to one file with one of the listed
                    // extensions.
                    intent.putExtra("MaxNumber", 1);
                    intent.putExtra("Suffix", new String[]{"txt", "xlsx", "xls", "doc", "docX", "ppt", "pptx", "pdf", "ODT", "apk", "zip", "CSV", "SQL", "PSD"});
                    startActivityForResult(intent, 0x400);
                    break;
            }
            return false;
        });

        pm.show();
    }

    /**
     * The current body is turned into HTML and back, so its formatting survives while the anchor
     * is appended after a line break. LinkMovementMethod makes the inserted link tappable in the
     * editor.
     */
    private void insertUnsubscribeLink() {
        containsUnsubscribeLink = true;

        final String userId = CommonData.getUserData().getUserId();
        final long timeStamp = Calendar.getInstance().getTimeInMillis();
        final String unsubscribeLink = getString(R.string.unsubscribe_link)
                + " <a href=\"https://mail.example/#/page/unsubscribe?uid=X" +
                "42c6ab0c15c2d0e23e253f8530a283d5X" +
                "\" target=\"_blank\">" + getStrings(R.string.unsubscribe) + "</a>";

        String description = Utils.toHtml(etEmail.getText());
        description = description + "<br />" + unsubscribeLink;
        etEmail.setText(Html.fromHtml(description));
        etEmail.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // For every picker only the first returned file is used. Its name is set to the last
            // path segment and it is appended to attachedFiles, so repeated picks add up.
            case 0x100:
                if (resultCode == RESULT_OK) {
                    final ArrayList<ImageFile> images = data.getParcelableArrayListExtra("ResultPickImage");
                    if (images.size() > 0) {
                        images.get(0).setName(getCompleteName(images.get(0).getPath()));
                        // Images get a square bitmap thumbnail decoded from the file path, videos
                        // get a MediaStore thumbnail looked up by media id, and audio and
                        // documents get no thumbnail.
                        images.get(0).setThumbnail(getThumbnail(images.get(0).getPath()));
                        attachedFiles.add(images.get(0));
                        attachmentAdapter.updateData(attachedFiles);
                    }
                }
                break;
            case 0x200:
                if (resultCode == RESULT_OK) {
                    final ArrayList<VideoFile> videos = data.getParcelableArrayListExtra("ResultPickVideo");
                    if (videos.size() > 0) {
                        videos.get(0).setName(getCompleteName(videos.get(0).getPath()));
                        videos.get(0).setThumbnail(getVideoThumbnail(videos.get(0).getId()));
                        attachedFiles.add(videos.get(0));
                        attachmentAdapter.updateData(attachedFiles);
                    }
                }
                break;
            case 0x300:
                if (resultCode == RESULT_OK) {
                    final ArrayList<AudioFile> audios = data.getParcelableArrayListExtra("ResultPickAudio");
                    if (audios.size() > 0) {
                        audios.get(0).setName(getCompleteName(audios.get(0).getPath()));
                        attachedFiles.add(audios.get(0));
                        attachmentAdapter.updateData(attachedFiles);
                    }
                }
                break;
            case 0x400:
                if (resultCode == RESULT_OK) {
                    final ArrayList<NormalFile> files = data.getParcelableArrayListExtra("ResultPickFILE");
                    if (files.size() > 0) {
                        files.get(0).setName(getCompleteName(files.get(0).getPath()));
                        attachedFiles.add(files.get(0));
                        attachmentAdapter.updateData(attachedFiles);
                    }
                }
                break;
            case Constants.RequestCodes.REQUEST_JOURNEY:
                if (resultCode == RESULT_OK) {
                    if (data.hasExtra("selected_journey"))
                        journey = (Journey) data.getSerializableExtra("selected_journey");
                    // A chosen template replaces both the subject and the whole body text.
                    if (data.hasExtra("selected_template")) {
                        template = (Template) data.getSerializableExtra("selected_template");
                        etSubject.setText(template.getSubject());
                        // The backreference \2 makes the closing tag match the opening head or
                        // style tag. Because "." does not match line breaks, this first pass
                        // removes only single-line blocks; the second pattern uses [\s\S] to
                        // remove style blocks that span lines.
                        String ht = template.getBody().trim().replaceAll("(<(head|style)\\b[^>]*>).*?(<\\/\\2>)", "");
                        String ht1 = ht.replaceAll("<style([\\s\\S]+?)</style>", "");

                        // Removes the last opening paragraph tag and the last closing one.
                        // replceLast throws when a tag is absent; if the first removal worked and
                        // the second threw, the first removal is kept.
                        try {
                            ht1 = replceLast(ht1, "<p dir=\"ltr\">", "");
                            ht1 = replceLast(ht1, "</p>", "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        etEmail.setMovementMethod(LinkMovementMethod.getInstance());
                        Spanned spanned;
                        // From API 24 the legacy mode is used with no tag handler. Older versions
                        // pass LiTagHandler to handle list items.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            spanned = Html.fromHtml(ht1, Html.FROM_HTML_MODE_LEGACY, new PicassoImageGetter(this, etEmail), null);
                        else
                            spanned = Html.fromHtml(ht1, new PicassoImageGetter(this, etEmail), new LiTagHandler());


                        // Replace default bullets with custom-sized ones
                        SpannableStringBuilder ssb = new SpannableStringBuilder(spanned);
                        // Each BulletSpan is swapped for an ImprovedBulletSpan over the same
                        // character range, built from 3 dp and 4 dp converted to pixels and the
                        // black colour.
                        BulletSpan[] spans = ssb.getSpans(0, ssb.length(), BulletSpan.class);
                        for (BulletSpan span : spans) {
                            int start = ssb.getSpanStart(span);
                            int end = ssb.getSpanEnd(span);
                            ssb.removeSpan(span);
                            ssb.setSpan(new ImprovedBulletSpan(dip(3), dip(4),
                                            ContextCompat.getColor(this, R.color.black)), start, end,
                                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }

                        // Html.fromHtml adds newlines around block elements; trimming them keeps
                        // the body from starting or ending with blank lines.
                        final SpannableStringBuilder result = trimSpannable(ssb);
                        etEmail.setText(result);
                    }
                    // This runs after the template body is set, so the unsubscribe link follows
                    // the template text.
                    if (data.hasExtra("insert_unsubscribe_link"))
                        insertUnsubscribeLink();
                }
                break;
        }
    }

    /**
     * Counts the leading and trailing '\n' characters on a string copy, then deletes them from the
     * builder in place. For "\n\nHi\n", trimStart is 2 and trimEnd is 1: the first delete leaves
     * "Hi\n" (length 3), and delete(2, 3) leaves "Hi".
     */
    private SpannableStringBuilder trimSpannable(SpannableStringBuilder spannable) {
        int trimStart = 0;
        int trimEnd = 0;

        String text = spannable.toString();

        // Only '\n' is trimmed, not spaces or other whitespace. A text made only of newlines is
        // counted entirely in trimStart and removed completely.
        while (text.length() > 0 && text.startsWith("\n")) {
            text = text.substring(1);
            trimStart += 1;
        }

        while (text.length() > 0 && text.endsWith("\n")) {
            text = text.substring(0, text.length() - 1);
            trimEnd += 1;
        }

        // The second length() is evaluated after the first delete, because delete returns the same
        // builder.
        return spannable.delete(0, trimStart)
                .delete(spannable.length() - trimEnd, spannable.length());
    }

    /**
     * Converts dp to pixels and truncates. For example, 3 dp at density 2.75 gives 8.25, which
     * becomes 8.
     */
    private int dip(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                value, getResources().getDisplayMetrics());
    }

    /**
     * The second argument is matched as plain text through lastIndexOf, not as a regular
     * expression. Replacing "</p>" in "a</p>b</p>" with "" gives "a</p>b". If the text is absent,
     * the index -1 makes replace throw StringIndexOutOfBoundsException.
     */
    public String replceLast(String text, String regex, String replacement) {
        StringBuilder builder = new StringBuilder(text);
        builder.replace(text.lastIndexOf(regex), text.lastIndexOf(regex) + regex.length(), replacement);
        return builder.toString();
    }

    private String getCompleteName(String path) {
        // Returns the text after the last '/'. A path with no slash is returned whole, since
        // lastIndexOf gives -1.
        return path.substring(path.lastIndexOf("/") + 1);
    }

    private Bitmap getThumbnail(String path) {
        // The thumbnail is the screen width minus twice the _10dp margin, as a square. For
        // example, a 1080 px screen with _10dp at 27.5 px subtracts 56, giving a 1024 x 1024
        // centre crop.
        final int widthToSubtract = Math.round(getResources().getDimension(R.dimen._10dp)) * 2;
        final int width = (getResources().getDisplayMetrics().widthPixels -
                widthToSubtract);

        return ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(path), width, width);
    }

    private Bitmap getVideoThumbnail(long id) {
        final ContentResolver crThumb = getContentResolver();
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 1 means the micro thumbnail is decoded without downsampling.
        options.inSampleSize = 1;
        return MediaStore.Video.Thumbnails.getThumbnail(crThumb, id, MediaStore.Video.Thumbnails.MICRO_KIND, options);
    }

    private boolean validateAttachmentsSize() {
        long totalSize = 0;
        for (final BaseFile file : attachedFiles)
            totalSize += file.getSize();

        // The limit is 20 * 1024 * 1024 = 20,971,520 in the units getSize reports, checked against
        // the total of all attachments, not each file alone.
        if (totalSize > 20 * 1024 * 1024) {
            Utils.snackBar(this, getStrings(R.string.error_email_attachment_file_size));
            return false;
        }

        return true;
    }

    private void sendEmail() {
        final UserData userData = CommonData.getUserData();
        final MultipartParams.Builder paramsBuilder = new MultipartParams.Builder(this)
                .add("no_of_files", attachedFiles.size())
                .add("user_id", userData.getUserId())
                .add("access_token", userData.getAccessToken())
                .add("role", userData.getRole())
                .add("enable_whistle", ((CheckBox) findViewById(R.id.cbEnableJourney)).isChecked() ? 1 : 0)
                .add("email_data", getEmailObject())
                .add("device_type", "1");

        // A real deal id takes precedence. An empty id or the "0" from the int fallback in
        // onCreate sends contact_id instead.
        if (!dealId.equalsIgnoreCase("0") && !dealId.isEmpty())
            paramsBuilder.add("deal_id", dealId);
        else
            paramsBuilder.add("contact_id", contactId);

        // thread_id is added only when the intent supplied one, and sequence_id only when a
        // journey was chosen.
        if (!threadId.isEmpty())
            paramsBuilder.add("thread_id", threadId);

        if (journey != null)
            paramsBuilder.add("sequence_id", journey.getId());


        if (attachedFiles.size() > 0) {
            // On an oversized total this returns before setResult and finish, so the user stays on
            // the screen to remove files.
            if (!validateAttachmentsSize())
                return;


            // Files are sent as parts named file0, file1 and so on, in list order, next to the
            // no_of_files count.
            for (int i = 0; i < attachedFiles.size(); i++)
                paramsBuilder.addFile("file" + i, new File(attachedFiles.get(i).getPath()));
        }

        if (containsUnsubscribeLink)
            paramsBuilder.add("enable_unsubscribe_link", 1);

        final Call<BaseModel> sendEmailCall = RestClient.getApiInterface(this).sendEmail(paramsBuilder.build().getMap());
        sendEmailCall.enqueue(new ResponseResolver<BaseModel>(this, true, true) {
            @Override
            public void success(BaseModel baseModel) {
                displayNotification(etFrom.getText().toString().trim());
            }

            @Override
            public void failure(APIError error) {
                try {
                    Utils.toast(NewEmailActivity.this, error.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // These run right after enqueue, not in the callback, so the screen closes while the
        // request is in flight. The notification or toast comes later from the callback.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The caller passes the sending alias, which becomes the notification title; the fixed success
     * text is used as both the body and the expanded text.
     */
    private void displayNotification(final String subject) {
        final String message = getStrings(R.string.success_email_sent);
        createChannel();

        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "bulbul_notification_channel");
        mBuilder.setColor(MyDataClass.getInstance().getNotifColor(this));
        mBuilder.setSmallIcon(MyDataClass.getInstance().getNotificationIcon());
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher, new BitmapFactory.Options()));
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        mBuilder.setContentTitle(subject);
        mBuilder.setContentText(message);
        mBuilder.setAutoCancel(true);

        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // cancel stops any running vibration before a single 100 ms pulse. VibrationEffect is used
        // on API 26 and up, and the older millisecond overload below that.
        vibrator.cancel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        else
            vibrator.vibrate(100);

        final NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the current epoch seconds modulo Integer.MAX_VALUE, so sends in different
        // seconds post separate notifications, while two in the same second share an id and the
        // later one replaces the earlier.
        notificationManager.notify((int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE), mBuilder.build());
    }


    /**
     * The object carries to, text, subject and the sending alias. compose is 1 for a new message
     * and 0 for a reply. cc and bcc are added only when filled; a JSONException leaves whatever
     * keys were already put.
     */
    private JSONObject getEmailObject() {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("to", etTo.getText().toString().trim());
            jsonObject.put("text", getBody());
            jsonObject.put("subject", etSubject.getText().toString().trim());
            jsonObject.put("sending_alias_email", ((EditText) findViewById(R.id.etFrom)).getText().toString().trim());

            if (selectedEmail == null)
                jsonObject.put("compose", 1);
            else
                jsonObject.put("compose", 0);

            if (!etCC.getText().toString().trim().isEmpty())
                jsonObject.put("cc", etCC.getText().toString().trim());

            if (!etBCC.getText().toString().trim().isEmpty())
                jsonObject.put("bcc", etBCC.getText().toString().trim());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Appends the signature HTML to the editor's HTML and turns every remaining newline into a
     * line-break tag. An empty result becomes a single space, so the text field is never an empty
     * string.
     */
    private String getBody() {
        String body = Utils.toHtml(etEmail.getText());

        body = body + (descriptionUsingWebView == null ? "" : descriptionUsingWebView);
        body = body.replace("\n", "<br />");

        return body.isEmpty() ? " " : body;
    }

    /**
     * To is required and CC and BCC are optional. Checking stops at the first field that fails, so
     * only that field shows an error.
     */
    private boolean validate() {
        if (!validateEmailsList(etTo, true))
            return false;

        if (!validateEmailsList(etCC, false))
            return false;

        if (!validateEmailsList(etBCC, false))
            return false;

        return true;
    }

    private boolean validateEmailsList(EditText mEditText, boolean isRequired) {
        String mail = mEditText.getText().toString().trim();

        if (mail.isEmpty()) {
            if (isRequired) {
                // The error goes on etTo because validate passes isRequired only for the To field.
                etTo.setError(getStrings(R.string.error_required_field));
                return false;
            }
        } else {
            String[] mails = mail.split(",");
            for (String address : mails) {
                address = address.trim();
                if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()
                        || address.split("@")[0].endsWith(".")
                        || address.startsWith(".")
                        || address.contains("..")) {
                    mEditText.setError(getStrings(R.string.email_field_invalid));
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Downloads the text at the URL in params[0] in the background while a progress dialog styled
     * by val is shown, then stores the result as the signature HTML through addSignatureValue.
     */
    private class myAsyncTask extends AsyncTask<String, Void, String> {


        @Override
        protected void onPreExecute() {
            if (val == 1) {
                ProgressDialog.show(NewEmailActivity.this, "loading", 1);
            } else {
                ProgressDialog.show(NewEmailActivity.this, "loading", 0);
            }

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String description;
            try {
                URL url1 = new URL(params[0]);
                HttpURLConnection urlConnection;
                urlConnection = (HttpURLConnection) url1.openConnection();
                InputStream inputStream = urlConnection.getInputStream();
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder responseStrBuilder = new StringBuilder();
                String inputStr;
                // readLine strips line terminators, so the lines are joined with nothing between
                // them.
                while ((inputStr = streamReader.readLine()) != null)
                    responseStrBuilder.append(inputStr);
                inputStream.close();
                return responseStrBuilder.toString();
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, such as a bad URL or network error, yields "", which then replaces
                // the stored signature.
                description = "";
            }
            return description;
        }

        @Override
        protected void onPostExecute(String result) {
            addSignatureValue(result);
            ProgressDialog.dismiss();
        }


    }

    /**
     * Overwrites the signature HTML that getBody appends, including any set by the alias fetch.
     */
    private void addSignatureValue(String value) {
        descriptionUsingWebView = value;
    }
}
