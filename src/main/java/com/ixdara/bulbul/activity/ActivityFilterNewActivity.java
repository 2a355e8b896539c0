/*
 * A two-pane filter screen: the headers fragment sits in the fragment1 container and holds the
 * filter state (date range, filter code, saved selections), while the options fragment in
 * fragment2 shows choices for one header at a time. The activity sits between the two panes.
 * setPeriodFilter and setFilterOptions swap the options pane, and updateFilterHeaderData and
 * setPeriod push choices back to the headers pane. Apply reads everything from the headers
 * fragment into CommonData and returns RESULT_OK. While the screen is resumed, a search broadcast
 * receiver forwards results to the options pane.
 */
package com.ixdara.bulbul.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.fragment.filters.activityFilters.TaskFilterHeadersFragment;
import com.ixdara.bulbul.fragment.filters.activityFilters.TaskFilterOptionsFragment;
import com.ixdara.bulbul.models.Filter;
import com.ixdara.bulbul.models.Generic;
import com.ixdara.bulbul.utility.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ActivityFilterNewActivity extends BaseActivity implements View.OnClickListener {
    private ImageView ivBack;
    private FrameLayout fragment2;
    private FrameLayout fragment1;
    private TextView tvTitle;
    private TextView tvSave;
    /**
     * Divider view, hidden under the dark theme and shown otherwise.
     */
    private View taskFilterView;

    /**
     * Result of checkSystemTheme(), kept so resetConfirmationPopup can choose the dark or default
     * dialog style later.
     */
    private int theme;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_filters_new);

        initViews();

        // checkSystemTheme() returns 1 for the dark theme
        theme = checkSystemTheme();
        if(theme == 1){
            taskFilterView.setVisibility(View.GONE);
        }
        else {
            taskFilterView.setVisibility(View.VISIBLE);
        }

        // Both panes are set up on every onCreate, so a recreated activity starts again with fresh
        // fragments.
        initFragments(new TaskFilterHeadersFragment(), new TaskFilterOptionsFragment());

        Utils.setOnClickListener(this, ivBack, tvSave, findViewById(R.id.btnClose), findViewById(R.id.btnApply));
    }

    private void initFragments(Fragment fragment1, Fragment fragment2) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Both replacements go in one transaction, so the two panes appear together. commit() runs
        // asynchronously, so the fragments are not yet findable when this returns.
        fragmentTransaction.replace(R.id.fragment1, fragment1).replace(R.id.fragment2, fragment2).commit();
    }

    private void initViews() {
        ivBack = (ImageView) findViewById(R.id.ivBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvSave = (TextView) findViewById(R.id.tvSave);
        taskFilterView = findViewById(R.id.task_filter_view);
        tvTitle.setText(getStrings(R.string.filters));
        // The top-right tvSave view is used as the "clear all" button, which is why onClick routes
        // it to the reset confirmation.
        tvSave.setText(getStrings(R.string.clear_all));
        // getDimension already returns pixels, so the size is applied with COMPLEX_UNIT_PX to
        // avoid scaling it a second time.
        tvSave.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_medium));
        fragment1 = (FrameLayout) findViewById(R.id.fragment1);
        fragment2 = (FrameLayout) findViewById(R.id.fragment1);
        // Integer percentages of the screen width are computed by multiplying before dividing. For
        // a 1080 px screen this gives 378 px and 702 px.
        int headersWidth = getResources().getDisplayMetrics().widthPixels * 35 / 100;
        int optionsWidth = getResources().getDisplayMetrics().widthPixels * 65 / 100;
    }

    /**
     * Makes the clear-all and apply views visible. It is public so callers outside the activity
     * can reveal them once there is something to act on.
     */
    public void enableActionButtons(){
        tvSave.setVisibility(View.VISIBLE);
        findViewById(R.id.tvApply).setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvSave: {
                resetConfirmationPopup();
                break;
            }
            case R.id.ivBack: {
                onBackPressed();
                break;
            }
            // Close behaves like back: it leaves without saving anything or setting a result.
            case R.id.btnClose: {
                onBackPressed();
                break;
            }
            // Apply saves state in a fixed order: date range, filter code, then per-header
            // selections. Each value is read from the headers fragment.
            case R.id.btnApply: {
                ArrayList<Calendar> dateFilters = new ArrayList<>();
                // A range is stored only when both ends are set. Otherwise an empty list is saved,
                // so a half-chosen range is never stored.
                if(getCal1() == null || getCal2() == null) {
                    CommonData.saveActivityDateFilters(dateFilters);
                } else {
                    dateFilters.add(getCal1());
                    dateFilters.add(getCal2());
                    CommonData.saveActivityDateFilters(dateFilters);
                }
                CommonData.setActivityFilter(getFilterCode());
                CommonData.saveTaskFilters(getTaskSelectedFilters());
                // The launching intent is returned unchanged; the caller reads the filters from
                // CommonData, not from the result.
                setResult(RESULT_OK, getIntent());
                finish();
                break;
            }
        }
    }

    /**
     * A null cal1 means no range has been chosen yet, so the options pane is built from the code
     * alone; cal2 is not checked separately. The filter is stored in CommonData before the
     * asynchronous commit, so it is already there when the new options fragment attaches.
     */
    public void setPeriodFilter(Filter filter, Calendar cal1, Calendar cal2, int code) {
        TaskFilterOptionsFragment fragment = null;
        if(cal1 == null) {
            fragment = TaskFilterOptionsFragment.newInstance(true, code);
        } else {
            fragment = TaskFilterOptionsFragment.newInstance(true, cal1, cal2, code);
        }
        CommonData.setSelectedFilter(filter);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment2, fragment).commit();
    }

    /**
     * Stores the header, its current selections and its sub-options in CommonData, then shows a
     * fresh options pane, which takes no arguments beyond the flag.
     */
    public void setFilterOptions(Filter filter, ArrayList<Generic> selectedFilters, ArrayList<Generic> innerFilters) {
        TaskFilterOptionsFragment fragment = TaskFilterOptionsFragment.newInstance(true);
        CommonData.setSelectedFilter(filter);
        CommonData.setSelectedFilters(selectedFilters);
        CommonData.setInnerFilters(innerFilters);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment2, fragment).commit();
    }

    /**
     * Sends the options pane's choices back to the headers pane. If nothing is in fragment1 yet,
     * the update is silently dropped.
     */
    public void updateFilterHeaderData(Filter filter, ArrayList<Generic> filterData) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment1);
        if(fragment == null) {
            return;
        }
        ((TaskFilterHeadersFragment)fragment).updateFilterHeaderData(filter, filterData);
    }

    public void setPeriod(Calendar cal1, Calendar cal2, int code){
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment1);
        if(fragment == null) {
            return;
        }
        ((TaskFilterHeadersFragment)fragment).setPeriod(cal1, cal2, code);
    }

    /**
     * Both branches build the same dialog and differ only in the dark device theme. Cancel only
     * dismisses it.
     */
    private void resetConfirmationPopup(){
        if(theme == 1) {
            new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(getStrings(R.string.clear_filters))
                .setMessage(getStrings(R.string.confirm_clear_filters))
                .setPositiveButton(getStrings(R.string.ok_text), (dialog, which) -> {
                    resetFilters();
                })
                .setNegativeButton(getStrings(R.string.places_cancel), (dialog, which) -> {

                })
                .show();
        }
        else {
            new AlertDialog.Builder(this)
                .setTitle(getStrings(R.string.clear_filters))
                .setMessage(getStrings(R.string.confirm_clear_filters))
                .setPositiveButton(getStrings(R.string.ok_text), (dialog, which) -> {
                    resetFilters();
                })
                .setNegativeButton(getStrings(R.string.places_cancel), (dialog, which) -> {

                })
                .show();
        }
    }

    /**
     * Clearing is left to the headers fragment, which owns the filter state.
     */
    private void resetFilters() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment1);
        if(fragment == null) {
            return;
        }
        ((TaskFilterHeadersFragment)fragment).clearAllFilters();
    }

    /**
     * Unlike the update methods, these getters do no null check, so they expect the headers
     * fragment to be attached in fragment1.
     */
    public java.util.Calendar getCal1() {
        return ((TaskFilterHeadersFragment)getSupportFragmentManager().findFragmentById(R.id.fragment1)).getCal1();
    }

    public java.util.Calendar getCal2() {
        return ((TaskFilterHeadersFragment)getSupportFragmentManager().findFragmentById(R.id.fragment1)).getCal2();
    }

    public int getFilterCode(){
        return ((TaskFilterHeadersFragment)getSupportFragmentManager().findFragmentById(R.id.fragment1)).getFilterCode();
    }

    public ArrayList<Generic> getTaskSelectedUsers(){
        return ((TaskFilterHeadersFragment)getSupportFragmentManager().findFragmentById(R.id.fragment1)).getSelectedUsers();
    }

    public HashMap<Integer, ArrayList<Generic>> getTaskSelectedFilters(){
        return ((TaskFilterHeadersFragment)getSupportFragmentManager().findFragmentById(R.id.fragment1)).getSavedFilters();
    }

    /**
     * Registration here is paired with unregistration in onPause, so search results are only
     * delivered while the screen is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            IntentFilter searchIntentFilter = new IntentFilter("com.action.SEARCH_USER");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 (TIRAMISU), the RECEIVER_NOT_EXPORTED flag keeps broadcasts from
                // other apps away from this receiver.
                registerReceiver(SearchReceiver, searchIntentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(SearchReceiver, searchIntentFilter);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws if the receiver is not registered, so the error is caught and
        // logged rather than failing onPause.
        try {
            unregisterReceiver(SearchReceiver);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Search results arrive as a broadcast and are passed, intent and all, to the options pane.
     * They are dropped if fragment2 holds no fragment.
     */
    public BroadcastReceiver SearchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment2);
            if(fragment == null) {
                return;
            }
            ((TaskFilterOptionsFragment)fragment).setSearchResults(intent);
        }
    };
}
