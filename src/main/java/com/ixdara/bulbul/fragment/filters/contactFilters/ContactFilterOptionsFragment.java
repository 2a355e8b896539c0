/*
 * Shows a selectable list of users or teams for a contact filter screen hosted by
 * ContactFilterActivity. When the hasFilters argument is true, a worker thread reads the selected
 * filter, its options and the current selection from CommonData, then lays out the screen for
 * filter id 2 (users) or 3 (teams), posting view changes to the main thread. Selection lives in
 * three linked places: the chosen flag on each Generic in data, the selectedData list, and the
 * string keys in selectedFilters (the id, or the name when the id is null), which setFilters uses
 * to reset the flags. Typing in the search box sends both lists to ListSearchService, and
 * setSearchResults takes lists back under the same extra keys and redraws. Each option click
 * updates the flags and selectedData, then reports the selection to the host activity.
 */
package com.ixdara.bulbul.fragment.filters.contactFilters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.ContactFilterActivity;
import com.ixdara.bulbul.adapter.FilterOptionsAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.fragment.BaseFragment;
import com.ixdara.bulbul.models.Filter;
import com.ixdara.bulbul.models.Generic;
import com.ixdara.bulbul.models.users.UserModel;
import com.ixdara.bulbul.service.ListSearchService;
import com.ixdara.bulbul.utility.Utils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The host must be a ContactFilterActivity, because onAttach and several methods cast the activity
 * to that type.
 */
public class ContactFilterOptionsFragment extends BaseFragment {

    /**
     * Host activity, used for resources, runOnUiThread, hiding the keyboard and starting the
     * search service.
     */
    FragmentActivity activity;
    /**
     * List bound to the adapter; processUsers and processTeams make it the same list object as
     * initialData, so chosen flags set on either are seen by both until setSearchResults replaces
     * one of them.
     */
    private ArrayList<Generic> data = new ArrayList<>();
    private ArrayList<Generic> initialData = new ArrayList<>();
    /**
     * Current selection, edited by onFilterOptionClicked and passed to the host in
     * updateFiltersHeaders.
     */
    private ArrayList<Generic> selectedData = new ArrayList<>();
    /**
     * Keys derived from selectedData by setSelectedFilters; setFilters marks an item chosen only
     * when its key is in this list.
     */
    private ArrayList<String> selectedFilters = new ArrayList<>();
    private boolean showDateChooser = false;
    EditText etSearch;
    private RecyclerView rvFilters;
    private int pastVisiblesItems, visibleItemCount, totalItemCount;
    private Filter filter;
    private int skip = 0;
    private boolean loading = true;
    private LinearLayout llSearch, llTimeSelection, llFilters, filter1, filter2, filter3, filter4, filter5, llSearchType;
    private TextView tvError, tvPeriod, tvFilter1, tvFilter2, tvFilter3, tvFilter4, tvFilter5, tvUsers, tvTeams;
    private ImageView ivChecked1, ivChecked2, ivChecked3, ivChecked4, ivChecked5;
    /**
     * Main-looper handler, so code running on the worker thread from backgroundProcessing can
     * still touch views.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private FilterOptionsAdapter adapter;

    private Typeface defaultTypeface;
    /**
     * When false, onViewCreated binds views but loads no data and sets no listeners.
     */
    private boolean hasFilters = false;

    /**
     * onCreateView reads only the hasFilters flag back from these arguments.
     */
    public static ContactFilterOptionsFragment newInstance(boolean hasFilters) {
        ContactFilterOptionsFragment fragment = new ContactFilterOptionsFragment();
        Bundle b = new Bundle();
        b.putBoolean("hasFilters", hasFilters);
        fragment.setArguments(b);
        return fragment;
    }

