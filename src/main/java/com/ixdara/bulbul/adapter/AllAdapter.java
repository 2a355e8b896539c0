/*
 * Binds a mixed timeline of deal records (general history, activities, emails, calls, notes, files
 * and SMS) into a RecyclerView, choosing a holder layout from each model's integer type.
 * onCreateViewHolder maps the type to one of five SuperHolder subclasses and refreshes themeMode
 * from shared preferences. onBindViewHolder then fills the row, sets its click handlers and hides
 * the timeline connector views tv1 and tv2 at the list ends and at header boundaries. Row taps and
 * menu choices go to the OnDataRowClickListener by position, while email attachments are resolved
 * here through a REST call that opens the returned link. The data list is held by reference, and
 * every click handler re-reads it at the position captured when the row was bound.
 */
package com.ixdara.bulbul.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.fragment.home.SettingsFragment;
import com.ixdara.bulbul.models.AllModel;
import com.ixdara.bulbul.models.AttachmentLinkResponse;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.EmailAttachment;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.DateUtils;
import com.ixdara.bulbul.utility.Utils;

import java.util.ArrayList;

import org.json.JSONArray;

public class AllAdapter extends RecyclerView.Adapter {

    /**
     * Host activity, used for resources, shared preferences, strings, dialogs and popup menus, and
     * for launching intents.
     */
    private FragmentActivity activity;
    /**
     * Backing list held by reference; click lambdas call data.get(position) when they fire, so the
     * same item must still sit at that index until the adapter is notified of changes.
     */
    private ArrayList<AllModel> data;
    /**
     * Sent as deal_id in attachment link requests and passed on to the AttachmentAdapter in the
     * all-attachments dialog.
     */
    private int dealId;
    /**
     * Maximum widths in pixels for the attachment chips of an email row, picked by how many
     * attachments the email has; the constructor computes them once from the screen width.
     */
    private int maxAttachmentWidthSingle;
    private int maxAttachmentWidthDual;
    private int maxAttachmentWidthMultiple;

    /**
     * Receives row taps and menu actions; it is called without a null check, so it must be
     * non-null.
     */
    private OnDataRowClickListener listener;
    /**
     * Format passed to DateUtils.getUTCDateFromMillis for every row's date: two-digit day and
     * year, full month name, and a twelve-hour clock with an AM/PM marker.
     */
    private String expectedDatePattern = "dd MMMM yy, hh:mm a";

    /**
     * Last value from checkTheme: 1, 0, or 3 when no usable preference is stored; only the value 1
     * changes what this adapter draws.
     */
    private int themeMode;

    /**
     * Index of the most recently bound row, overwritten on every onBindViewHolder call, so it
     * follows what RecyclerView last bound rather than what is on screen.
     */
    private int scrolledPosition;

    /**
     * Widths are derived once here and do not follow later changes in screen size. For a
     * 1080-pixel-wide screen: multiple = 60*1080/200 = 324 (30%), dual = 70*1080/200 = 378 (35%),
     * single = 70*1080/100 = 756 (70%). Multiplying before dividing keeps integer precision.
     */
    public AllAdapter(FragmentActivity activity, ArrayList<AllModel> data, int dealId, OnDataRowClickListener listener) {

        this.activity = activity;
        this.data = data;
        this.dealId = dealId;
        this.listener = listener;
        int widthScreen = activity.getResources().getDisplayMetrics().widthPixels;
        maxAttachmentWidthMultiple = (60 * widthScreen) / 200;
        maxAttachmentWidthDual = (70 * widthScreen) / 200;
        maxAttachmentWidthSingle = (70 * widthScreen) / 100;
    }

    public int getScrolledPosition() {
        return scrolledPosition;
    }

    public void setScrolledPosition(int scrolledPosition) {
        this.scrolledPosition = scrolledPosition;
    }

    /**
     * Returns the stored theme mode only when it is exactly 1 or 0. It returns 3 when the key is
     * missing or holds any other value, including the -1 default.
     */
    private int checkTheme() {
        SharedPreferences sp = activity.getSharedPreferences(SettingsFragment.sharedpreTheme, Context.MODE_PRIVATE);
        if (sp.contains(SettingsFragment.thememode)) {
            int theme = sp.getInt(SettingsFragment.thememode, -1);
            if (theme == 1) {
                return 1;
            } else if (theme == 0) {
                return 0;
            }
        }
        return 3;
    }

