/*
 * Supplies one CalendarActivityFragment page per day in a list of Calendar values, and builds the
 * custom tab view for each day. setData must run before the pager asks for pages, because getCount
 * and getItem read the list it fills. getTabView draws a day as a weekday letter over the day of
 * month, styled for selected or unselected.
 */
package com.ixdara.bulbul.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.fragment.home.activity.CalendarActivityFragment;

import java.util.ArrayList;
import java.util.Calendar;

public class CalendarActivityPagerAdapter extends FragmentStatePagerAdapter {
    private Context context;
    private ArrayList<Calendar> data;

    public CalendarActivityPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    /**
     * Copies the days into a new list. No notify call is made here.
     */
    public void setData(ArrayList<Calendar> aData) {
        data = new ArrayList<>();
        this.data.addAll(aData);
    }

    @Override
    public Fragment getItem(int position) {
        // Each page is built from its index and that day's Calendar.
        return CalendarActivityFragment.getInstance(position, data.get(position));
    }

    @Override
    public int getCount() {
        return data.size();
    }

    /**
     * Inflates a new tab view on every call. For a Monday the 5th it shows "M" over "5". Selected
     * tabs get the filled background and white text. Others get the outlined background with the
     * plain and grey text colours.
     */
    public View getTabView(int position, boolean selected) {
        View view = LayoutInflater.from(context).inflate(R.layout.activity_custom_tab, null);
        LinearLayout parent = view.findViewById(R.id.parent);
        TextView tvDay = view.findViewById(R.id.tvDay);
        TextView tvDate = view.findViewById(R.id.tvDate);
        tvDate.setText(String.valueOf(data.get(position).get(Calendar.DAY_OF_MONTH)));
        // Takes the first letter of the full weekday name and upper-cases it.
        tvDay.setText(String.valueOf(getWeekDay(position).charAt(0)).toUpperCase());
        if (selected) {
            parent.setBackgroundResource(R.drawable.activity_tab_bottom_rounded_back);
            tvDate.setTextColor(ContextCompat.getColor(context, R.color.white));
            tvDay.setTextColor(ContextCompat.getColor(context, R.color.white));
        } else {
            parent.setBackgroundResource(R.drawable.activity_tab_bottom_rounded_back_off);
            tvDate.setTextColor(ContextCompat.getColor(context, R.color.textColor));
            tvDay.setTextColor(ContextCompat.getColor(context, R.color.medium_grey));
        }
        return view;
    }

    /**
     * Formats the day's time in milliseconds with the "EEEE" pattern, which gives the full weekday
     * name in the default locale.
     */
    private String getWeekDay(int i) {
        return DateFormat.format("EEEE", data.get(i).getTimeInMillis()).toString();
    }


}
