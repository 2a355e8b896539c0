/*
 * Shows a deal's change history as a list of item_history rows, one per DealHistory entry.
 * onCreateViewHolder stores the saved theme in the theme field, and showDetailsPopup reads it to
 * choose a dark or default dialog. onBindViewHolder fills each row's text, date and tv1/tv2
 * visibility, and makes a tap on the row open that popup. The constructor keeps the caller's list
 * as given, so the caller's later edits show only after it notifies the adapter.
 */
package com.ixdara.bulbul.adapter;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.fragment.home.SettingsFragment;
import com.ixdara.bulbul.models.DealHistory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import static android.content.Context.MODE_PRIVATE;

public class DealHistoryAdapter extends RecyclerView.Adapter<DealHistoryAdapter.MyViewHolder> {

    private ArrayList<DealHistory> data;
    private FragmentActivity activity;
    /**
     * Position of the row bound most recently; every bind overwrites it.
     */
    private int scrolledPosition;
    /**
     * Theme mode from checkTheme (1, 0 or 3), refreshed whenever a holder is created; only 1
     * selects the dark dialog.
     */
    private int theme;

    public int getScrolledPosition() {
        return scrolledPosition;
    }

    public void setScrolledPosition(int scrolledPosition) {
        this.scrolledPosition = scrolledPosition;
    }

    public DealHistoryAdapter(FragmentActivity activity, ArrayList<DealHistory> data) {
        this.activity = activity;
        this.data = data;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
        // Because the theme is read here and not on each bind, a changed setting reaches the popup
        // only after a new holder is created.
        theme = checkTheme();
        return new MyViewHolder(view);
    }

    // Returns the saved theme mode (1 or 0), or 3 when none is stored
    private int checkTheme() {
        SharedPreferences sharedPrefTheme = activity.getSharedPreferences(SettingsFragment.sharedpreTheme, MODE_PRIVATE);
        if (sharedPrefTheme.contains(SettingsFragment.thememode)) {
            int thememode = sharedPrefTheme.getInt(SettingsFragment.thememode, -1);
            if (thememode == 1) {
                return 1;
            } else if (thememode == 0) {
                return 0;
            }
        }
        return 3;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        DealHistory model = data.get(position);
        // The arrow icon tag inside the type text is swapped for the ➞ character, since a TextView
        // would show the markup literally; the popup applies the same swap.
        String typeInfo = model.getTypeInfo().replace("<i class=\"fa fa-long-arrow-right\" aria-hidden=\"true\"></i>", "➞");
        holder.tvName.setText(typeInfo);
        holder.tvDescription.setText(model.getChangedBy());
        holder.tvDate.setText(getDate(model.getCreatedAt()));
        holder.parent.setOnClickListener((View v) -> {
            showDetailsPopup(model.getTypeInfo().replace("<i class=\"fa fa-long-arrow-right\" aria-hidden=\"true\"></i>", "➞"));
        });
        setScrolledPosition(position);
        // The first row hides tv1, the last row hides tv2, a single row hides both, and rows in
        // between show both. With three rows, row 0 shows only tv2, row 1 shows both and row 2
        // shows only tv1. Every branch sets both views because recycled holders keep the previous
        // row's visibility.
        if (position == 0) {
            holder.tv1.setVisibility(View.INVISIBLE);
            if (data.size() == 1) {
                holder.tv2.setVisibility(View.INVISIBLE);
            } else {
                holder.tv2.setVisibility(View.VISIBLE);
            }
        } else if (position == (data.size() - 1)) {
            holder.tv1.setVisibility(View.VISIBLE);
            holder.tv2.setVisibility(View.INVISIBLE);
        } else {
            holder.tv1.setVisibility(View.VISIBLE);
            holder.tv2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Formats the timestamp as dd MMMM yy, hh:mm a in the device's default time zone and locale. A
     * parse failure, or a null time, prints the error and returns an empty string. For example,
     * 2021-03-05T14:07:09.123Z on a UTC, English device gives 05 March 21, 02:07 PM.
     */
    private static String getDate(String time) {
        String finalDateString = "";
        try {
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss.sssZ");
            String format1 = "dd MMMM yy, hh:mm a";

            s = new SimpleDateFormat(format1);
            try {
                // A trailing 'Z' is read as a UTC offset
                Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(time.replaceAll("Z$", "+0000"));
                finalDateString = s.format(date);

            } catch (ParseException e) {
                e.printStackTrace();
            }
        } catch (Exception pe) {
            pe.printStackTrace();
        }
        return finalDateString;
    }

    /**
     * Shows the message with a single OK button that only dismisses the dialog.
     */
    private void showDetailsPopup(String message) {
        if (theme == 1) {
            new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                    .setMessage(message)
                    .setPositiveButton(activity.getString(R.string.ok_text), (dialogInterface, i) -> {
                    })
                    .show();
        } else {
            new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setPositiveButton(activity.getString(R.string.ok_text), (dialogInterface, i) -> {
                    })
                    .show();
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName, tvDescription, tvDate;
        private RelativeLayout parent;
        private TextView tv1, tv2;

        public MyViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            tvDate = itemView.findViewById(R.id.tvDate);
            parent = itemView.findViewById(R.id.parent);
            tv1 = itemView.findViewById(R.id.tv1);
            tv2 = itemView.findViewById(R.id.tv2);
        }
    }
}
