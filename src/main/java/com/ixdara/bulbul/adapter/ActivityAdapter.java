/*
 * Shows a deal's activities as a timeline list, one row per ActivityModel, and routes taps back
 * through OnRowClickListener. onBindViewHolder fills each row from its model. The activity label
 * chooses the icon and decides whether the row and its overflow icon respond to taps. The activity
 * status switches the overflow icon between a tick and a tinted menu icon. The tv1/tv2 visibility
 * depends on whether the row is first or last and on the header flags of the row and the next row.
 * showMenu builds a popup whose items call back with the row position.
 */
package com.ixdara.bulbul.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.models.dealActivity.ActivityModel;
import com.ixdara.bulbul.utility.DateUtils;

import java.util.ArrayList;

public class ActivityAdapter extends RecyclerView.Adapter<ActivityAdapter.MyViewHolder> {
    private ArrayList<ActivityModel> data;
    private FragmentActivity activity;
    private OnRowClickListener listener;
    /**
     * Set on every bind to the position just bound, so it holds the most recently bound row rather
     * than a scroll offset.
     */
    private int scrolledPosition;

    /**
     * Every callback receives the adapter position of the row that was tapped, and the caller
     * resolves the model from its own list.
     */
    public interface OnRowClickListener {
        void onRowClick(int pos);

        void onMarkComplete(int pos);

        void onCancel(int pos);

        void showActivity(int pos);
    }

    public ActivityAdapter(FragmentActivity activity, ArrayList<ActivityModel> data, OnRowClickListener listener) {
        this.activity = activity;
        this.data = data;
        this.listener = listener;
    }

    /**
     * Copies the given items into a fresh list, so later changes to the caller's list don't reach
     * the adapter, then redraws all rows.
     */
    public void updateAdapter(ArrayList<ActivityModel> aData) {
        data = new ArrayList<>();
        this.data.addAll(aData);
        notifyDataSetChanged();
    }

    public int getScrolledPosition() {
        return scrolledPosition;
    }

