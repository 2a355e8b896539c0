/*
 * Shows Generic items as filter options, each row holding the formatted name, an optional team
 * name in brackets and a tick icon. The constructor tints both tick drawables once from the stored
 * theme mode, and decides from the user data whether team names are hidden on every row. Each bind
 * applies text colour and weight through updateCheckUI. A row click changes the chosen flags in
 * the shared Generic objects, reports the position and new flag to the listener, and rebinds every
 * row. setSelectionType decides whether a click toggles one row or selects a single row, and it is
 * read at click time.
 */
package com.ixdara.bulbul.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.fragment.home.SettingsFragment;
import com.ixdara.bulbul.models.Generic;
import com.ixdara.bulbul.utility.FormatterUtils;

import java.util.ArrayList;

public class FilterOptionsAdapter extends RecyclerView.Adapter<FilterOptionsAdapter.MyViewHolder> {
    private FragmentActivity activity;
    private ArrayList<Generic> data;
    private OnFilterOptionsClickListener listener;
    /**
     * Typeface of the first bound name, captured before any row is made bold. Unchosen rows are
     * reset to it with NORMAL style, so a recycled row that was bold returns to the original face.
     */
    private Typeface defaultTypeface;
    /**
     * A value of 1 makes each click toggle its own row. Any other value, including the default 0,
     * makes the click select that row alone.
     */
    private int selectionType;
    private boolean team_disabled_and_member=false;
    private Drawable drawableEnabled;
    private Drawable drawableDisabled;
    SharedPreferences sharedPreferences;
    int themeMode;

    /**
     * Swaps the list reference only. Unlike updateData, nothing is redrawn until the caller
     * triggers a notify.
     */
    public void setData(ArrayList<Generic> data) {
        this.data = data;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName;
        private TextView tvTeamName;
        private ImageView ivChecked;
        private View fragment2_filter_view;
        private LinearLayout parent;

        public MyViewHolder(View view) {
            super(view);

            tvName = (TextView) view.findViewById(R.id.tvName);
            tvTeamName = (TextView) view.findViewById(R.id.tvTeamName);
            ivChecked = (ImageView) view.findViewById(R.id.ivChecked);
            parent = (LinearLayout) view.findViewById(R.id.parent);
        }
    }

    public FilterOptionsAdapter(FragmentActivity activity, ArrayList<Generic> data, OnFilterOptionsClickListener listener) {
        this.activity = activity;
        this.data = data;
        this.listener = listener;
        // The theme is read here only for the tick tints, while updateCheckUI reads it again on
        // every bind. A later theme change therefore updates text colours but not this adapter's
        // tick colours.
        themeMode = checkTheme();
        if (themeMode==1) {
            drawableDisabled = getColoredDrawable(R.drawable.ic_tick, ContextCompat.getColor(activity, R.color.filter_text_color));
        }else {
            drawableDisabled = getColoredDrawable(R.drawable.ic_tick, ContextCompat.getColor(activity, R.color.light_grey));
        }
        drawableEnabled = getColoredDrawable(R.drawable.ic_tick, ContextCompat.getColor(activity, R.color.baseColor));
        // True when teams are off in the first BoSettings entry or the user has the MEMBER role.
        // Because this reads index 0, user data must hold at least one BoSettings entry when the
        // adapter is built.
        team_disabled_and_member =CommonData.getUserData().getBoSettings().get(0).getTeamsEnabled()==0 || CommonData.getUserData().getRole()==Constants.Roles.MEMBER;

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter_option, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        Log.e("FilterOptionsAdapter", "OnBindStarted-->>>" + position);
        Generic genericItem = data.get(position);
        if (defaultTypeface == null)
            defaultTypeface = holder.tvName.getTypeface();
        holder.tvName.setText(FormatterUtils.getInstance().getName(genericItem.getName()));
        // The team name shows only when the flag is false and the name is not empty; a team name
        // Sales is shown as (Sales).
        if (team_disabled_and_member) {
            holder.tvTeamName.setVisibility(View.GONE);
        }else if (genericItem.getTeamName().isEmpty()){
            holder.tvTeamName.setVisibility(View.GONE);
        }else{
            holder.tvTeamName.setVisibility(View.VISIBLE);
            holder.tvTeamName.setText("("+genericItem.getTeamName()+")");
        }

        updateCheckUI(genericItem,holder,genericItem.isChosen());
        holder.parent.setOnClickListener(view -> {
            // Multi mode flips only this row, so chosen true becomes false. Single mode clears
            // every row first and then chooses this one, so clicking an already chosen row keeps
            // it chosen.
            if(selectionType==1){
                if (data.get(position).isChosen())
                    data.get(position).setChosen(false);
                else
                    data.get(position).setChosen(true);
            }else{
                for(int i=0;i<data.size();i++){
                    data.get(i).setChosen(false);
                }
                data.get(position).setChosen(true);
            }
            // The listener gets the flag after the change. notifyDataSetChanged then rebinds all
            // rows, so rows cleared in single mode lose their tick and bold text.
            listener.onFilterClick(position, data.get(position).isChosen());
            notifyDataSetChanged();
        });
    }