    public static ContactFilterOptionsFragment newInstance(boolean hasFilters, int selectedTimeOption) {
        ContactFilterOptionsFragment fragment = new ContactFilterOptionsFragment();
        Bundle b = new Bundle();
        b.putBoolean("hasFilters", hasFilters);
        b.putInt("selected_time_option", selectedTimeOption);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Calendar is Serializable, so both period bounds can travel in the argument Bundle.
     */
    public static ContactFilterOptionsFragment newInstance(boolean hasFilters, Calendar selectionPeriod1, Calendar selectionPeriod2, int selectedTimeOption) {
        ContactFilterOptionsFragment fragment = new ContactFilterOptionsFragment();
        Bundle b = new Bundle();
        b.putBoolean("hasFilters", hasFilters);
        b.putInt("selected_time_option", selectedTimeOption);
        b.putSerializable("selection_period_1", selectionPeriod1);
        b.putSerializable("selection_period_2", selectionPeriod2);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host of any other type makes this cast throw ClassCastException.
        activity = (ContactFilterActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_task_option_filters, container, false);

        // getArguments() is null when the fragment was built without newInstance; the exception is
        // swallowed, so hasFilters stays false.
        try {
            hasFilters = getArguments().getBoolean("hasFilters");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
        if (!hasFilters) {
            return;
        }

        backgroundProcessing();

        // One listener serves all five rows; only the first row also sets showDateChooser before
        // the rows are reset.
        Utils.setOnClickListener(v -> {
            switch (v.getId()) {
                case R.id.filter1:
                    showDateChooser = true;
                    handleUI(0);
                    break;
                case R.id.filter2:
                    handleUI(1);
                    break;
                case R.id.filter3:
                    handleUI(2);
                    break;
                case R.id.filter4:
                    handleUI(3);
                    break;
                case R.id.filter5:
                    handleUI(4);
                    break;
            }
        }, filter1, filter2, filter3, filter4, filter5);

        // Users starts selected, and the two labels work as an exclusive toggle that searchData
        // reads to pick search_type.
        tvUsers.setSelected(true);
        tvTeams.setSelected(false);

        tvUsers.setOnClickListener(v -> {
            tvUsers.setSelected(true);
            tvTeams.setSelected(false);
        });

        tvTeams.setOnClickListener(v -> {
            tvUsers.setSelected(false);
            tvTeams.setSelected(true);
        });
    }

    /**
     * Reads CommonData off the main thread; processUsers and processTeams then run on this worker
     * thread, so their list work happens here while view updates are posted.
     */
    private void backgroundProcessing() {
        new Thread(() -> {

            filter = CommonData.getSelectedFilter();

            try {
                initialData = CommonData.getInnerFilters();
                if (initialData == null) {
                    initialData = new ArrayList<>();
                }
                selectedData = CommonData.getSelectedFilters();
                setSelectedFilters();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // With no selected filter the list stays empty; ids other than 2 or 3 also load
            // nothing.
            if (this.filter == null) {
                return;
            }

            if (this.filter.getFilterId() == 2) {
                processUsers();
            } else if (this.filter.getFilterId() == 3) {
                processTeams();
            }

        }).start();
    }

    /**
     * Builds the users list: shows the search box and, where allowed, the users/teams toggle, then
     * marks chosen items and binds the adapter.
     */
    private void processUsers() {
        mHandler.post(() -> {
            llTimeSelection.setVisibility(View.GONE);
            llFilters.setVisibility(View.VISIBLE);

            handleSearchTypeUI();

            // The search box is cleared before handleSearch attaches its watcher, and that watcher
            // is attached in a later post, so this reset starts no search.
            etSearch.setText("");
            llSearch.setVisibility(View.VISIBLE);
            handleSearch();
        });

        // From here on data and initialData are the same list object.
        data = initialData;
        setSelectedFilters();
        setFilters();

        // With no saved selection and the host not in team mode, the first row is chosen by
        // default. This runs after the reset loop in setFilters, so that loop does not clear it.
        if (selectedData.size() == 0 && !((ContactFilterActivity) activity).teamsSelected() && !initialData.isEmpty()) {
            initialData.get(0).setChosen(true);
        }

        if (data.size() == 0) {
            setError(getString(R.string.err_no_users));
        } else {
            setError("");
        }
    }

    /**
     * Builds the teams list like processUsers, but always hides the users/teams toggle and posts
     * through runOnUiThread.
     */
    private void processTeams() {
        activity.runOnUiThread(() -> {
            llTimeSelection.setVisibility(View.GONE);
            llFilters.setVisibility(View.VISIBLE);

            llSearchType.setVisibility(View.GONE);

            etSearch.setText("");
            llSearch.setVisibility(View.VISIBLE);
            handleSearch();
        });

        data = initialData;
        setSelectedFilters();
        setFilters();


        // With no saved selection, the row whose id equals the signed-in user's id (case ignored)
        // is chosen; only the first match is taken.
        if (selectedData.size() == 0) {
            for (int i = 0; i < initialData.size(); i++) {
                if (initialData.get(i).getId() != null && initialData.get(i).getId().equalsIgnoreCase(CommonData.getUserData().getUserId())) {
                    initialData.get(i).setChosen(true);
                    break;
                }
            }
        }

        if (data.size() == 0) {
            setError(getString(R.string.err_no_teams));
        } else {
            setError("");
        }
    }

    /**
     * Replaces either list only when its extra is present, then rebuilds keys and flags. A missing
     * extra keeps the current list.
     */
    public void setSearchResults(Intent intent) {
        mHandler.post(() -> {
            if (intent.hasExtra("data")) {
                data = intent.getParcelableArrayListExtra("data");
            }

            if (intent.hasExtra("initialData")) {
                initialData = intent.getParcelableArrayListExtra("initialData");
            }
            setSelectedFilters();
            setFilters();
        });
    }

    /**
     * An empty string hides the error view, and any other text shows it; work is posted so callers
     * on any thread may use it.
     */
    private void setError(String s) {
        mHandler.post(() -> {
            if (s.isEmpty()) {
                tvError.setVisibility(View.GONE);
            } else {
                tvError.setText(s);
                tvError.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Resets all five option rows to the layout's typeface and a light grey tick, and hides the
     * period label; any exception is logged and ignored.
     */
    private void handleUI(int position) {
        try {
            tvFilter1.setTypeface(defaultTypeface, Typeface.NORMAL);
            tvFilter2.setTypeface(defaultTypeface, Typeface.NORMAL);
            tvFilter3.setTypeface(defaultTypeface, Typeface.NORMAL);
            tvFilter4.setTypeface(defaultTypeface, Typeface.NORMAL);
            tvFilter5.setTypeface(defaultTypeface, Typeface.NORMAL);

            ivChecked1.setImageDrawable(getColoredDrawable(R.drawable.ic_tick, ContextCompat.getColor(activity, R.color.light_grey)));
            ivChecked2.setImageDrawable(getColoredDrawable(R.drawable.ic_tick, ContextCompat.getColor(activity, R.color.light_grey)));
            ivChecked3.setImageDrawable(getColoredDrawable(R.drawable.ic_tick, ContextCompat.getColor(activity, R.color.light_grey)));
            ivChecked4.setImageDrawable(getColoredDrawable(R.drawable.ic_tick, ContextCompat.getColor(activity, R.color.light_grey)));
            ivChecked5.setImageDrawable(getColoredDrawable(R.drawable.ic_tick, ContextCompat.getColor(activity, R.color.light_grey)));

            tvPeriod.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * mutate() gives this drawable its own state, so tinting it does not recolour other uses of
     * the same resource.
     */
    private Drawable getColoredDrawable(int resId, int color) {
        Drawable drawable = DrawableCompat.wrap(activity.getResources().getDrawable(resId).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    private void initViews(View view) {
        etSearch = view.findViewById(R.id.etSearch);
        rvFilters = view.findViewById(R.id.rvFilters);
        llTimeSelection = view.findViewById(R.id.llTimeSelection);
        llSearch = view.findViewById(R.id.llSearch);
        llFilters = view.findViewById(R.id.llFilters);

        tvPeriod = view.findViewById(R.id.tvPeriod);
        tvError = view.findViewById(R.id.tvError);

        filter1 = view.findViewById(R.id.filter1);
        filter2 = view.findViewById(R.id.filter2);
        filter3 = view.findViewById(R.id.filter3);
        filter4 = view.findViewById(R.id.filter4);
        filter5 = view.findViewById(R.id.filter5);

        tvFilter1 = view.findViewById(R.id.tvFilter1);
        tvFilter2 = view.findViewById(R.id.tvFilter2);
        tvFilter3 = view.findViewById(R.id.tvFilter3);
        tvFilter4 = view.findViewById(R.id.tvFilter4);
        tvFilter5 = view.findViewById(R.id.tvFilter5);

        ivChecked1 = view.findViewById(R.id.ivChecked1);
        ivChecked2 = view.findViewById(R.id.ivChecked2);
        ivChecked3 = view.findViewById(R.id.ivChecked3);
        ivChecked4 = view.findViewById(R.id.ivChecked4);
        ivChecked5 = view.findViewById(R.id.ivChecked5);

        llSearchType = view.findViewById(R.id.llSearchType);
        tvUsers = view.findViewById(R.id.tvUsers);
        tvTeams = view.findViewById(R.id.tvTeams);

        rvFilters.setLayoutManager(new LinearLayoutManager(activity));

        // Captured only once, so handleUI always restores the typeface the layout first gave
        // tvFilter1.
        if (defaultTypeface == null) {
            defaultTypeface = tvFilter1.getTypeface();
        }
    }

    /**
     * The users/teams toggle is shown only when teams are enabled in the first business setting
     * and the user's role is not MEMBER.
     */
    private void handleSearchTypeUI() {
        if (CommonData.getUserData().getBoSettings().get(0).getTeamsEnabled() != 0 && CommonData.getUserData().getRole() != Constants.Roles.MEMBER) {
            llSearchType.setVisibility(View.VISIBLE);
        } else {
            llSearchType.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the stored lists (null initialData becomes empty) and rebuilds the keys; flags and
     * adapter stay unchanged until setFilters runs.
     */
    public void setFilterOptions(ArrayList<Generic> selectedData, ArrayList<Generic> initialData) {
        this.initialData = initialData;
        if (initialData == null) {
            this.initialData = new ArrayList<>();
        }
        this.selectedData = selectedData;
        setSelectedFilters();
    }

    /**
     * Posts to the EditText so the listeners are attached after the pending clear of the text;
     * each call adds another TextWatcher.
     */
    private void handleSearch() {
        etSearch.post(() -> {
            etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The search key only hides the keyboard, since the watcher below already
                    // searches on every change.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        Utils.hideSoftKeyboard(activity, etSearch);
                        return true;
                    }

                    return false;
                }
            });

            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every change to the text starts a new search with the full current text.
                    searchData(etSearch.getText().toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        });
    }

    /**
     * Hands the current lists and keyword to ListSearchService; the "data" and "initialData"
     * extras use the keys that setSearchResults reads.
     */
    final void searchData(String keyword) {
        Intent intent = new Intent(activity, ListSearchService.class);
        intent.putExtra("data", data);
        intent.putExtra("initialData", initialData);
        intent.putExtra("search_string", keyword);

        // Users gives 1 and Teams gives 2; if neither label is selected, search_type is left out.
        if (tvUsers.isSelected()) {
            intent.putExtra("search_type", 1);
        } else if (tvTeams.isSelected()) {
            intent.putExtra("search_type", 2);
        }

        activity.startService(intent);
    }

    /**
     * Resets each item's chosen flag from selectedFilters, then binds or refreshes the adapter and
     * sets the empty-state message on the main thread.
     */
    private void setFilters() {
        for (int i = 0; i < data.size(); i++) {
            data.get(i).setChosen(false);
            // Key rule shared with setSelectedFilters: the id, or the name when the id is null.
            // For example, with selectedFilters ["Sales"], an item {id null, name "Sales"} is
            // chosen and an item {id "7"} is not.
            String id = data.get(i).getId() == null ? data.get(i).getName() : data.get(i).getId() + "";
            if (selectedFilters.contains(id)) {
                data.get(i).setChosen(true);
            }
        }

        mHandler.post(() -> {
            if (adapter == null) {
                // The adapter is built once. Later calls only swap in the new list. Clicks are
                // handled on the main thread.
                adapter = new FilterOptionsAdapter(activity, data, new FilterOptionsAdapter.OnFilterOptionsClickListener() {
                    @Override
                    public void onFilterClick(int position, boolean includeChecked) {
                        onFilterOptionClicked(position, includeChecked);
                    }
                });
                adapter.setSelectionType(filter.getSelectionType());
                rvFilters.setAdapter(adapter);
            } else {
                // This second post puts the list swap after everything already queued on the main
                // thread.
                mHandler.post(() -> {
                    adapter.setData(data);
                    adapter.notifyDataSetChanged();
                });
            }
            // Empty list: with an empty search box the message depends on the filter (id 2 gives
            // no users, anything else gives no teams); with text entered it is the no-results
            // message.
            if (data.size() > 0) {
                setError("");
            } else {
                if (etSearch.getText().toString().isEmpty()) {
                    if (filter.getFilterId() == 2) {
                        setError(getString(R.string.err_no_users));
                    } else {
                        setError(getString(R.string.err_no_teams));
                    }
                } else {
                    setError(getString(R.string.error_no_search_results));
                }
            }
        });
    }

    /**
     * Keeps the flags on data and the selectedData list in step for one click, then refreshes the
     * adapter, the keys and the host's header.
     */
    final void onFilterOptionClicked(int position, boolean isChecked) {

        // "everyone" excludes any individual selection and vice versa
        if ("everyone".equalsIgnoreCase(data.get(position).getId())) {
            // Choosing "everyone" clears every other flag and leaves it as the only selected
            // entry.
            if (isChecked) {
                selectedData.clear();
                for (int i = 0; i < data.size(); i++) {
                    data.get(i).setChosen(false);
                }
                data.get(position).setChosen(true);
                selectedData.add(data.get(position));
            } else {
                data.get(position).setChosen(false);
                // Uses List.remove(Object), so the match goes by Generic equality, not by id.
                selectedData.remove(data.get(position));
            }
        } else {
            // No "everyone" row at the top: any "everyone" entry left in the selection is dropped
            // first, then the item is added without a duplicate check, or removed by key.
            if (!"everyone".equalsIgnoreCase(data.get(0).getId())) {
                for (int i = 0; i < selectedData.size(); i++) {
                    if ("everyone".equalsIgnoreCase(selectedData.get(i).getId())) {
                        selectedData.remove(i);
                        break;
                    }
                }
                if (isChecked) {
                    data.get(position).setChosen(true);
                    selectedData.add(data.get(position));
                } else {
                    data.get(position).setChosen(false);
                    removeFromList(data.get(position));
                }

            } else {
                // An "everyone" row at the top is unselected first; the clicked item is then added
                // only if its key is new, or removed by key.
                removeFromList(data.get(0));
                data.get(0).setChosen(false);
                if (isChecked) {
                    insertSelectedValue(data.get(position));
                    data.get(position).setChosen(true);
                } else {
                    removeFromList(data.get(position));
                    data.get(position).setChosen(false);
                }
            }
        }

        // The adapter update is posted, but the key rebuild and the header callback run at once on
        // the click thread.
        mHandler.post(() -> adapter.updateData(data));
        setSelectedFilters();
        updateFiltersHeaders();
    }

    private void updateFiltersHeaders() {
        ((ContactFilterActivity) activity).updateFilterHeaderData(filter, selectedData);
    }

    /**
     * Adds the item only when its key (id, or name if the id is null) is not yet in selectedData.
     * Keys are compared case-sensitively, so with a selected id "a7", an item with id "A7" is
     * still added. Returns the same list.
     */
    private ArrayList<Generic> insertSelectedValue(Generic generic) {
        ArrayList<String> temp = new ArrayList<>();
        for (Generic gen : selectedData) {
            if (gen.getId() == null) {
                temp.add(gen.getName());
            } else {
                temp.add(gen.getId());
            }
        }
        String aId = generic.getId();
        String aName = generic.getName();
        if (aId == null) {
            if (!temp.contains(aName)) {
                selectedData.add(generic);
            }
        } else {
            if (!temp.contains(aId)) {
                selectedData.add(generic);
            }
        }
        return selectedData;
    }

    /**
     * Removes the first selected entry whose id matches, or whose name matches when the given item
     * has no id, ignoring case. Returns the same list.
     */
    private ArrayList<Generic> removeFromList(Generic generic) {
        ArrayList<String> temp = new ArrayList<>();
        for (Generic gen : selectedData) {
            if (gen.getId() == null) {
                temp.add(gen.getName());
            } else {
                temp.add(gen.getId());
            }
        }
        for (int i = 0; i < selectedData.size(); i++) {
            if (generic.getId() == null) {
                if (selectedData.get(i).getName().equalsIgnoreCase(generic.getName())) {
                    selectedData.remove(i);
                    break;
                }
            } else {
                if (generic.getId().equalsIgnoreCase(selectedData.get(i).getId())) {
                    selectedData.remove(i);
                    break;
                }
            }
        }
        return selectedData;
    }


    /**
     * Rebuilds selectedData in place from the chosen flags in initialData, so any other holder of
     * this list object sees the change.
     */
    private ArrayList<Generic> getSelectedData() {
        selectedData.clear();

        for (Generic gen : initialData) {
            if (gen.isChosen()) {
                selectedData.add(gen);
            }
        }
        return selectedData;
    }

    /**
     * Clears the chosen flag on every item in data but leaves selectedData unchanged.
     */
    private void clearDataSelection() {
        for (int i = 0; i < data.size(); i++) {
            data.get(i).setChosen(false);
        }
    }

    /**
     * Rebuilds selectedFilters from selectedData (null becomes an empty list). It reads filter
     * whenever nothing is selected, so filter must already be set.
     */
    private void setSelectedFilters() {
        if (selectedData == null) {
            selectedData = new ArrayList<>();
        }

        selectedFilters.clear();
        for (Generic generic : selectedData) {
            if (generic.getId() == null) {
                selectedFilters.add(generic.getName());
            } else {
                selectedFilters.add(generic.getId() + "");
            }
        }


        // With no selection, the filter's defaults give the keys, but only for defaults that match
        // a row in data. For example, default {id "42"} with a row whose id is "42" yields ["42"],
        // and setFilters then marks that row chosen.
        if (selectedFilters.size() == 0 && filter.getDefaultCheck().size() > 0) {
            for (Generic defaultUser : filter.getDefaultCheck()) {
                for (int i = 0; i < data.size(); i++) {
                    if (defaultUser.getId() == null) {
                        if (data.get(i).getName().equalsIgnoreCase(defaultUser.getName())) {
                            selectedFilters.add(defaultUser.getName());
                        }
                    } else {
                        if (defaultUser.getId().equalsIgnoreCase(data.get(i).getId())) {
                            selectedFilters.add(defaultUser.getId());
                        }
                    }
                }
            }
        }
    }


    /**
     * Copies a user's id and name into a new Generic, giving the same key shape used for list
     * rows.
     */
    private Generic getUser(UserModel userModel) {
        Generic generic = new Generic();
        generic.setId(userModel.getUserId());
        generic.setName(userModel.getName());
        return generic;
    }
}
