/*
 * Lists a deal's notes in the same item_history row layout, one row per DealNote. Each row shows
 * the note's HTML as styled text, the creator, a formatted date and a notes icon. A tap on a row
 * is reported to the OnNotesListener given to the constructor as the row's position. Card colour
 * and tv1/tv2 visibility are set again on every bind. The caller's list is kept directly, so the
 * caller must notify the adapter after changing it.
 */
package com.ixdara.bulbul.adapter;

import android.content.SharedPreferences;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.fragment.home.SettingsFragment;
import com.ixdara.bulbul.models.dealNotes.DealNote;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import static android.content.Context.MODE_PRIVATE;

public class DealNotesAdapter extends RecyclerView.Adapter<DealNotesAdapter.MyViewHolder> {

    private ArrayList<DealNote> data;
    private FragmentActivity activity;
    private int scrolledPosition;
    private OnNotesListener listener;

    public int getScrolledPosition() {
        return scrolledPosition;
    }

    public void setScrolledPosition(int scrolledPosition) {
        this.scrolledPosition = scrolledPosition;
    }

    public DealNotesAdapter(FragmentActivity activity, ArrayList<DealNote> data, OnNotesListener listener) {
        this.activity = activity;
        this.data = data;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        DealNote model = data.get(position);
        // Html.fromHtml renders the stored note markup as styled text instead of showing the tags.
        holder.tvName.setText(Html.fromHtml(model.getNotes()));
        holder.tvDescription.setText(model.getCreatedBy());
        holder.ivDealType.setImageResource(R.drawable.ic_timeline_type_notes);
        holder.tvDate.setText(getDate(model.getCreatedAt(), "dd MMMM yy, hh:mm a"));
        // The listener receives the position captured when this row was bound.
        holder.parent.setOnClickListener((View v) -> {
            listener.onNoteClick(position);
        });
        // The theme is read from preferences on every bind, so a changed setting recolours rows as
        // they are rebound. Mode 1 gets replace_blue_color; modes 0 and 3 get color_notes.
        if (checkTheme() == 1) {
            holder.cvInfoContainer.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.replace_blue_color));
        } else {
            holder.cvInfoContainer.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.color_notes));
        }
        // Same first, last and single-row rules for tv1 and tv2 as the history list; each branch
        // sets both views because holders are recycled.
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
        // Records the latest bound position for getScrolledPosition.
        setScrolledPosition(position);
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

    /**
     * Formats epoch milliseconds with the given pattern in the device's default time zone. For
     * example, 0 with dd MMMM yy, hh:mm a on a UTC, English device gives 01 January 70, 12:00 AM.
     */
    private static String getDate(long timeInMillis, String dateFormat) {
        SimpleDateFormat format = new SimpleDateFormat(dateFormat);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        return format.format(calendar.getTime());
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName, tvDescription, tvDate;
        private ImageView ivDealType;
        private RelativeLayout parent;
        private TextView tv1, tv2;
        private CardView cvInfoContainer;

        public MyViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            tvDate = itemView.findViewById(R.id.tvDate);
            ivDealType = itemView.findViewById(R.id.ivDealType);
            parent = itemView.findViewById(R.id.parent);
            tv1 = itemView.findViewById(R.id.tv1);
            tv2 = itemView.findViewById(R.id.tv2);
            cvInfoContainer = itemView.findViewById(R.id.cvInfoContainer);
        }
    }

    /**
     * Callback for row taps, receiving the adapter position of the tapped note.
     */
    public interface OnNotesListener {
        void onNoteClick(int pos);
    }
}