    /**
     * Theme mode 1 uses white for chosen names and filter_text_color for unchosen ones; every
     * other mode uses textColor and textColorLight. Chosen rows bold the current face, while
     * unchosen rows go back to defaultTypeface.
     */
    private void updateCheckUI(Generic genericItem, MyViewHolder holder, boolean chosen) {
        if(checkTheme()==1) {
            if (chosen) {
                holder.ivChecked.setImageDrawable(drawableEnabled);
                holder.tvName.setTextColor(ContextCompat.getColor(activity, R.color.white));
                holder.tvName.setTypeface(holder.tvName.getTypeface(), Typeface.BOLD);
            } else {
                holder.ivChecked.setImageDrawable(drawableDisabled);
                holder.tvName.setTextColor(ContextCompat.getColor(activity, R.color.filter_text_color));
                holder.tvName.setTypeface(defaultTypeface, Typeface.NORMAL);
            }
        }else{
            if (chosen) {
                holder.ivChecked.setImageDrawable(drawableEnabled);
                holder.tvName.setTextColor(ContextCompat.getColor(activity, R.color.textColor));
                holder.tvName.setTypeface(holder.tvName.getTypeface(), Typeface.BOLD);
            } else {
                holder.ivChecked.setImageDrawable(drawableDisabled);
                holder.tvName.setTextColor(ContextCompat.getColor(activity, R.color.textColorLight));
                holder.tvName.setTypeface(defaultTypeface, Typeface.NORMAL);
            }
        }
    }

    public interface OnFilterOptionsClickListener {
        void onFilterClick(int position, boolean checked);
    }

    /**
     * Returns the stored theme int when it is 1 or 0. A missing key or any other stored value
     * gives 3, which the callers treat as not mode 1.
     */
    private int checkTheme() {
        sharedPreferences = activity.getSharedPreferences(SettingsFragment.sharedpreTheme, Context.MODE_PRIVATE);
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
     * Copies the references into a new list, so later adds or removes on the caller's list do not
     * change this adapter, though the Generic objects stay shared.
     */
    public void updateData(ArrayList<Generic> mdata) {
        data = new ArrayList<>();
        data.addAll(mdata);
        notifyDataSetChanged();
    }
    public void setSelectionType(int selectionType) {
        this.selectionType = selectionType;
    }


    /**
     * mutate() gives this drawable its own state, so tinting it does not recolour other drawables
     * loaded from the same resource. Wrapping lets the tint apply through DrawableCompat.
     */
    private Drawable getColoredDrawable(int drawableId, @ColorInt int color) {
        Drawable drawable;
        drawable = activity.getResources().getDrawable(drawableId).mutate();
        Drawable wrapped = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrapped, color);

        return wrapped;
    }
}
