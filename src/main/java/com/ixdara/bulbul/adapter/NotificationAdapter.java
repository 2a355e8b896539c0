/*
 * Renders notification rows in a RecyclerView, showing title, message, a relative date, an icon
 * chosen by type, and colours chosen by seen state and saved theme. The theme is read from shared
 * preferences whenever a view holder is created and is cached in a field that every later bind
 * uses. setData replaces the list without notifying the view. A row click reports its position
 * through the callback supplied at construction.
 */
package com.ixdara.bulbul.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.fragment.home.SettingsFragment;
import com.ixdara.bulbul.models.notification.NotificationModel;
import com.ixdara.bulbul.utility.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<NotificationModel> data;
    private OnClickListener listener;
    /**
     * Holds the result of checkTheme: 1 for dark, 0 or 3 otherwise. It is refreshed only in
     * onCreateViewHolder, so a theme change appears once new holders are created or the adapter is
     * rebuilt.
     */
    private int theme;
    SharedPreferences sharedPreferences;

    public interface OnClickListener {
        void onItemClick(int position);
    }

    public NotificationAdapter(Context context, ArrayList<NotificationModel> data, OnClickListener listener) {
        this.context = context;
        this.data = data;
        this.listener = listener;
    }

    public void setData(ArrayList<NotificationModel> data) {
        this.data = data;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvDescription, tvDate;
        RelativeLayout parent;
        ImageView ivType;

        public MyViewHolder(View view) {
            super(view);
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            tvDescription = (TextView) view.findViewById(R.id.tvDescription);
            tvDate = (TextView) view.findViewById(R.id.tvDate);
            parent = (RelativeLayout) view.findViewById(R.id.parent);
            ivType = (ImageView) view.findViewById(R.id.ivType);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notification, parent, false);
        // Reads preferences on each holder creation and overwrites the shared field, so all rows
        // bound afterwards use the latest value.
        theme = checkTheme();
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        NotificationModel model = data.get(position);

        holder.tvTitle.setText(model.getTitle());
        holder.tvDescription.setText(model.getMessage());
        holder.tvDate.setText(getDate(model.getCreatedAt()));

        // Only theme 1 uses the dark palette; 0 and 3 both use the light one. Within each palette,
        // seen == 0 marks an unread item with a highlighted background and the base colour for the
        // date, and any other seen value uses the plain background and the lighter date colour.
        if (theme == 1) {
            if (model.getSeen() == 0) {
                holder.parent.setBackgroundColor(ContextCompat.getColor(context, R.color.tabbackground_color));
                holder.tvDate.setTextColor(ContextCompat.getColor(context, R.color.baseColor));
            } else {
                holder.parent.setBackgroundColor(ContextCompat.getColor(context, R.color.background_color_dark));
                holder.tvDate.setTextColor(ContextCompat.getColor(context, R.color.textColorLighter));
            }
        } else {
            if (model.getSeen() == 0) {
                holder.parent.setBackgroundColor(ContextCompat.getColor(context, R.color.view_color));
                holder.tvDate.setTextColor(ContextCompat.getColor(context, R.color.baseColor));
            } else {
                holder.parent.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                holder.tvDate.setTextColor(ContextCompat.getColor(context, R.color.textColorLighter));
            }
        }

        // Maps the type to an icon. Types 3 and 4 share the deal icon, and 5 and 6 share the note
        // icon. A type outside 1–9 sets no icon in this bind.
        switch (model.getType()) {
            case 1:
                holder.ivType.setImageResource(R.drawable.ic_notif_missed_call);
                break;
            case 2:
                holder.ivType.setImageResource(R.drawable.ic_notif_message);
                break;

            case 3:
                holder.ivType.setImageResource(R.drawable.ic_notif_deal);
                break;

            case 4:
                holder.ivType.setImageResource(R.drawable.ic_notif_deal);
                break;
            case 5:
                holder.ivType.setImageResource(R.drawable.ic_notif_note);
                break;
            case 6:
                holder.ivType.setImageResource(R.drawable.ic_notif_note);
                break;
            case 7:
                holder.ivType.setImageResource(R.drawable.ic_notif_follower);
                break;
            case 8:
                holder.ivType.setImageResource(R.drawable.ic_notif_reminder);
                break;
            case 9:
                holder.ivType.setImageResource(R.drawable.ic_notif_email);
                break;
        }
        holder.parent.setOnClickListener(v -> {
            listener.onItemClick(position);
        });
    }

    /*
Reads the saved theme mode from shared preferences.
returns 1 for dark, 0 for light, 3 when unset or unknown
*/
    private int checkTheme() {

        // Mode 0 is Context.MODE_PRIVATE. The field keeps this preferences instance for later use.
        sharedPreferences = context.getSharedPreferences(SettingsFragment.sharedpreTheme, 0);
        int theme;
        if (sharedPreferences.contains(SettingsFragment.thememode)) {
            // The -1 default is never returned because contains() was checked first. A stored
            // value such as 2 falls through to 3.
            int mode = sharedPreferences.getInt(SettingsFragment.thememode, -1);

            if (mode == 1) {
                theme = 1;

            } else if (mode == 0) {
                theme = 0;
            } else
                theme = 3;

        } else {
            theme = 3;
        }
        return theme;
    }


    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Same today/yesterday test as the message list, but always with a clock time attached. Today
     * gives just the time. Yesterday gives "yesterday at" plus the time, using localized strings.
     * Any other day gives day, month name and year plus "at" and the time.
     */
    private String getDate(String strDate) {
        String year = DateUtils.getDateFromMillis(Calendar.getInstance().getTimeInMillis(), "yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        String yesterday = DateUtils.getDateFromMillis(calendar.getTimeInMillis(), "yyyy-MM-dd");
        String date = strDate.split("T")[0];
        // The time is computed once from the full timestamp and is reused by all three branches.
        String time = DateUtils.getFormattedDateFromTimestamp(strDate, "hh:mm aa");

        if (date.equalsIgnoreCase(year)) {
            return time;
        } else if (date.equalsIgnoreCase(yesterday)) {
            return context.getString(R.string.yesterday) + " " + context.getString(R.string.at) + " " + time;
        }

        // Unlike the message list, the year is kept here, so older notifications from different
        // years stay distinguishable.
        String dateForNotification = DateUtils.getDate(date, "yyyy-MM-dd", "dd MMMM yyyy");
        return dateForNotification + " " + context.getString(R.string.at) + " " + time;
    }

}
