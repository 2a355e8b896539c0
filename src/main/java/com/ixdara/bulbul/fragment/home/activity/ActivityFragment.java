/*
 * Builds a day-by-day tab strip over a ViewPager for one month: one tab and one page per day, each
 * page fed a Calendar at midnight of that day. On creation it reads the current year, month and
 * day, sets the header, builds the tabs and adapter, and selects and styles today's tab. setDate
 * swaps in another date and rebuilds the tabs, adapter and page listener. The fromDateSelector
 * flag keeps that listener from restyling until customizeTabs clears it.
 */
package com.ixdara.bulbul.fragment.home.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.BaseActivity;
import com.ixdara.bulbul.activity.HomeActivity;
import com.ixdara.bulbul.adapter.CalendarActivityPagerAdapter;
import com.ixdara.bulbul.fragment.BaseFragment;
import com.google.android.material.tabs.TabLayout;

import java.text.DateFormatSymbols;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ActivityFragment extends BaseFragment {
    private FragmentActivity activity;
    private TabLayout tabs;
    private ViewPager viewpager;
    private CalendarActivityPagerAdapter pagerAdapter;
    /**
     * Days and months are 1-based here, unlike Calendar.MONTH. The selected tab index is
     * dateSelected - 1, so the initial 0 must be replaced before customizeTabs runs.
     */
    public int dateSelected = 0, monthSelected, yearSelected;
    private boolean fromDateSelector = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (BaseActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_activity_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((HomeActivity) activity).updateHeader(getActivityTabTitle());

        Calendar calendar = Calendar.getInstance();
        dateSelected = calendar.get(Calendar.DAY_OF_MONTH);

        initViews(view);
        customizeTabs();
    }

    private String getActivityTabTitle() {
        Calendar calendar = Calendar.getInstance();
        yearSelected = calendar.get(Calendar.YEAR);
        monthSelected = calendar.get(Calendar.MONTH) + 1;

        // monthSelected is 1-based, so 1 is subtracted to index the localized month names.
        String month = new DateFormatSymbols().getMonths()[monthSelected - 1];

        return month + " " + yearSelected;
    }

    private void initViews(View view) {
        tabs = view.findViewById(R.id.tabs);
        viewpager = view.findViewById(R.id.viewpager);

        addTabs();

        pagerAdapter = new CalendarActivityPagerAdapter(activity, getChildFragmentManager());
        pagerAdapter.setData(getData());
        viewpager.setAdapter(pagerAdapter);
        tabs.setupWithViewPager(viewpager);
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swipes and tab taps make the new page the selected day, except while setDate is
                // applying a date.
                if (!fromDateSelector) {
                    customizeTabs(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Adds one empty tab per day, for example 30 tabs for a 30-day month; the adapter supplies
     * their views.
     */
    private void addTabs() {
        int days = getDaysInMonth();
        for (int i = 0; i < days; i++) {
            tabs.addTab(tabs.newTab());
        }
    }

    private void customizeTabs(int pos) {
        dateSelected = pos + 1;
        customizeTabs();
    }

    /**
     * Selects the tab for dateSelected, then gives every tab a fresh custom view from the adapter,
     * styled as selected only for that one. getTabAt returns null outside the tab count, so
     * dateSelected must lie within the month.
     */
    private void customizeTabs() {
        int pos = dateSelected - 1;
        TabLayout.Tab tab = tabs.getTabAt(pos);
        tab.select();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab t = tabs.getTabAt(i);
            t.setCustomView(null);
            if (i == pos) {
                t.setCustomView(pagerAdapter.getTabView(i, true));
            } else {
                t.setCustomView(pagerAdapter.getTabView(i, false));
            }
        }
        fromDateSelector = false;
    }

    private int getDaysInMonth() {
        int days;
        // Above API level 26 this uses java.time.YearMonth; otherwise it uses GregorianCalendar's
        // actual maximum day of month, which takes a 0-based month.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            YearMonth yearMonth = YearMonth.of(yearSelected, monthSelected);
            days = yearMonth.lengthOfMonth();

        } else {
            GregorianCalendar cal = new GregorianCalendar(yearSelected, monthSelected - 1, 1);
            days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        }

        return days;
    }

    /**
     * Builds one Calendar per day at 00:00:00.000 local time; index 0 is day 1, matching tab and
     * page order.
     */
    private ArrayList<Calendar> getData() {
        ArrayList<Calendar> arr = new ArrayList<>();

        int days = getDaysInMonth();
        for (int i = 1; i <= days; i++) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, 0);

            calendar.set(Calendar.YEAR, yearSelected);
            calendar.set(Calendar.MONTH, monthSelected - 1);
            calendar.set(Calendar.DATE, i);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            arr.add(calendar);

        }
        return arr;
    }

    /**
     * Expects a 1-based month and a day inside it. The flag is set first so the listener attached
     * during the rebuild does not restyle; the final customizeTabs applies dateSelected instead.
     */
    public void setDate(int year, int month, int day) {
        fromDateSelector = true;

        this.yearSelected = year;
        this.monthSelected = month;
        this.dateSelected = day;

        ((HomeActivity) activity).updateHeader(new DateFormatSymbols().getMonths()[monthSelected - 1] + " " + yearSelected);

        updateTabsOnMonthChange();
    }

    private void updateTabsOnMonthChange() {
        // The old adapter, listeners and tabs are removed before rebuilding, so the previous
        // month's tabs and listener do not stay alongside the new ones. The rebuild mirrors
        // initViews and ends by styling dateSelected.
        viewpager.setAdapter(null);
        viewpager.clearOnPageChangeListeners();
        tabs.removeAllTabs();

        addTabs();

        pagerAdapter = new CalendarActivityPagerAdapter(activity, getChildFragmentManager());
        pagerAdapter.setData(getData());
        viewpager.setAdapter(pagerAdapter);
        tabs.setupWithViewPager(viewpager);
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (!fromDateSelector) {
                    customizeTabs(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        customizeTabs();
    }
}
