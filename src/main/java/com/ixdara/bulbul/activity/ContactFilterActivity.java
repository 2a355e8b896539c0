/*
 * Runs a two-pane filter screen for contacts: the fragment1 container holds a
 * ContactFilterHeadersFragment and the fragment2 container holds a ContactFilterOptionsFragment.
 * Picking a header reaches setFilterOptions, which puts the chosen filter and its lists into
 * CommonData and then swaps a new options fragment into the fragment2 container. Search results
 * come in as a broadcast and go to the options fragment, but only between onResume and onPause.
 * Apply asks the header fragment for its filter map, saves it through CommonData and returns
 * RESULT_OK. Clear all opens a confirmation dialog and then clears through the header fragment.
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

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.fragment.filters.contactFilters.ContactFilterHeadersFragment;
import com.ixdara.bulbul.fragment.filters.contactFilters.ContactFilterOptionsFragment;
import com.ixdara.bulbul.models.Filter;
import com.ixdara.bulbul.models.Generic;
import com.ixdara.bulbul.utility.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactFilterActivity extends BaseActivity implements View.OnClickListener {

    private ImageView ivBack;
    private TextView tvTitle, tvSave;

    private View contactFilterView;

    private FrameLayout fragment1, fragment2;
    private int val;


    /**
     * Takes whatever fragment sits in fragment2, casts it to the options fragment and passes the
     * broadcast intent to it. Returns quietly when no fragment is attached yet.
     */
    public BroadcastReceiver SearchReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment2);
            if (fragment == null) return;
            ((ContactFilterOptionsFragment) fragment).setSearchResults(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_filters_new);
        initViews();
        // Kept in a field because resetConfirmationPopup branches on the same value. A result of 1
        // hides task_filter_view.
        val = checkSystemTheme();
        if (val == 1) {
            contactFilterView.setVisibility(View.GONE);

        } else {
            contactFilterView.setVisibility(View.VISIBLE);
        }
        // Runs after initViews, so the views the fragments sit in are already looked up. On
        // recreation this replaces any restored fragments with new instances.
        initFragments(new ContactFilterHeadersFragment(), new ContactFilterOptionsFragment());
        // One listener serves all four views. btnClose and btnApply are looked up inline because
        // no field holds them.
        Utils.setOnClickListener(this, ivBack, tvSave, findViewById(R.id.btnClose), findViewById(R.id.btnApply));
    }


    /**
     * Both replaces share one transaction, so the two panes are committed together.
     */
    private void initFragments(Fragment fragment1, Fragment fragment2) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment1, fragment1)
                .replace(R.id.fragment2, fragment2)
                .commit();
    }

    private void initViews() {
        ivBack = findViewById(R.id.ivBack);
        tvTitle = findViewById(R.id.tvTitle);
        tvSave = findViewById(R.id.tvSave);
        contactFilterView = findViewById(R.id.task_filter_view);

        tvTitle.setText(getStrings(R.string.filters));
        // The header's tvSave view is reused as a "clear all" button. onClick routes its id to the
        // confirmation dialog.
        tvSave.setText(getStrings(R.string.clear_all));
        tvSave.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_medium));

        fragment1 = findViewById(R.id.fragment1);
        fragment2 = findViewById(R.id.fragment1);

        int width1 = getResources().getDisplayMetrics().widthPixels * 35 / 100;
        int width2 = getResources().getDisplayMetrics().widthPixels * 65 / 100;
    }

    /**
     * Makes the clear-all text and the tvApply view visible. Nothing in this class hides them
     * again.
     */
    public void enableActionButtons() {
        tvSave.setVisibility(View.VISIBLE);
        findViewById(R.id.tvApply).setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivBack:
            case R.id.btnClose:
                onBackPressed();
                break;

            case R.id.tvSave:
                resetConfirmationPopup();
                break;

            // The filters are read from the header fragment before finish(), while it is still
            // attached. The launching intent goes back unchanged as the result data.
            case R.id.btnApply:
                CommonData.saveContactFilters(getSelectedFilters());
                setResult(RESULT_OK, getIntent());
                finish();
                break;
        }

    }


    /**
     * The three values go into CommonData before the commit and are not passed to newInstance.
     * Each call puts a new options instance into fragment2, dropping the one that was there.
     */
    public void setFilterOptions(Filter filter, ArrayList<Generic> selectedFilters, ArrayList<Generic> innerFilters) {

        ContactFilterOptionsFragment fragment = ContactFilterOptionsFragment.newInstance(true);
        CommonData.setSelectedFilter(filter);
        CommonData.setSelectedFilters(selectedFilters);
        CommonData.setInnerFilters(innerFilters);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment2, fragment)
                .commit();

    }


    /**
     * Forwards to the header fragment. Does nothing if fragment1 is empty.
     */
    public void updateFilterHeaderData(Filter filter, ArrayList<Generic> selectedFilters) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment1);
        if (fragment == null) return;
        ((ContactFilterHeadersFragment) fragment).updateFilterHeaderData(filter, selectedFilters);
    }

    /**
     * Reports false when no header fragment is attached.
     */
    public boolean teamsSelected() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment1);
        if (fragment == null) return false;
        return ((ContactFilterHeadersFragment) fragment).teamsSelected();

    }


    /**
     * Both branches build the same dialog; only the builder's theme argument changes with val.
     * Cancel closes the dialog without changing anything.
     */
    private void resetConfirmationPopup() {

        if (val == 1) {
            new AlertDialog.Builder(this, 4)
                    .setTitle(getStrings(R.string.clear_filters))
                    .setMessage(getStrings(R.string.confirm_clear_filters))
                    .setPositiveButton(getStrings(R.string.ok_text), (dialog, which) -> {
                        resetFilters();
                    })
                    .setNegativeButton(getStrings(R.string.places_cancel), (dialog, which) -> {
                    })
                    .show();
        } else {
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
     * The clearing itself is done by the header fragment. This method does nothing when fragment1
     * is empty.
     */
    private void resetFilters() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment1);
        if (fragment == null) return;
        ((ContactFilterHeadersFragment) fragment).clearAllFilters();
    }

    /**
     * Has no null check, unlike the accessors above. If fragment1 is empty, the call on the cast
     * result throws a NullPointerException.
     */
    public ArrayList<Generic> getSelectedUsers() {
        ContactFilterHeadersFragment fragment = (ContactFilterHeadersFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1);
        return fragment.getSelectedUsers();
    }

    /**
     * Returns the map that Apply saves to CommonData.
     */
    public HashMap<Integer, ArrayList<Generic>> getSelectedFilters() {
        ContactFilterHeadersFragment fragment = (ContactFilterHeadersFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1);
        return fragment.getSavedFilters();
    }


    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The action string must match the one the broadcast sender uses.
            IntentFilter intentFilter = new IntentFilter("com.action.SEARCH_USER");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 on, the flag overload is used. RECEIVER_NOT_EXPORTED restricts
                // delivery to broadcasts sent from inside this app.
                registerReceiver(SearchReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(SearchReceiver, intentFilter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Unregistering a receiver that is not registered throws. The catch logs that case and
            // onPause continues.
            unregisterReceiver(SearchReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
