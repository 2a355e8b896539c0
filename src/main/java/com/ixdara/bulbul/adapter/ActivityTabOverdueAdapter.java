/*
 * Lists overdue tasks with a checkbox that marks a task complete. The callback fires only when the
 * current user is the assignee. Each bind detaches the checkbox listener, restores the checked and
 * enabled state from the model, then reattaches a listener for that position. A check by anyone
 * else is undone in the model and the list is redrawn, so the box clears again.
 */
package com.ixdara.bulbul.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.models.getTasks.TaskModel;
import com.ixdara.bulbul.utility.DateUtils;
import com.ixdara.bulbul.utility.Utils;

import java.util.ArrayList;

public class ActivityTabOverdueAdapter extends RecyclerView.Adapter<ActivityTabOverdueAdapter.ViewHolder> {
    private ArrayList<TaskModel> data;
    private FragmentActivity activity;
    private OnStatusChangeListener listener;

    /**
     * onStatusChange fires when an allowed user checks a task, and onRowClick fires when the row
     * body is tapped.
     */
    public interface OnStatusChangeListener {
        void onStatusChange(int pos);

        void onRowClick(int pos);
    }

    public ActivityTabOverdueAdapter(FragmentActivity activity, ArrayList<TaskModel> data, OnStatusChangeListener listener) {
        this.activity = activity;
        this.data = data;
        this.listener = listener;
    }


    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_overdue_activity, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        TaskModel model = data.get(position);
        holder.tvTitle.setText(model.getTitle());
        holder.tvInfo.setText(model.getNotes());
        // The listener is removed before setChecked so that restoring a recycled row's state
        // doesn't fire the previous row's callback.
        holder.cbStatus.setOnCheckedChangeListener(null);
        holder.cbStatus.setChecked(model.isChecked());
        // Checked tasks are disabled, so a completed task can't be unchecked from the list.
        if (model.isChecked()) holder.cbStatus.setEnabled(false);
        else holder.cbStatus.setEnabled(true);

        // Notes are hidden when empty so the row shrinks to title and time.
        if (model.getNotes().isEmpty()) holder.tvInfo.setVisibility(View.GONE);
        else holder.tvInfo.setVisibility(View.VISIBLE);

        long aDate = model.getDate();
        holder.tvTime.setText(DateUtils.getUTCDateFromMillis(aDate, "hh:mm a"));

        // Only the change to checked is handled. Unchecking does nothing here.
        holder.cbStatus.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (canComplete(data.get(position).getAssign_to()))
                    listener.onStatusChange(position);
                else {
                    // For a user who isn't the assignee, the model flag is reset and the full
                    // redraw rebinds the row with the box cleared.
                    Utils.snackBar(activity, activity.getString(R.string.error_not_authorised));
                    data.get(position).setChecked(false);
                    notifyDataSetChanged();
                }
            }
        });

        holder.llData.setOnClickListener(v -> listener.onRowClick(position));
    }

    /**
     * Matches the assignee id with the logged-in user's id from CommonData, ignoring case.
     */
    private boolean canComplete(String assignTo) {
        return assignTo.equalsIgnoreCase(CommonData.getUserData().getUserId());
    }

    /**
     * Null input keeps the current rows. Otherwise the items are copied into a new list and all
     * rows are redrawn.
     */
    public void setData(ArrayList<TaskModel> aData) {
        if (aData == null) return;
        data = new ArrayList<>();
        data.addAll(aData);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvTitle, tvInfo, tvTime;
        private CheckBox cbStatus;
        private LinearLayout llData;


        public ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvInfo = itemView.findViewById(R.id.tvInfo);
            tvTime = itemView.findViewById(R.id.tvTime);
            cbStatus = itemView.findViewById(R.id.cbStatus);
            llData = itemView.findViewById(R.id.llData);

        }
    }


}
