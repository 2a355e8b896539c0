/*
 * Runs a two-pane deal filter screen: FilterHeadersFragment sits in the fragment1 container and
 * FilterOptionsFragment in fragment2. The options pane is rebuilt from an argument bundle each
 * time setFilterOptions or setPeriodFilter is called. The header pane is found by its container id
 * and receives updates, refresh and clear requests. Apply reads the chosen filters and two
 * calendars from the header pane, saves them through CommonData, and finishes with RESULT_OK.
 */
package com.ixdara.bulbul.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.fragment.filters.dealFilters.FilterHeadersFragment;
import com.ixdara.bulbul.fragment.filters.dealFilters.FilterOptionsFragment;
import com.ixdara.bulbul.models.Filter;
import com.ixdara.bulbul.models.Generic;
import com.ixdara.bulbul.utility.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class DealFiltersActivity extends BaseActivity implements View.OnClickListener {

    private ImageView ivBack;
    private TextView tvTitle, tvSave;
    private View view_deal_filter; 
    /**
     * Holds the result of checkSystemTheme; the value 1 hides the divider view here and picks the
     * dark dialog theme in clearAllConfirmation.
     */
    private int val;
    private ArrayList<Filter> dealFilters = new ArrayList<>();

    private HashMap<String, ArrayList<Generic>> allFilters = new HashMap<>();
    ArrayList<Generic> selectedFilters = new ArrayList<>();
    ArrayList<Generic> innerFilters = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deal_filters);

        initViews();
        val = checkSystemTheme();
        if(val == 1) {
            view_deal_filter.setVisibility(View.GONE);
        }
        else {
            view_deal_filter.setVisibility(View.VISIBLE);
        }

        // Both panes go in at startup, and every later lookup finds the headers by R.id.fragment1,
        // so that container must keep holding a FilterHeadersFragment.
        initFragments(new FilterHeadersFragment(), new FilterOptionsFragment());
        Utils.setOnClickListener(this, ivBack, tvSave, findViewById(R.id.btnClose), findViewById(R.id.btnApply));
    }

    private void initFragments(Fragment fragment1, Fragment fragment2) {
        // replace swaps out any fragment already in each container, so each pane holds one
        // fragment after the commit.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment1, fragment1)
                .replace(R.id.fragment2, fragment2).commit();

    }

    private void initViews() {

        ivBack = (ImageView)findViewById(R.id.ivBack);
        tvTitle = (TextView)findViewById(R.id.tvTitle);
        tvSave = (TextView)findViewById(R.id.tvSave);
        view_deal_filter = findViewById(R.id.view_deal_filter_main_page);

        tvTitle.setText(getStrings(R.string.filters));
        tvSave.setText(getStrings(R.string.clear_all));

        // getDimension returns a value already scaled to pixels, so the size is set in
        // COMPLEX_UNIT_PX to avoid scaling it a second time.
        tvSave.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_medium));

    }

    public void enableActionButtons() {
        tvSave.setVisibility(View.VISIBLE);
        findViewById(R.id.tvApply).setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // The back arrow and the close button take the same path; tvSave, labelled as clear all,
        // first asks for confirmation.
        switch (v.getId()) {
            case R.id.ivBack:
            case R.id.btnClose:
                onBackPressed();
                break;
            case R.id.tvSave:
                clearAllConfirmation();
                break;
            case R.id.btnApply:
                applyFilters();
                break;
        }
    }

    private void clearAllConfirmation() {

        // The two dialogs differ only in theme; only the positive button clears anything, and the
        // negative button just closes the dialog.
        if(val == 1){
            new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                    .setTitle(getStrings(R.string.clear_filters))
                    .setMessage(getStrings(R.string.confirm_clear_filters))
                    .setPositiveButton(getStrings(R.string.ok_text), (dialog, which) -> clearAllFilters())
                    .setNegativeButton(getStrings(R.string.places_cancel), (dialog, which) -> {
                    })
                    .show();
        }
        else  {
            new AlertDialog.Builder(this)
                    .setTitle(getStrings(R.string.clear_filters))
                    .setMessage(getStrings(R.string.confirm_clear_filters))
                    .setPositiveButton(getStrings(R.string.ok_text), (dialog, which) -> clearAllFilters())
                    .setNegativeButton(getStrings(R.string.places_cancel), (dialog, which) -> {
                    })
                    .show();
        }
    }

    private void clearAllFilters() {
        // Expects fragment1 to hold the headers fragment, which owns the filter state that gets
        // reset.
        FilterHeadersFragment fragment = (FilterHeadersFragment)
                getSupportFragmentManager().findFragmentById(R.id.fragment1);
        fragment.clearAllFilters();

    }

    private void applyFilters() {
        FilterHeadersFragment fragment = (FilterHeadersFragment)
                getSupportFragmentManager().findFragmentById(R.id.fragment1);
        Calendar cal1 = fragment.getCal1();
        Calendar cal2 = fragment.getCal2();
        // The filter map is saved before the dates are checked, so it is stored whatever the
        // period state is.
        CommonData.saveDealFilters(fragment.getAllFilters());

        // A period is stored only when both ends are set; with only a start date, an empty list is
        // saved, which replaces any date range stored earlier.
        if (cal1 != null && cal2 != null) {
            ArrayList<Calendar> calList = new ArrayList<Calendar>();
            calList.add(cal1);
            calList.add(cal2);
            CommonData.saveDealDateFilters(calList);
        } else CommonData.saveDealDateFilters(new ArrayList<>());

        // Hands the launching intent back unchanged as the result data; the filters travel through
        // CommonData instead.
        setResult(RESULT_OK, getIntent());
        finish();
    }

    public void setPeriodFilter(Filter f, Calendar cal1, Calendar cal2, boolean openPeriodSelection) {
        FilterOptionsFragment fragment2 = new FilterOptionsFragment();
        Bundle args = new Bundle();
        // Builds a fresh options fragment on each call rather than updating the one already shown.
        args.putSerializable("selected_filter", f);
        args.putBoolean("open_period_selection", openPeriodSelection);
        // Only cal1 is checked, so cal2 is stored under its key even when it is null.
        if(cal1 != null) {
            args.putSerializable("selection_period_1", cal1);
            args.putSerializable("selection_period_2", cal2);
        }

        fragment2.setArguments(args);

        getSupportFragmentManager().beginTransaction().replace(R.id.fragment2, fragment2).commit();
    }

    /**
     * Used to set filter options in view2 based on the filter selected in view1
     */
    public void setFilterOptions(Filter f, ArrayList<Generic> selectedOptions, ArrayList<Generic> innerOptions) {
        // Gives the options pane the tapped filter, its current selections and its nested options;
        // the nested list is stored as parcelables and the selections as a serializable list.
        FilterOptionsFragment fragment2 = new FilterOptionsFragment();
        Bundle args = new Bundle();
        args.putSerializable("selected_filter", f);
        args.putSerializable("selected_filters", selectedOptions);
        args.putParcelableArrayList("inner_filters", innerOptions);

        fragment2.setArguments(args);

        getSupportFragmentManager().beginTransaction().replace(R.id.fragment2, fragment2).commit();
    }

    /**
     * Short form that always passes false for clearAllFilters to the headers fragment.
     */
    public void updateFilterHeaderData(Filter selectedFilter, ArrayList<Generic> selectedOptions) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment1);
        // Returns quietly if the header pane is not attached yet, so an update arriving then is
        // dropped.
        if (fragment == null) return;
        ((FilterHeadersFragment) fragment).updateFilterHeaderData(selectedFilter, selectedOptions, false);
    }

    public void updateFilterHeaderData(Filter selectedFilter, ArrayList<Generic> selectedOptions, boolean clearAllFilters) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment1);
        if (fragment == null) return;
        ((FilterHeadersFragment) fragment).updateFilterHeaderData(selectedFilter, selectedOptions, clearAllFilters);
    }

    public void setPeriod(Calendar cal1, Calendar cal2) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment1);
        if (fragment == null) return;
        ((FilterHeadersFragment) fragment).setPeriod(cal1, cal2);
    }

    /**
     * Unlike the update methods, this and the methods below have no null check, so they need the
     * header pane to be present.
     */
    public void refreshFragment() {
        FilterHeadersFragment fragment = (FilterHeadersFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1);
        fragment.refreshFragment();
    }

    public void refreshUserFragment(boolean forUser) {
        FilterHeadersFragment fragment = (FilterHeadersFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1);
        fragment.refreshUserFragment(forUser);
    }

    public void clearUserFilterData(Filter selectedFilter, boolean forUser) {

        FilterHeadersFragment fragment = (FilterHeadersFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1);
        fragment.clearUserFilterData(selectedFilter, forUser);
    }

    /**
     * Passes the question straight to the headers fragment, which holds the selection state for
     * users.
     */
    public boolean usersSelected(Filter filter) {
        FilterHeadersFragment fragment = (FilterHeadersFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1);
        return fragment.usersSelected(filter);
    }

    /**
     * Answers from the headers fragment in the same way, for followers instead of users.
     */
    public boolean followersSelected(Filter filter) {
        FilterHeadersFragment fragment = (FilterHeadersFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1);
        return fragment.followersSelected(filter);
    }
}