    /**
     * String.valueOf turns a null into the text "null" before encoding, so TextUtils never gets
     * null. Escaping <, >, & and quotes keeps the value from closing the href quote or the anchor
     * tag in the markup built during binding.
     */
    private String htmlEncode(String value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    private String getSingleEmail(String email) {
        if (email == null) return "";
        if (email.contains(",")) {
            String[] emails = email.split(",");
            return emails[0];
        }
        return email;
    }

    /**
     * The model's type selects both the holder in onCreateViewHolder and the binding branch in
     * onBindViewHolder, so the two switches must list the same values.
     */
    @Override
    public int getItemViewType(int position) {
        return data.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The theme is re-read only when a holder is created, so a changed preference reaches
        // themeMode the next time RecyclerView inflates a row.
        themeMode = checkTheme();

        // Types 1, 5 and 7 share the item_history layout and GeneralHolder, and each other type
        // has its own layout; values outside 1 to 7 return null.
        switch (viewType) {
            case 2: { // activity
                return new ActivityHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_activity, parent, false));
            }

            case 4: { // call
                return new CallHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_call, parent, false));
            }

            case 3: { // email
                return new MailHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_email, parent, false));
            }

            case 6: { // file
                return new FileHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_deal_file, parent, false));
            }

            case 1: // general history
            case 5: // note
            case 7: { // sms
                return new GeneralHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false));
            }

            default:
                return null;
        }
    }

    /**
     * Each branch casts the holder to the class onCreateViewHolder made for the same type, fills
     * it and sets its click listeners. Listeners are reassigned on every bind because holders are
     * reused across rows, and the lambdas capture the bind-time position.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        AllModel obj = data.get(position);
        // Records this index as the last bound row for getScrolledPosition.
        setScrolledPosition(position);

        switch (obj.getType()) {
            case 1: { // general history
                GeneralHolder holder1 = ((GeneralHolder) holder);
                setHeaderVisibility(holder1.tvHeader, obj);
                String title = obj.getTitle();
                if (title == null) title = "";
                // Swaps the icon markup in history titles for a plain arrow character, because
                // this title is set as plain text and not parsed as HTML. A null title becomes ""
                // first, so replace always has a string to work on.
                title = title.replace("<i class=\"fa fa-long-arrow-right\" aria-hidden=\"true\"></i>", "➞");
                String detailsText = title;
                holder1.tvName.setText(title);
                holder1.tvDescription.setText(obj.getChangedBy());
                holder1.tvDate.setText(DateUtils.getUTCDateFromMillis(obj.getSortedDate(), expectedDatePattern));
                // Tapping the row shows the same title text in a dialog whose style follows
                // themeMode.
                holder1.parent.setOnClickListener(v -> {
                    showDetailsPopup(detailsText);
                });
                break;
            }


            case 6: { // file
                FileHolder holder1 = ((FileHolder) holder);
                setHeaderVisibility(holder1.tvHeader, obj);
                String attachmentKey = obj.getAttachmentLink();
                String fileFullName = obj.getFilename();
                String fileName = obj.getFileName();
                String fileLabel = obj.getFileLabel();
                // The anchor's href is the encoded attachment link and its text is the encoded
                // file name. With LinkMovementMethod on tvName, tapping the link text opens the
                // href through the URL span that Html.fromHtml creates.
                String linkHtml = "<html><a href=\"" + htmlEncode(obj.getAttachmentLink()) + "\">" + htmlEncode(obj.getFilename()) + "</a></html>";
                holder1.tvName.setMovementMethod(LinkMovementMethod.getInstance());
                holder1.tvName.setText(Html.fromHtml(linkHtml));
                // The description view and the contact view both show getChangedBy.
                holder1.tvDescription.setText(obj.getChangedBy());
                holder1.tvDate.setText(DateUtils.getUTCDateFromMillis(obj.getSortedDate(), expectedDatePattern));
                holder1.tvContact.setText(obj.getChangedBy());
                holder1.tvSize.setText(Utils.getFileSize(obj.getSize()));
                break;
            }

            case 5: { // note
                GeneralHolder holder1 = ((GeneralHolder) holder);
                setHeaderVisibility(holder1.tvHeader, obj);
                // Note titles are parsed as HTML, unlike general history titles.
                holder1.tvName.setText(Html.fromHtml(obj.getTitle()));
                holder1.tvDescription.setText(obj.getDescription());
                holder1.ivDealType.setImageResource(R.drawable.ic_timeline_type_notes);
                holder1.tvDate.setText(DateUtils.getUTCDateFromMillis(obj.getSortedDate(), expectedDatePattern));

                // Dark theme (themeMode 1) gives the note card replace_blue_color; every other
                // mode gives it color_notes.
                if (themeMode == 1) {
                    holder1.cvInfoContainer.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.replace_blue_color));
                } else {
                    holder1.cvInfoContainer.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.color_notes));
                }


                // Note and SMS taps pass only the position, and the listener reads the item
                // itself.
                holder1.parent.setOnClickListener(v -> {
                    listener.onNoteClick(position);
                });
                break;
            }


            case 7: { // sms

                GeneralHolder holder1 = ((GeneralHolder) holder);
                setHeaderVisibility(holder1.tvHeader, obj);
                // getSMSTitle shows the other party's number, chosen from the message direction.
                holder1.tvName.setText(getSMSTitle(obj));
                holder1.tvDescription.setText(obj.getBody());
                holder1.ivDealType.setImageResource(R.drawable.ic_contact_message);
                holder1.tvDate.setText(DateUtils.getUTCDateFromMillis(obj.getSortedDate(), expectedDatePattern));


                holder1.parent.setOnClickListener(v -> {
                    listener.onSMSClick(position);
                });
                break;
            }

            case 4: { // call
                CallHolder holder1 = (CallHolder) holder;
                setHeaderVisibility(holder1.tvHeader, obj);
                holder1.tvDate.setText(DateUtils.getUTCDateFromMillis(obj.getSortedDate(), expectedDatePattern));

                String contactName = obj.getCallName();
                String mobile = obj.getToPHoneNumber();

                // A null or empty call name shows as "NA" in both the description view and the
                // contact name view.
                if (contactName == null) contactName = "NA";
                if (contactName.isEmpty()) contactName = "NA";

                holder1.tvDescription.setText(contactName);
                holder1.tvContactName.setText(contactName);
                // Shows the call result followed by the number in parentheses, e.g. result
                // "Completed" and number "555" give "Completed (555)"; a null number prints as
                // "null".
                holder1.tvName.setText(obj.getResult() + " (" + mobile + ")");

                //For duration
                String[] splitClock = Utils.splitToComponentTimes(obj.getDuration());
                // The duration is split into three time components joined with colons, e.g.
                // "a:b:c", and shown as a link whose href is the encoded recording URI; a null URI
                // is encoded as the text "null".
                String linkHtml = "<html><a href=\"" + htmlEncode(obj.getUri()) + "\">" + htmlEncode(splitClock[0] + ":" + splitClock[1] + ":" + splitClock[2]) + "</a></html>";
                holder1.tvPlay.setText(Html.fromHtml(linkHtml));
                holder1.tvPlay.setMovementMethod(LinkMovementMethod.getInstance());
                // The overflow menu (play and download) appears only for a non-zero duration with
                // a non-null, non-empty recording URI. Every branch sets the visibility because
                // the view may be recycled from a row where it was shown.
                if (obj.getDuration() == 0) {
                    holder1.ivOverflow.setVisibility(View.GONE);
                } else if (data.get(position).getUri() == null) {
                    holder1.ivOverflow.setVisibility(View.GONE);

                } else if (data.get(position).getUri().isEmpty()) {
                    holder1.ivOverflow.setVisibility(View.GONE);

                } else {
                    holder1.ivOverflow.setVisibility(View.VISIBLE);
                }
                // The listener is set even when the icon is hidden, but a GONE view takes no taps,
                // so it acts only for rows that have a recording.
                holder1.ivOverflow.setOnClickListener(view -> {
                    showCallMenuOptions(((CallHolder) holder).ivOverflow, position);
                });

                break;
            }

            case 3: { // email
                MailHolder holder1 = (MailHolder) holder;
                setHeaderVisibility(holder1.tvHeader, obj);
                String emailSubject = obj.getTitle();
                // A null or empty subject is shown as the no_subject string in parentheses.
                if (emailSubject == null) emailSubject = "";

                if (emailSubject.isEmpty())
                    emailSubject = "(" + activity.getString(R.string.no_subject) + ")";

                holder1.tvName.setText(emailSubject);

                // An empty description hides the view with GONE so it takes no space; otherwise
                // the description is parsed as HTML.
                if (obj.getDescription().isEmpty()) {
                    holder1.tvDescription.setVisibility(View.GONE);
                } else {
                    holder1.tvDescription.setVisibility(View.VISIBLE);
                    holder1.tvDescription.setText(Html.fromHtml(obj.getDescription()));
                }

                holder1.tvDate.setText(DateUtils.getUTCDateFromMillis(obj.getSortedDate(), expectedDatePattern));

                ArrayList<EmailAttachment> attachments = obj.getAttachments();
                // A null attachment list is treated as empty for the layout below; the click
                // lambdas still read getAttachments() from the model.
                if (attachments == null) attachments = new ArrayList<>();

                // Chip widths scale with the count: one attachment gets the single width, two
                // share the dual width, and three or more use the narrower multiple width next to
                // the "+n" counter. Zero also takes the last branch, but then the attachment row
                // is hidden.
                if (attachments.size() == 1) {
                    holder1.tvFile1.setMaxWidth(maxAttachmentWidthSingle);

                } else if (attachments.size() == 2) {
                    holder1.tvFile1.setMaxWidth(maxAttachmentWidthDual);
                    holder1.tvFile2.setMaxWidth(maxAttachmentWidthDual);

                } else {
                    holder1.tvFile1.setMaxWidth(maxAttachmentWidthMultiple);
                    holder1.tvFile2.setMaxWidth(maxAttachmentWidthMultiple);
                }

                // Chips and counter are reset first because a reused holder may still show another
                // email's attachments; the lines below turn on only what this email needs.
                // INVISIBLE keeps the chips' space, while GONE removes the counter's.
                holder1.tvFile1.setVisibility(View.INVISIBLE);
                holder1.tvFile2.setVisibility(View.INVISIBLE);
                holder1.tvMore.setVisibility(View.GONE);

                if (attachments.size() == 0) {
                    holder1.llAttachments.setVisibility(View.GONE);
                } else {
                    holder1.llAttachments.setVisibility(View.VISIBLE);
                    holder1.tvFile1.setText(attachments.get(0).getFilename());
                    holder1.tvFile1.setVisibility(View.VISIBLE);

                    if (attachments.size() > 1) {
                        holder1.tvFile2.setText(attachments.get(1).getFilename());
                        holder1.tvFile2.setVisibility(View.VISIBLE);
                    }

                    if (attachments.size() > 2) {
                        holder1.tvMore.setVisibility(View.VISIBLE);
                        // The counter shows how many attachments have no chip, e.g. five
                        // attachments give "+3".
                        holder1.tvMore.setText("+" + (attachments.size() - 2));
                    }
                }

                // Each chip fetches a download link for the attachment at its own index. tvFile2
                // is visible, and so tappable, only when the email has at least two attachments.
                holder1.tvFile1.setOnClickListener(v -> {
                    getAttachmentLink(data.get(position), data.get(position).getAttachments().get(0));
                });


                holder1.tvFile2.setOnClickListener(v -> {
                    getAttachmentLink(data.get(position), data.get(position).getAttachments().get(1));
                });

                // The counter opens a dialog that lists every attachment of this email.
                holder1.tvMore.setOnClickListener(v -> {
                    showAllAttachments(data.get(position), data.get(position).getAttachments());
                });

                // A tap on the email row passes the position and the email's thread id.
                holder1.parent.setOnClickListener(view -> {
                    listener.onEmailClick(position, data.get(position).getThreadId());
                });

                break;
            }

            case 2: { // activity
                ActivityHolder holder1 = (ActivityHolder) holder;
                setHeaderVisibility(holder1.tvHeader, obj);
                holder1.tvName.setText(obj.getTitle());
                // Label 5 rows show a fixed prompt instead of an address; other labels show only
                // the first of possibly comma-separated contact emails.
                if (obj.getActivityLabel() == 5) {
                    holder1.tvDescription.setText(activity.getString(R.string.info_click_here_to_read_conversation));
                } else {
                    holder1.tvDescription.setText(getSingleEmail(obj.getContactEmail()));
                }

                // The full email and phone are set on views that are hidden right after, so this
                // layout never shows them.
                holder1.tvEmail.setText(obj.getContactEmail());
                holder1.tvPhone.setText(obj.getContactPhone());

                holder1.tvEmail.setVisibility(View.GONE);
                holder1.tvPhone.setVisibility(View.GONE);

                // Label 7 rows ignore taps; every other label asks the listener to show the
                // activity.
                holder1.parent.setOnClickListener(view -> {
                    if (data.get(position).getActivityLabel() == 7)
                        return;

                    listener.showActivity(position);
                });

                // Completed activities (status 1) show a blue tick with the colour filter cleared,
                // because a recycled icon may still carry the grey filter. Open activities with
                // labels other than 5 and 7 get the grey overflow icon, and open label 5 and 7
                // rows hide it.
                if (obj.getActivityStatus() == 1) {
                    holder1.ivOverflow.setVisibility(View.VISIBLE);
                    holder1.ivOverflow.setImageResource(R.drawable.ic_tick_rounded_blue);
                    holder1.ivOverflow.setColorFilter(null);
                } else if (obj.getActivityLabel() != 5 && obj.getActivityLabel() != 7) {
                    holder1.ivOverflow.setVisibility(View.VISIBLE);
                    holder1.ivOverflow.setImageResource(R.drawable.ic_overflow);
                    holder1.ivOverflow.setColorFilter(ContextCompat.getColor(activity, R.color.medium_grey), PorterDuff.Mode.MULTIPLY);
                } else {
                    holder1.ivOverflow.setVisibility(View.GONE);
                }

                holder1.tvDate.setText(DateUtils.getUTCDateFromMillis(obj.getSortedDate(), expectedDatePattern));


                // Each listed activity label maps to its own type icon resource.
                switch (obj.getActivityLabel()) {
                    case 1: { // call
                        holder1.ivDealType.setImageResource(R.drawable.ic_timeline_type_call);
                        break;
                    }
                    case 2: { // email
                        holder1.ivDealType.setImageResource(R.drawable.ic_contact_mail);
                        break;
                    }

                    case 5: { // chat
                        holder1.ivDealType.setImageResource(R.drawable.ic_hippo_chat);
                        break;
                    }

                    case 7: { // whatsapp
                        holder1.ivDealType.setImageResource(R.drawable.ic_whatsapp);
                        break;
                    }

                    case 3: { // meeting
                        holder1.ivDealType.setImageResource(R.drawable.ic_timeline_type_meeting);
                        break;
                    }

                    case 4: { // task
                        holder1.ivDealType.setImageResource(R.drawable.ic_timeline_type_task);
                        break;
                    }
                }

                // The overflow opens the options menu, which returns at once for completed
                // activities, so tapping the tick does nothing.
                holder1.ivOverflow.setOnClickListener(v -> {
                    showActivityOptionsMenu(position, ((ActivityHolder) holder).ivOverflow);
                });

                break;
            }
        }

        //Hide the timeline connector lines at the list ends and at header boundaries



        if (position == 0) {
            ((SuperHolder) holder).tv1.setVisibility(View.INVISIBLE);

            // The first row has nothing above it, so tv1 is hidden. tv2 is also hidden when this
            // is the only row or when the next row starts a new header group, so the line does not
            // run into another section.
            if (data.size() == 1) {
                ((SuperHolder) holder).tv2.setVisibility(View.INVISIBLE);
            } else if (data.get(position + 1).isShowHeader()) {
                ((SuperHolder) holder).tv2.setVisibility(View.INVISIBLE);
            } else {
                ((SuperHolder) holder).tv2.setVisibility(View.VISIBLE);
            }

        } else if (position == data.size() - 1) {

            // The last row has nothing below it, so tv2 is hidden; it keeps the line above only
            // when it is not the first row of a header group.
            if (data.get(position).isShowHeader()) {
                ((SuperHolder) holder).tv1.setVisibility(View.INVISIBLE);
            } else {
                ((SuperHolder) holder).tv1.setVisibility(View.VISIBLE);
            }
            ((SuperHolder) holder).tv2.setVisibility(View.INVISIBLE);
        } else {

            ((SuperHolder) holder).tv1.setVisibility(View.VISIBLE);
            ((SuperHolder) holder).tv2.setVisibility(View.VISIBLE);

            // Middle rows start with both lines shown, then drop the upper one when they open a
            // header group, or else the lower one when the next row opens one.
            if (obj.isShowHeader()) {
                ((SuperHolder) holder).tv1.setVisibility(View.INVISIBLE);
            } else if (data.get(position + 1).isShowHeader()) {
                ((SuperHolder) holder).tv2.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Both branches build the same one-button dialog; only themeMode 1 uses the dark
     * device-default theme. The OK handler is empty because the button dismisses the dialog on its
     * own.
     */
    private void showDetailsPopup(String title) {

        if (themeMode == 1) {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            alert.setMessage(title);
            alert.setPositiveButton(activity.getString(R.string.ok_text), (dialog, which) -> {

            });
            alert.show();
        } else {
            AlertDialog.Builder alert;

            alert = new AlertDialog.Builder(activity);
            alert.setMessage(title);
            alert.setPositiveButton(activity.getString(R.string.ok_text), (dialog, which) -> {

            });
            alert.show();

        }

    }

    /**
     * Completed activities (status 1) get no menu. Items are matched by title, so Edit and Mark
     * complete must be distinct strings; any other item, which here can only be Cancel, calls
     * onCancel.
     */
    private void showActivityOptionsMenu(int position, View anchor) {
        if (data.get(position).getActivityStatus() == 1)
            return;

        PopupMenu popup = new PopupMenu(activity, anchor);
        popup.getMenu().add(activity.getString(R.string.edit));

        // Mark complete is offered only when the activity is assigned to the logged-in user.
        if (canComplete(data.get(position).getAssignTo())) {
            popup.getMenu().add(activity.getString(R.string.mark_complete));
        }
        popup.getMenu().add(activity.getString(R.string.places_cancel));

        popup.setOnMenuItemClickListener(item -> {
            if (item.getTitle().equals(activity.getString(R.string.edit))) {
                listener.onRowClick(position);
            } else if (item.getTitle().equals(activity.getString(R.string.mark_complete))) {
                listener.onMarkComplete(position);
            } else {
                listener.onCancel(position);
            }
            return true;
        });

        popup.show();

    }

    /**
     * Direction is compared case-insensitively: "Outbound" or "OUTBOUND" gives the recipient
     * number, and any other direction gives the sender's number.
     */
    private String getSMSTitle(AllModel obj) {
        String title = "";

        if (obj.getDirection().equalsIgnoreCase("Outbound")) {
            title = obj.getToPHoneNumber();
        } else {
            title = obj.getFromPhoneNumber();
        }

        return title;
    }

    /**
     * Returns true only when assignedTo matches the logged-in user's id from CommonData, ignoring
     * case.
     */
    private boolean canComplete(String assignedTo) {
        if (assignedTo.equalsIgnoreCase(CommonData.getUserData().getUserId())) {
            return true;
        }
        return false;
    }

    /**
     * Uses the appcompat PopupMenu. Setting the click listener after show() still works because an
     * item can only be picked once the menu is on screen. Play hands the recording URI to
     * Utils.playRecording and prints any exception instead of crashing; Download passes the URI to
     * the listener.
     */
    private void showCallMenuOptions(View anchor, int position) {
        androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(activity, anchor);
        //create menu
        popup.getMenu().add(activity.getString(R.string.play));
        popup.getMenu().add(activity.getString(R.string.download));
        //show menu
        popup.show();

        popup.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getTitle().toString().equalsIgnoreCase(activity.getString(R.string.play))) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.get(position).getUri()));
                try {
                    Utils.playRecording(activity, data.get(position).getUri());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                listener.onDownload(data.get(position).getUri());
            }
            return true;
        });
    }

    /**
     * The header text is set on every bind, even when the header is hidden. GONE, not INVISIBLE,
     * removes the header's space for rows inside a group.
     */
    private void setHeaderVisibility(TextView tvHeader, AllModel obj) {

        tvHeader.setText(obj.getHeader());

        if (obj.isShowHeader()) {
            tvHeader.setVisibility(View.VISIBLE);
        } else {
            tvHeader.setVisibility(View.GONE);
        }
    }


    /**
     * Callbacks for row taps and menu actions; every int argument is the adapter position captured
     * when the row was bound.
     */
    public interface OnDataRowClickListener {
        void onRowClick(int position);

        void onCancel(int position);

        void onMarkComplete(int position);

        void showActivity(int position);

        void onSMSClick(int position);

        void onNoteClick(int position);

        void onEmailClick(int position, String threadID);

        void onDownload(String uri);
    }

    /**
     * Base holder for all five layouts. Each layout needs views with ids tv1 and tv2, the
     * connector segments above and below the row, because onBindViewHolder sets their visibility
     * for every row through a cast to this class.
     */
    public class SuperHolder extends RecyclerView.ViewHolder {
        private TextView tv2;
        private TextView tv1;

        public SuperHolder(@NonNull View view) {
            super(view);
            tv1 = view.findViewById(R.id.tv1);
            tv2 = view.findViewById(R.id.tv2);
        }
    }

    public class GeneralHolder extends SuperHolder {
        private TextView tvName, tvDescription, tvDate;
        private RelativeLayout parent;
        private ImageView ivDealType;
        private TextView tvHeader;
        private CardView cvInfoContainer;

        public GeneralHolder(@NonNull View view) {
            super(view);
            tvName = view.findViewById(R.id.tvName);
            tvDescription = view.findViewById(R.id.tvDescription);
            tvDate = view.findViewById(R.id.tvDate);
            parent = view.findViewById(R.id.parent);
            ivDealType = view.findViewById(R.id.ivDealType);
            tvHeader = view.findViewById(R.id.tvHeader);
            // findViewById returns null for a missing id. Note rows set this card's colour, so the
            // item_history layout must contain it.
            try {
                cvInfoContainer = view.findViewById(R.id.cvInfoContainer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class ActivityHolder extends SuperHolder {
        private TextView tvName, tvDescription, tvDate, tvEmail, tvPhone, tvHeader;
        private RelativeLayout parent;
        private ImageView ivDealType, ivOverflow;

        public ActivityHolder(@NonNull View view) {
            super(view);
            tvHeader = view.findViewById(R.id.tvHeader);
            tvName = view.findViewById(R.id.tvName);
            tvDescription = view.findViewById(R.id.tvDescription);
            tvDate = view.findViewById(R.id.tvDate);
            ivDealType = view.findViewById(R.id.ivDealType);
            parent = view.findViewById(R.id.parent);
            tvEmail = view.findViewById(R.id.tvEmail);
            tvPhone = view.findViewById(R.id.tvPhone);
            ivOverflow = view.findViewById(R.id.ivOverflow);
        }
    }

    public class MailHolder extends SuperHolder {
        private TextView tvName, tvDescription, tvDate, tvFile1, tvFile2, tvMore, tvHeader;
        private RelativeLayout parent;
        private ImageView ivDealType;
        private LinearLayout llAttachments;

        public MailHolder(@NonNull View view) {
            super(view);
            tvName = view.findViewById(R.id.tvName);
            tvDescription = view.findViewById(R.id.tvDescription);
            tvDate = view.findViewById(R.id.tvDate);
            ivDealType = view.findViewById(R.id.ivDealType);
            parent = view.findViewById(R.id.parent);
            llAttachments = view.findViewById(R.id.llAttachments);
            tvFile1 = view.findViewById(R.id.tvFile1);
            tvFile2 = view.findViewById(R.id.tvFile2);
            tvMore = view.findViewById(R.id.tvMore);
            tvHeader = view.findViewById(R.id.tvHeader);
        }
    }

    public class FileHolder extends SuperHolder {
        private TextView tvName, tvDescription, tvDate, tvSize, tvContact, tvHeader;
        private RelativeLayout parent;

        public FileHolder(@NonNull View view) {
            super(view);
            tvName = view.findViewById(R.id.tvName);
            tvDescription = view.findViewById(R.id.tvDescription);
            tvDate = view.findViewById(R.id.tvDate);
            tvSize = view.findViewById(R.id.tvSize);
            parent = view.findViewById(R.id.parent);
            tvContact = view.findViewById(R.id.tvContact);
            tvHeader = view.findViewById(R.id.tvHeader);
        }
    }

    /**
     * tvPlay shows the duration link, and ivOverflow opens the play/download menu.
     */
    public class CallHolder extends SuperHolder {
        private TextView tvName, tvDate, tvContactName, tvPlay, tvDownload, tvHeader, tvDescription;
        private RelativeLayout parent;
        private ImageView ivOverflow;

        public CallHolder(@NonNull View view) {
            super(view);
            tvName = view.findViewById(R.id.tvName);
            tvDate = view.findViewById(R.id.tvDate);
            parent = view.findViewById(R.id.parent);
            tvContactName = view.findViewById(R.id.tvContactName);
            tvPlay = view.findViewById(R.id.tvPlay);
            tvDownload = view.findViewById(R.id.tvDownload);
            tvHeader = view.findViewById(R.id.tvHeader);
            tvDescription = view.findViewById(R.id.tvDescription);
            ivOverflow = view.findViewById(R.id.ivOverflow);
        }
    }


    //Shows all attachments of an email in a full-screen dialog
    private void showAllAttachments(AllModel obj, ArrayList<EmailAttachment> attachments) {
        // requestWindowFeature must run before setContentView, because Android rejects feature
        // requests once content is added. setLayout runs after it so the window fills the screen
        // in both directions.
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.layout_attachments);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        RecyclerView rvData = dialog.findViewById(R.id.rvData);
        // The adapter shows obj.getAttachments(), while the tap callback indexes the attachments
        // argument. The only caller passes obj's own list, so a row index maps to the same
        // attachment in both.
        AttachmentAdapter adapter = new AttachmentAdapter(activity, obj.getAttachments(), dealId, position -> {
            getAttachmentLink(obj, attachments.get(position));
        });
        rvData.setLayoutManager(new LinearLayoutManager(activity));
        rvData.setAdapter(adapter);
        ImageView ivCancel = dialog.findViewById(R.id.ivCancel);
        // ivCancel dismisses the dialog; setCancelable(true) also lets the back key close it.
        ivCancel.setOnClickListener(v -> {
            dialog.dismiss();
        });
        dialog.show();
    }

    //For getting attachment link
    private void getAttachmentLink(AllModel obj, EmailAttachment attachment) {
        // Needs a logged-in user in CommonData, whose token, role and id go into the request.
        UserData user = CommonData.getUserData();

        CommonParams.Builder builder = new CommonParams.Builder(activity);
        // The attachment id is wrapped in a one-element JSON array, and device_type is sent as the
        // string "1".
        builder.add("access_token", user.getAccessToken())
                .add("deal_id", dealId)
                .add("filename", attachment.getFilename())
                .add("message_id", obj.getMessageId())
                .add("mime_type", attachment.getType())
                .add("role", user.getRole())
                .add("user_id", user.getUserId())
                .add("attachment_ids", new JSONArray().put(attachment.getId()))
                .add("device_type", "1");
        CommonParams commonParams = builder.build();

        // On success the response is converted to AttachmentLinkResponse and its link is opened
        // with ACTION_VIEW. A conversion error, or no app to handle the link, is caught and
        // printed so the row stays usable. The failure callback takes no action here.
        RestClient.getApiInterface(activity).getAttachmentLink(commonParams.getMap()).enqueue(new ResponseResolver<BaseModel>(activity, true, true) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    AttachmentLinkResponse response = baseModel.toResponseModel(AttachmentLinkResponse.class);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(response.getLink()));
                    activity.startActivity(intent);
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
