/*
 * Lists filter categories, each row showing its name, the number of selected values and a
 * highlight for the enabled category. The theme mode is read from shared preferences on every
 * bind. In mode 1 an enabled row gets a tab background, white text and two extra views coloured
 * filter_text_color. A row click only reports its position through OnFilterClickListener; changing
 * which filter is enabled and refreshing the list is left to the caller, through updateData or a
 * notify.
 */
package com.ixdara.bulbul.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.fragment.home.SettingsFragment;
import com.ixdara.bulbul.models.Filter;

import java.util.ArrayList;

public class FiltersAdapter extends RecyclerView.Adapter<FiltersAdapter.MyViewHolder> {
    private FragmentActivity activity;
    private ArrayList<Filter> filters;
    private OnFilterClickListener listener;

    /**
     * Copies the given list into a new one and redraws. A null argument makes addAll throw after
     * filters has already been replaced by an empty list; the exception is printed and no notify
     * happens.
     */
    public void updateData(ArrayList<Filter> mfilters) {
        try {
            filters = new ArrayList<>();
            filters.addAll(mfilters);
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tvFilterName, tvCount;
        private RelativeLayout parent;
        private View itemFilterView,itemFilterView1;

        public MyViewHolder(View view) {
            super(view);

            tvFilterName = (TextView) view.findViewById(R.id.tvFilterName);
            tvCount = (TextView) view.findViewById(R.id.tvCount);
            parent = (RelativeLayout) view.findViewById(R.id.parent);
            itemFilterView = view.findViewById(R.id.item_filter_view);
            itemFilterView1 = view.findViewById(R.id.item_filter_view1);
        }
    }

    public FiltersAdapter(FragmentActivity activity, ArrayList<Filter> filters, OnFilterClickListener listener) {
        this.activity = activity;
        this.filters = filters;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // Read on every bind, so a theme change shows on the next rebind.
        int themeMode = checkTheme();
        holder.tvFilterName.setText(filters.get(position).getName());
        // In mode 1, enabled rows get the tab background, white text and both extra views. Other
        // rows are transparent, with filter_text_color text and no extra views.
        if(themeMode==1) {
            if (filters.get(position).isEnabled()) {
                holder.parent.setBackgroundColor(ContextCompat.getColor(activity, R.color.tabbackground_color));
                holder.tvFilterName.setTextColor(ContextCompat.getColor(activity, R.color.white));
                holder.itemFilterView.setVisibility(View.VISIBLE);
                holder.itemFilterView.setBackgroundColor(ContextCompat.getColor(activity, R.color.filter_text_color));
                holder.itemFilterView1.setVisibility(View.VISIBLE);
                holder.itemFilterView1.setBackgroundColor(ContextCompat.getColor(activity, R.color.filter_text_color));

            } else {
                holder.itemFilterView1.setVisibility(View.GONE);
                holder.parent.setBackgroundColor(Color.TRANSPARENT);
                holder.tvFilterName.setTextColor(ContextCompat.getColor(activity, R.color.filter_text_color));
                holder.itemFilterView.setVisibility(View.GONE);

            }
        }else {
            // Other modes hide both extra views and switch only the background between white and
            // transparent. The text colour is not set here, so it stays as the layout or an
            // earlier bind left it.
            if (filters.get(position).isEnabled()) {
                holder.itemFilterView1.setVisibility(View.GONE);
                holder.itemFilterView.setVisibility(View.GONE);
                holder.parent.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));
            } else {
                holder.itemFilterView.setVisibility(View.GONE);
                holder.itemFilterView1.setVisibility(View.GONE);
                holder.parent.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // A count of 0 leaves the count blank; a count of 3 shows "3".
        if (filters.get(position).getSelectedCount() == 0)
            holder.tvCount.setText("");
        else
            holder.tvCount.setText(String.valueOf(filters.get(position).getSelectedCount()));

        // The row does not change its own enabled state; it only hands the position on.
        holder.parent.setOnClickListener(view -> listener.onClick(position));
    }
    /**
     * Returns 1 or 0 when that value is stored under the theme key; otherwise it returns 3.
     */
    private int checkTheme() {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(SettingsFragment.sharedpreTheme, Context.MODE_PRIVATE);
        if(sharedPreferences.contains(SettingsFragment.thememode)) {
            if (sharedPreferences.getInt(SettingsFragment.thememode, -1) == 1) {
                return 1;
            } else if (sharedPreferences.getInt(SettingsFragment.thememode, -1) == 0) {
                return 0;
            }
        }
        return 3;
    }

    /**
     * An interface, so callers may pass a lambda or a method reference as well as an anonymous
     * class.
     */
    public interface OnFilterClickListener {
        void onClick(int position);
    }

}
