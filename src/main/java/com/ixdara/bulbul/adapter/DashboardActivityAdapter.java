/*
 * Shows the dashboard's tasks as one-line texts that combine the task kind, picked by its numeric
 * label, with its scheduled time converted from UTC to local time. Tapping a row's text reports
 * its position to the optional callback.
 */
package com.ixdara.bulbul.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.models.getTasks.TaskModel;
import com.ixdara.bulbul.utility.DateUtils;

import java.util.ArrayList;

public class DashboardActivityAdapter extends RecyclerView.Adapter<DashboardActivityAdapter.ViewHolder> {


    private ArrayList<TaskModel> data;
    private FragmentActivity activity;
    private OnRowClickListener callback;

    public DashboardActivityAdapter(FragmentActivity activity, ArrayList<TaskModel> data, OnRowClickListener callback) {
        this.activity = activity;
        this.data = data;
        this.callback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_dashboard_activity,
                        parent,
                        false
                )
        );
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        TaskModel model = data.get(position);
        String type = "";
        // Labels 1 to 5 map to Call, Email, Meeting, Task and Chat; any other label leaves the
        // text empty, while label 3 reads "Meeting scheduled at " followed by the local time.
        switch (model.getLabel()) {
            case 1:
                type = "Call scheduled at " + getDateTime(model);
                break;
            case 2:
                type = "Email scheduled at " + getDateTime(model);
                break;
            case 3:
                type = "Meeting scheduled at " + getDateTime(model);
                break;
            case 4:
                type = "Task scheduled at " + getDateTime(model);
                break;
            case 5:
                type = "Chat scheduled at " + getDateTime(model);
                break;
        }

        holder.tvName.setText(type);
        holder.tvName.setOnClickListener(view -> {
            // The callback may be null, in which case taps do nothing.
            if(callback != null) {
                callback.onRowClick(position);
            }
        });
    }

    /**
     * Formats as day, short month name, two-digit year, then 12-hour time with an AM/PM marker,
     * after converting the task's UTC date to local time.
     */
    private String getDateTime(TaskModel model) {
        return DateUtils.getLocalDateFromUTC(model.getDate(), "dd MMM yy, hh:mm a", true);
    }



    @Override
    public int getItemCount() {
        return data.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvName;

        public ViewHolder(View itemView) {
            super(itemView);

            tvName = itemView.findViewById(R.id.tvName);
        }
    }

    public interface OnRowClickListener {
        void onRowClick(int position);
    }
}