    public void setScrolledPosition(int scrolledPosition) {
        this.scrolledPosition = scrolledPosition;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_activity, parent, false);
        return new MyViewHolder(itemView);
    }

    private String getSingleEmail(String email) {
        if (email == null) return "";
        return email.contains(",") ? email.split(",")[0] : email;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        final ActivityModel aModel = data.get(position);
        holder.tvName.setText(aModel.getActivityTitle());
        // Label 5 rows show a fixed prompt instead of the contact email.
        if (aModel.getActivityLabel() == 5)
            holder.tvDescription.setText(activity.getString(R.string.info_click_here_to_read_conversation));
        else
            holder.tvDescription.setText(getSingleEmail(aModel.getContactEmail()));

        holder.tvDate.setText(DateUtils.getLocalDateFromUTC(aModel.getDate(), "dd MMMM yy, hh:mm a", true));
        holder.tvEmail.setText(aModel.getContactEmail());
        holder.tvPhone.setText(aModel.getContactPhone());
        // Email and phone are written into their views but always hidden in this row layout.
        holder.tvEmail.setVisibility(View.GONE);
        holder.tvPhone.setVisibility(View.GONE);
        // The row click re-reads the label from the list at tap time, and label 7 rows ignore the
        // tap.
        holder.parent.setOnClickListener(v -> {
            if (data.get(position).getActivityLabel() == 7) return;
            listener.showActivity(position);
        });

        holder.tvHeader.setText(aModel.getHeader());
        if (aModel.isShowHeader())
            holder.tvHeader.setVisibility(View.VISIBLE);
        else
            holder.tvHeader.setVisibility(View.GONE);
        // Runs on every bind, so the stored value follows whichever row RecyclerView bound last.
        setScrolledPosition(position);
        // Labels 1 to 5 and 7 each pick their own icon. Any other label leaves ivDealType
        // unchanged.
        switch (aModel.getActivityLabel()) {
            case 1:
                holder.ivDealType.setImageResource(R.drawable.ic_timeline_type_call);
                break;
            case 2:
                holder.ivDealType.setImageResource(R.drawable.ic_contact_mail);
                break;
            case 3:
                holder.ivDealType.setImageResource(R.drawable.ic_timeline_type_meeting);
                break;
            case 4:
                holder.ivDealType.setImageResource(R.drawable.ic_timeline_type_task);
                break;
            case 5:
                holder.ivDealType.setImageResource(R.drawable.ic_hippo_chat);
                break;
            case 7:
                holder.ivDealType.setImageResource(R.drawable.ic_whatsapp);
        }
        //Completed
        if (aModel.getActivityStatus() == 1) {
            // A status of 1 always shows the tick, whatever the label, and clears the grey tint
            // that the other branch may have left on a recycled holder.
            holder.ivOverflow.setVisibility(View.VISIBLE);
            holder.ivOverflow.setImageResource(R.drawable.ic_tick_rounded_blue);
            holder.ivOverflow.setColorFilter(null);
        } else {
            // Rows that aren't complete and have label 5 or 7 get no overflow icon, so their menu
            // can't be opened.
            if (aModel.getActivityLabel() == 5
                    || aModel.getActivityLabel() == 7) {
                holder.ivOverflow.setVisibility(View.GONE);
            } else {
                holder.ivOverflow.setVisibility(View.VISIBLE);
                holder.ivOverflow.setImageResource(R.drawable.ic_overflow);
                holder.ivOverflow.setColorFilter(ContextCompat.getColor(activity,
                        R.color.medium_grey), android.graphics.PorterDuff.Mode.MULTIPLY);
            }
        }


        // Position 0
        if (position == 0) {
            // INVISIBLE keeps the view's space in the layout, unlike GONE, so row heights stay
            // equal. For the first row, tv2 is also hidden when it's the only row or when the next
            // row starts a new header.
            holder.tv1.setVisibility(View.INVISIBLE);
            if (data.size() == 1) {
                holder.tv2.setVisibility(View.INVISIBLE);
            } else if (data.get(position + 1).isShowHeader()) {
                holder.tv2.setVisibility(View.INVISIBLE);
            } else {
                holder.tv2.setVisibility(View.VISIBLE);
            }
        } else if (position == data.size() - 1) {
            // For the last row, tv2 is always hidden, and tv1 is hidden only if this row opens a
            // header group.
            if (data.get(position).isShowHeader()) {
                holder.tv1.setVisibility(View.INVISIBLE);
            } else {
                holder.tv1.setVisibility(View.VISIBLE);
            }
            holder.tv2.setVisibility(View.INVISIBLE);
        } else {
            // Middle rows start with both shown. Then tv1 is hidden if this row opens a group,
            // otherwise tv2 is hidden if the next row opens one. For rows A, B (header), C: A
            // shows tv2, B hides tv1, C shows tv1.
            holder.tv1.setVisibility(View.VISIBLE);
            holder.tv2.setVisibility(View.VISIBLE);

            if (aModel.isShowHeader()) {
                holder.tv1.setVisibility(View.INVISIBLE);
            } else if (data.get(position + 1).isShowHeader()) {
                holder.tv2.setVisibility(View.INVISIBLE);
            }
        }

        // The listener is attached for every row, including completed ones, and showMenu itself
        // returns early when the row is complete.
        holder.ivOverflow.setOnClickListener(view -> showMenu(position, holder.ivOverflow));
    }

    /**
     * Completed rows (status 1) get no menu. Items are told apart by their localized titles, so
     * "Edit" and "Mark complete" must not share a title with the cancel item.
     */
    private void showMenu(final int pos, View view) {
        //Completed
        if (data.get(pos).getActivityStatus() == 1)
            return;

        PopupMenu popup = new PopupMenu(activity, view);
        popup.getMenu().add(activity.getString(R.string.edit));
        // Only the user the activity is assigned to sees "Mark complete".
        if (canComplete(data.get(pos).getAssignTo()))
            popup.getMenu().add(activity.getString(R.string.mark_complete));
        popup.getMenu().add(activity.getString(R.string.places_cancel));

        // Any item that is neither edit nor mark complete falls through to onCancel.
        popup.setOnMenuItemClickListener(item -> {
            if (item.getTitle().equals(activity.getString(R.string.edit))) {
                listener.onRowClick(pos);
            } else if (item.getTitle().equals(activity.getString(R.string.mark_complete))) {
                listener.onMarkComplete(pos);
            } else {
                listener.onCancel(pos);
            }
            return true;
        });
        popup.show();
    }

    /**
     * Compares the assignee id with the logged-in user's id from CommonData, ignoring case.
     */
    private boolean canComplete(String assignTo) {
        return assignTo.equalsIgnoreCase(CommonData.getUserData().getUserId());
    }

    /**
     * Looks up each child view once per inflated row, so binds reuse the references.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tvDate, tvName, tvDescription, tvEmail, tvPhone, tv1, tv2, tvHeader;
        private ImageView ivDealType, ivOverflow;
        private RelativeLayout parent;

        public MyViewHolder(View itemView) {
            super(itemView);

            tvHeader = itemView.findViewById(R.id.tvHeader);
            tvName = itemView.findViewById(R.id.tvName);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            tvDate = itemView.findViewById(R.id.tvDate);
            ivDealType = itemView.findViewById(R.id.ivDealType);
            parent = itemView.findViewById(R.id.parent);
            tvEmail = itemView.findViewById(R.id.tvEmail);
            tvPhone = itemView.findViewById(R.id.tvPhone);
            tv1 = itemView.findViewById(R.id.tv1);
            tv2 = itemView.findViewById(R.id.tv2);
            ivOverflow = itemView.findViewById(R.id.ivOverflow);
        }
    }
}
