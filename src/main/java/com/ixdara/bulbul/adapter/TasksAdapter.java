/*
 * Renders task rows for a RecyclerView and sends taps back to the host screen. onBindViewHolder
 * fills each row's title, UTC date, type icon and status styling from a TaskModel, then attaches
 * click handlers. Row taps and long presses go to the OnTaskChangeListener, the type icon starts a
 * call or an email, and the definition area toggles a flag on the task and rebinds the whole list.
 * Calls go through the activity cast to HomeActivity, and email opens NewEmailActivity for a
 * result. The status colour depends on the task's status and on whether its date is later than the
 * current time.
 */
package com.ixdara.bulbul.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.HomeActivity;
import com.ixdara.bulbul.activity.NewEmailActivity;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.models.ContactDetails;
import com.ixdara.bulbul.models.Phone;
import com.ixdara.bulbul.models.contacts.ContactModel;
import com.ixdara.bulbul.models.deal.Deal;
import com.ixdara.bulbul.models.getTasks.TaskModel;
import com.ixdara.bulbul.utility.DateUtils;
import com.ixdara.bulbul.utility.FormatterUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class TasksAdapter extends RecyclerView.Adapter<TasksAdapter.Holder> implements Constants {

    /**
     * Must be a HomeActivity whenever a call-label icon is tapped, because getActivityPhone and
     * selectFromPhonesList cast it to that type.
     */
    private FragmentActivity activity;
    private ArrayList<TaskModel> data;
    private OnTaskChangeListener listener;
    private boolean checked;


    /**
     * Implemented by the host screen; this adapter fires onViewActivity on a row tap and
     * onLongPress on a long press, each with the bound position.
     */
    public interface OnTaskChangeListener {

        void onTaskChange(int pos, TaskModel taskModel);

        void onLongPress(int pos);

        void onViewActivity(int position);

        void onClick(int position);

        void onCall(String data);
    }


    public TasksAdapter(FragmentActivity activity, ArrayList<TaskModel> data, OnTaskChangeListener listener) {

        this.activity = activity;
        this.data = data;
        this.listener = listener;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_task, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        TaskModel model = data.get(position);
        // The title passes through the shared FormatterUtils instance, and the postfix is appended
        // as it is, with no separator added.
        String dealName = FormatterUtils.getInstance().getName(model.getTitle()) + model.getPostFix();
        holder.tvName.setText(dealName);
        long date = model.getDate();


        // Formats the stored millis in UTC with the pattern dd MMM yyyy HH:mm, so minutes are the
        // finest unit shown.
        String textDate = DateUtils.getUTCDateFromMillis(date, "dd MMM yyyy HH:mm");
        holder.tvDateTime.setText(textDate);
        holder.tvId.setText(String.valueOf(model.getDealId()));
        if (model.getDealId() == 0) {
            holder.tvId.setVisibility(View.GONE);
        } else {
            holder.tvId.setVisibility(View.GONE);
        }

        // The right arrow is set first on every bind because rows are recycled and the switch
        // below only clears it for labels 5, 7 and unknown labels.
        holder.tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrows_right, 0);
        // Task label: 1 call, 2 email, 3 meeting, 4 task, 5 and 7 have no details screen
        switch (model.getLabel()) {
            case 1:
                holder.ivTaskType.setImageResource(R.drawable.ic_act_type_call);
                break;

            case 5:
                // Resource 0 clears the icon so that a recycled view does not keep the previous
                // row's icon.
                holder.ivTaskType.setImageResource(0);
                holder.tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;


            case 2:
                holder.ivTaskType.setImageResource(R.drawable.ic_act_type_email);
                break;

            case 3:
                holder.ivTaskType.setImageResource(R.drawable.ic_act_type_meeting);
                break;

            case 4:
                holder.ivTaskType.setImageResource(R.drawable.ic_act_type_task);
                break;

            case 7:
                holder.ivTaskType.setImageResource(R.drawable.ic_act_whatsapp);
                holder.tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;


            default:
                // Unknown labels show the meeting icon without the arrow, but unlike 5 and 7 their
                // row taps still reach the listener.
                holder.ivTaskType.setImageResource(R.drawable.ic_act_type_meeting);
                holder.tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;
        }

        // Labels 5 and 7 are skipped, so only rows that have a details screen reach
        // onViewActivity.
        holder.rlParent.setOnClickListener(view -> {
            if (data.get(position).getLabel() != 5 && data.get(position).getLabel() != 7) {
                listener.onViewActivity(position);
            }

        });

        // Returning false for labels 5 and 7 leaves the long press unconsumed, so the listener is
        // only told about the other labels.
        holder.rlParent.setOnLongClickListener(view -> {
            if (data.get(position).getLabel() == 5 || data.get(position).getLabel() == 7) {
                return false;
            } else {
                listener.onLongPress(position);
                return true;
            }
        });

        // Label 1 dials a number of the first contact, label 2 starts an email to the first
        // contact, and all other labels ignore the tap.
        holder.ivTaskType.setOnClickListener(view -> {
            int label = data.get(position).getLabel();
            switch (label) {

                case 1:
                    getActivityPhone(holder.ivTaskType, position);
                    break;


                case 2:
                    ArrayList<ContactModel> senderData = data.get(position).getContacts();
                    // A missing or empty contact list yields null, which getContactDetails turns
                    // into an empty email list.
                    ContactModel senderModel = senderData != null && senderData.size() > 0 ? senderData.get(0) : null;
                    openEmail(senderModel);
                    break;


                default:
                    break;


            }
        });
        // With the definition shown, the text follows the colours below: a non-zero status reads
        // Completed, and status 0 reads Scheduled for a future date and Overdue otherwise.
        if (model.isDefinition()) {
            if (model.getStatus() != 0) {
                //Completed Task
                holder.tvStatus.setVisibility(View.VISIBLE);
                holder.tvStatus.setText(activity.getString(R.string.completed));

            } else {
                holder.tvStatus.setVisibility(View.VISIBLE);
                holder.tvStatus.setText(activity.getString(isScheduled(model.getDate()) ? R.string.scheduled : R.string.overdue));

            }
        } else {
            holder.tvStatus.setVisibility(View.GONE);
            holder.tvStatus.setText("");
        }

        // Colours are set in every branch because views are recycled. Status 0 with a date later
        // than now uses the base colour and clears both backgrounds, status 0 with a date that is
        // not later uses overdue red, and any non-zero status uses green.
        if (model.getStatus() == 0) {
            if (isScheduled(model.getDate())) {
                holder.cvOuter.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.baseColor));
                holder.viewStatus.setBackgroundResource(0);
                holder.tvStatus.setBackgroundResource(0);
                holder.ivTaskType.setColorFilter(ContextCompat.getColor(activity, R.color.baseColor));
            } else {
                holder.cvOuter.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.red_overdue_dark));
                holder.viewStatus.setBackgroundResource(R.drawable.activity_overdue_back);
                holder.tvStatus.setBackgroundResource(R.drawable.activity_overdue_back);
                holder.ivTaskType.setColorFilter(ContextCompat.getColor(activity, R.color.red_overdue_dark));
            }

        } else {
            holder.viewStatus.setBackgroundResource(R.drawable.activity_completed_back);
            holder.tvStatus.setBackgroundResource(R.drawable.activity_completed_back);
            holder.cvOuter.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.green_dark));
            holder.ivTaskType.setColorFilter(ContextCompat.getColor(activity, R.color.green_dark));
        }
        if (model.getStatus() == 0) {
            isScheduled(model.getDate());
        }

        // Flips the definition flag on the stored model and rebinds the whole list, which shows or
        // hides tvStatus on the next bind.
        holder.rlDefinition.setOnClickListener(view -> {

            if (data.get(position).isDefinition()) {
                data.get(position).setDefinition(false);

            } else {
                data.get(position).setDefinition(true);

            }
            notifyDataSetChanged();

        });


    }

    /**
     * Compares the date with the device's current time in millis; a date equal to now counts as
     * not scheduled and is treated as overdue.
     */
    private boolean isScheduled(long date) {
        return (date > Calendar.getInstance().getTimeInMillis());
    }

    /**
     * Only the first contact's phones are used. Missing contacts or a missing phone list do
     * nothing, one number is called directly, and several numbers open a popup menu to choose
     * from.
     */
    private void getActivityPhone(View view, int position) {
        TaskModel model = data.get(position);
        if (model.getContacts() == null) {
            return;
        }

        if (model.getContacts().size() == 0) {
            return;
        }
        ArrayList<Phone> phones = model.getContacts().get(0).getPhones();
        if (phones == null) {
            return;
        }
        if (phones.size() == 1) {
            ((HomeActivity) activity).attemptCall(phones.get(0).getPhone());
            return;
        }

        // An empty phone list passes both size checks without matching, so nothing happens.
        if (phones.size() > 1) {
            selectFromPhonesList(view, phones);
        }
    }

    private void selectFromPhonesList(View view, ArrayList<Phone> phones) {

        // Each menu item is titled with a raw number, so the click handler reads the title back as
        // the number to call.
        PopupMenu popupMenu = new PopupMenu(activity, view);
        for (Phone phone : phones) {
            popupMenu.getMenu().add(phone.getPhone());
        }
        popupMenu.setOnMenuItemClickListener(item -> {
            ((HomeActivity) activity).attemptCall(item.getTitle().toString());
            return true;
        });
        popupMenu.show();
    }

    private void openEmail(ContactModel contact) {
        // When the user's mail sync flag is 0, the tap is dropped and no email screen opens.
        if (CommonData.getUserData().getMailSynced() == 0) {
            return;
        }

        Intent intent = new Intent(activity, NewEmailActivity.class);
        // The deal id is sent as the string "0", and the contact details carry only email
        // addresses.
        intent.putExtra("deal_id", "0");
        intent.putExtra("contact_details", getContactDetails(contact));
        // Started for a result with REQUEST_NEW_EMAIL, so the outcome arrives in the host
        // activity's result callback.
        activity.startActivityForResult(intent, RequestCodes.REQUEST_NEW_EMAIL);
    }


    /**
     * Builds a Deal that holds only the task's deal id; no other fields are copied.
     */
    private Deal generateDealObject(TaskModel deal) {
        Deal data = new Deal();
        data.setDealId(deal.getDealId());
        return data;
    }

    /**
     * Always returns a ContactDetails with an email list set, using a new empty list when the
     * contact or its emails are null.
     */
    private ContactDetails getContactDetails(ContactModel furnishedContact) {
        ContactDetails contact = new ContactDetails();
        if (furnishedContact == null) {
            contact.setEmails(new ArrayList<>());
            return contact;
        } else if (furnishedContact.getEmails() == null) {
            contact.setEmails(new ArrayList<>());
            return contact;
        }
        contact.setEmails(furnishedContact.getEmails());
        return contact;
    }

    /**
     * True when the creator id matches the logged-in user's id, ignoring case.
     */
    private boolean canComplete(String creator) {
        return creator.equalsIgnoreCase(CommonData.getUserData().getUserId());

    }


    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Each view is looked up once per inflated row and then reused on every bind.
     */
    public class Holder extends RecyclerView.ViewHolder {
        private TextView tvName, tvDateTime, tvId, tvStatus;
        private ImageView ivTaskType;
        private RelativeLayout rlParent, rlDefinition;
        private View viewStatus;
        private CardView cvOuter;

        public Holder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            tvDateTime = itemView.findViewById(R.id.tvDateTime);
            ivTaskType = itemView.findViewById(R.id.ivTaskType);
            tvId = itemView.findViewById(R.id.tvId);
            rlParent = itemView.findViewById(R.id.rlParent);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            viewStatus = itemView.findViewById(R.id.viewStatus);
            rlDefinition = itemView.findViewById(R.id.rlDefinition);
            cvOuter = itemView.findViewById(R.id.cvOuter);
        }
    }
}
