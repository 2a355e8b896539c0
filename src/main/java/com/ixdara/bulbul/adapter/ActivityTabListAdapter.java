/*
 * Lists task entries for an activity tab, showing title, time and a type icon, and reports row
 * taps by position. setData replaces the shown list with a copy and redraws, and onBindViewHolder
 * fills each row from its TaskModel.
 */
package com.ixdara.bulbul.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.models.getTasks.TaskModel;
import com.ixdara.bulbul.utility.DateUtils;

import java.util.ArrayList;

public class ActivityTabListAdapter extends RecyclerView.Adapter<ActivityTabListAdapter.ViewHolder> {
    private ArrayList<TaskModel> data;
    private FragmentActivity activity;
    private OnRowClickListener listener;

    /**
     * Receives the adapter position of the tapped row.
     */
    public interface OnRowClickListener {
        void onRowClick(int i);
    }

    public ActivityTabListAdapter(FragmentActivity activity, ArrayList<TaskModel> data, OnRowClickListener listener) {
        this.activity = activity;
        this.data = data;
        this.listener = listener;
    }

    /**
     * Null input is ignored and keeps the current rows. Otherwise the items are copied into a new
     * list, so the caller's list can change without affecting the adapter.
     */
    public void setData(ArrayList<TaskModel> aData) {
        if (aData == null) return;
        data = new ArrayList<>();
        data.addAll(aData);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_activity_tab, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        TaskModel model = data.get(position);
        // The postfix is appended directly with no separator, e.g. "Call" + " (2)" gives "Call
        // (2)".
        holder.tvTitle.setText(model.getTitle() + model.getPostFix());

        long aDate = model.getDate();
        // Formats the task's millisecond timestamp as an hour and minute with AM/PM.
        holder.tvTime.setText(DateUtils.getUTCDateFromMillis(aDate, "hh:mm a"));

        // Cleared first so that labels outside the handled cases show no icon instead of one left
        // over from a recycled row.
        holder.ivTaskType.setImageDrawable(null);
        switch (model.getLabel()) {
            case 1:
                holder.ivTaskType.setImageResource(R.drawable.ic_call_selected);
                break;
            case 2:
                holder.ivTaskType.setImageResource(R.drawable.ic_mail_selected);
                break;
            case 3:
                holder.ivTaskType.setImageResource(R.drawable.ic_meeting_selected);
                break;
            case 4:
                holder.ivTaskType.setImageResource(R.drawable.ic_task_selected);
                break;
            case 7:
                holder.ivTaskType.setImageResource(R.drawable.ic_act_whatsapp);
        }


        // Clicks are taken on the llData container, not the whole item view.
        holder.llData.setOnClickListener(v -> listener.onRowClick(position));

    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    /**
     * Holds the four views each row binds, found once when the row is inflated.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvTime, tvTitle;
        private ImageView ivTaskType;
        private LinearLayout llData;


        public ViewHolder(View itemView) {
            super(itemView);
            tvTime = itemView.findViewById(R.id.tvTime);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            ivTaskType = itemView.findViewById(R.id.ivTaskType);
            llData = itemView.findViewById(R.id.llData);

        }
    }


}
