/*
 * Shows the options of one deal filter, or a date-range picker when the filter id is 1, and
 * reports the user's selection to the hosting DealFiltersActivity. onCreateView reads the filter,
 * its selected values and its option list from the arguments. onViewCreated then binds the views
 * and wires paging and search, and either renders the given list or, for filter id 7, loads the
 * options from the server. Taps change selectedData, which setSelectedFilters mirrors as string
 * keys and updateFiltersHeaders sends to the activity. Search edits and scrolling to the end both
 * reach getData, which pages with skip and FILTER_LIMIT and uses requestGeneration to drop
 * responses that a newer search has replaced.
 */
package com.ixdara.bulbul.fragment.filters.dealFilters;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.DealFiltersActivity;
import com.ixdara.bulbul.adapter.FilterOptionsAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.fragment.BaseFragment;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.Filter;
import com.ixdara.bulbul.models.FilterData;
import com.ixdara.bulbul.models.Generic;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class FilterOptionsFragment extends BaseFragment {

    private EditText etSearch;
    private RecyclerView rvFilters;
    private TextView tvError, tvPeriod;
    /**
     * The filter being edited, read from the "selected_filter" argument; its id picks the period
     * branch, the paging rules and the special handling of user filters 8 and 9.
     */
    private Filter filter;
    private LinearLayout llSearch, llFilters, llSearchType;
    private FilterOptionsAdapter adapter;
    private FragmentActivity activity;
    private ArrayList<Generic> initialData = new ArrayList<>();
    /**
     * Options shown in the list; setFilters hands this list to the adapter, and the positions
     * passed to onFilterClick are looked up in it.
     */
    private ArrayList<Generic> data = new ArrayList<>();
    /**
     * For filter id 7 the inner option list is stored here instead of in data, and getCountries
     * joins its names into the "country" request parameter.
     */
    private ArrayList<Generic> countries = new ArrayList<>();
    /**
     * Options the user has chosen; this is the list reported to the activity as header data.
     */
    private ArrayList<Generic> selectedData = new ArrayList<>();
    /**
     * Keys of selectedData, each being the id or, when the id is null, the name; setFilters
     * matches option keys against this list to set the chosen flags.
     */
    private ArrayList<String> selectedFilters = new ArrayList<>();
    private RelativeLayout rlPeriodSelection;
    /**
     * Start and end of the chosen period for filter id 1; both become null when the period is
     * removed or when the arguments hold none.
     */
    private Calendar cal1 = Calendar.getInstance(), cal2 = Calendar.getInstance();
    private boolean everyoneAdded = false;
    private boolean showDateSelector = false;
    private View activityRootView;
    /**
     * Result of checkSystemthemevalue; the value 1 makes both date dialogs use
     * my_calander_dialog_theme.
     */
    private int val;

    /**
     * Offset sent as "skip"; reset to 0 by each new search or new option list and raised by
     * FILTER_LIMIT before each next-page request.
     */
    private int skip = 0;
    /**
     * Gate for the scroll listener: another page is requested only while this is true, and it is
     * cleared as soon as one is requested.
     */
    private boolean loading = true;
    private int visibleItemCount;
    private int totalItemCount;
    private int pastVisiblesItems;
    private int filterId;
    private TextView tvUsers, tvTeams;
    private Button btnRemovePeriod;
    /**
     * Delays search requests; getSearchResults removes the pending searchRunnable before posting a
     * new one, so quick typing sends only the last query.
     */
    private final Handler searchHandler = new Handler();
    private Runnable searchRunnable;
    /**
     * Raised by every search; getData captures it so that a response arriving after a newer search
     * is ignored.
     */
    private int requestGeneration = 0;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a DealFiltersActivity, since the cast throws ClassCastException
        // otherwise, and later calls cast activity back to that type.
        activity = (FragmentActivity) ((DealFiltersActivity) context);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_deal_filter_options, container, false);
        try {
            // Set before setFilterOptions runs; while it stays true, everyoneFilterSetup adds no
            // Everyone row.
            everyoneAdded = true;
            // Any failure here, such as missing arguments, is only printed; if filter stays null,
            // onViewCreated stops after wiring the scroll listener.
            filter = (Filter) getArguments().getSerializable("selected_filter");
            setFilterOptions((ArrayList<Generic>) getArguments().getSerializable("selected_filters"), getArguments().getParcelableArrayList("inner_filters"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Kept in a separate try so that the period arguments are still read when reading the
            // options fails; absent calendars come back null and mean no period.
            showDateSelector = getArguments().getBoolean("open_period_selection", false);
            cal1 = (Calendar) getArguments().getSerializable("selection_period_1");
            cal2 = (Calendar) getArguments().getSerializable("selection_period_2");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Handles the first half of a range pick: it stores the start date at midnight, then opens an
     * end-date dialog whose minimum date is that start. Example: picking 5 March sets cal1 to 5
     * March 00:00:00.000, and the second dialog will not allow 4 March.
     */
    private DatePickerDialog.OnDateSetListener date1 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {

            if (cal1 == null)
                cal1 = Calendar.getInstance();
            cal1.set(Calendar.YEAR, year);
            cal1.set(Calendar.MONTH, monthOfYear);
            cal1.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            cal1.set(Calendar.HOUR_OF_DAY, 00);
            cal1.set(Calendar.MINUTE, 00);
            cal1.set(Calendar.SECOND, 00);
            cal1.set(Calendar.MILLISECOND, 0);
            // The two branches differ only in the dialog theme.
            if (val == 1) {
                DatePickerDialog dpd = new DatePickerDialog(activity, R.style.my_calander_dialog_theme, date2, Calendar.getInstance()
                        .get(Calendar.YEAR), Calendar.getInstance()
                        .get(Calendar.MONTH), Calendar.getInstance()
                        .get(Calendar.DAY_OF_MONTH));
                dpd.getDatePicker().setMinDate(cal1.getTimeInMillis());
                dpd.show();
            } else {
                DatePickerDialog dpd = new DatePickerDialog(activity, date2, Calendar.getInstance()
                        .get(Calendar.YEAR), Calendar.getInstance()
                        .get(Calendar.MONTH), Calendar.getInstance()
                        .get(Calendar.DAY_OF_MONTH));
                dpd.getDatePicker().setMinDate(cal1.getTimeInMillis());
                dpd.show();
            }
        }
    };

    /**
     * Stores the end date at midnight and only then calls setDate, so the activity receives a
     * period only after both dates are picked.
     */
    private DatePickerDialog.OnDateSetListener date2 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            if (cal2 == null)
                cal2 = Calendar.getInstance();
            cal2.set(Calendar.YEAR, year);
            cal2.set(Calendar.MONTH, monthOfYear);
            cal2.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            cal2.set(Calendar.HOUR_OF_DAY, 00);
            cal2.set(Calendar.MINUTE, 00);
            cal2.set(Calendar.SECOND, 00);
            cal2.set(Calendar.MILLISECOND, 0);
            setDate(cal1, cal2);
        }
    };


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // Read after the views are bound and before any dialog can open, since the dialogs depend
        // on it.
        val = checkSystemthemevalue();
        // A height gap of more than 200dp between the window root and this layout is taken as the
        // soft keyboard being open, and the search field gets focus.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                if (heightDiff > dpToPx(activity, 200)) {
                    etSearch.requestFocus();
                }
            }
        });

        rvFilters.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Paging is checked only while scrolling down.
                if (dy > 0) //check for scroll down
                {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                    if (loading) {
                        // Example: with 5 rows on screen, the first visible at position 15 and 20
                        // items loaded, 5 + 15 >= 20 requests the next page. Clearing loading
                        // first stops further scroll events from sending duplicate requests until
                        // setLoading or failure sets it again.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            loading = false;
                            // skip is raised before the request so that getData sends the new
                            // offset; a failed request lowers it again.
                            skip = skip + Constants.FILTER_LIMIT;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The search text and country names are read when the delayed
                                    // runnable runs, not when the scroll happened.
                                    getData(filterId, getCountries(), etSearch.getText().toString(), false);
                                }
                            }, 100);
                        }
                    }
                }
            }
        });

        // The scroll listener stays attached even when there is no filter to show.
        if (filter == null) {
            return;
        }

        // Filter id 1 is the period filter: the period panel replaces the option list.
        if (filter.getFilterId() == 1) {
            rlPeriodSelection.setVisibility(View.VISIBLE);
            llFilters.setVisibility(View.GONE);
            // Restores a period passed in the arguments; setDate also reports it to the activity
            // and reads cal2 as well.
            if (cal1 != null) {
                setDate(cal1, cal2);
            }
            // The picker opens at once only when the arguments ask for it and no start date exists
            // yet.
            if (showDateSelector && (cal1 == null)) {
                dateChooser();
            }

            btnRemovePeriod.setOnClickListener(v -> {
                tvPeriod.setVisibility(View.GONE);
                btnRemovePeriod.setVisibility(View.GONE);
                cal1 = null;
                cal2 = null;
                ((DealFiltersActivity) activity).setPeriod(null, null);
            });

            view.findViewById(R.id.btnSelectPeriod).setOnClickListener(v -> dateChooser());
            // The remove button shows only when a period text is on screen.
            if (tvPeriod.getText().toString().isEmpty())
                btnRemovePeriod.setVisibility(View.GONE);
            else
                btnRemovePeriod.setVisibility(View.VISIBLE);
        } else {
            rlPeriodSelection.setVisibility(View.GONE);
            llFilters.setVisibility(View.VISIBLE);
            if (filter.getIsSearchEnable() == 0) {
                enableSearch(false);
            } else {
                // The text is cleared before handleSearch attaches its watcher, so this does not
                // start a search.
                etSearch.setText("");
                enableSearch(true);
            }

            // Filter 7 options are fetched from the server using the country names; other filters
            // render the list taken from the arguments.
            if (filterId == 7) {
                getData(filterId, getCountries(), "", true);
            } else {
                setFilters();
            }
            handleSearch();
            // Users is the default search target; getData reads this toggle for "search_type", and
            // getSearchResults reads it when the query is cleared.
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
            // When the toggle is visible it shows the filter's saved team choice instead of the
            // default.
            if (llSearchType.getVisibility() == View.VISIBLE) {
                if (filter.isTeamSelected()) {
                    tvUsers.setSelected(false);
                    tvTeams.setSelected(true);
                } else {
                    tvUsers.setSelected(true);
                    tvTeams.setSelected(false);
                }
            }
        }
    }

    /**
     * Shows or hides the search box; the Users/Teams toggle appears only for filter 8, for a role
     * other than MEMBER, and when the first business-owner setting has teams enabled.
     */
    private void enableSearch(boolean enable) {
        if (enable) {
            llSearch.setVisibility(View.VISIBLE);
            if (filter.getFilterId() == 8 && CommonData.getUserData().getRole() != Constants.Roles.MEMBER && CommonData.getUserData().getBoSettings().get(0).getTeamsEnabled() == 1) {
                llSearchType.setVisibility(View.VISIBLE);
            } else {
                llSearchType.setVisibility(View.GONE);
            }
        } else {
            llSearch.setVisibility(View.GONE);
            llSearchType.setVisibility(View.GONE);
        }

    }

    /**
     * Opens the start-date dialog at today's date with no minimum; its listener date1 then opens
     * the end-date dialog.
     */
    private void dateChooser() {
        if (val == 1) {
            DatePickerDialog dpd = new DatePickerDialog(activity, R.style.my_calander_dialog_theme, date1, Calendar.getInstance()
                    .get(Calendar.YEAR), Calendar.getInstance()
                    .get(Calendar.MONTH), Calendar.getInstance()
                    .get(Calendar.DAY_OF_MONTH));
            dpd.show();
        } else {
            DatePickerDialog dpd = new DatePickerDialog(activity, date1, Calendar.getInstance()
                    .get(Calendar.YEAR), Calendar.getInstance()
                    .get(Calendar.MONTH), Calendar.getInstance()
                    .get(Calendar.DAY_OF_MONTH));
            dpd.show();
        }
    }

    private void initViews(View view) {
        etSearch = view.findViewById(R.id.etSearch);
        rvFilters = view.findViewById(R.id.rvFilters);
        tvError = view.findViewById(R.id.tvError);
        llSearch = view.findViewById(R.id.llSearch);
        llFilters = view.findViewById(R.id.llFilters);
        rlPeriodSelection = view.findViewById(R.id.rlPeriodSelection);
        tvPeriod = view.findViewById(R.id.tvPeriod);
        btnRemovePeriod = view.findViewById(R.id.btnRemovePeriod);
        activityRootView = view.findViewById(R.id.rootView);
        llSearchType = view.findViewById(R.id.llSearchType);
        tvUsers = view.findViewById(R.id.tvUsers);
        tvTeams = view.findViewById(R.id.tvTeams);
        // The scroll listener casts the layout manager to LinearLayoutManager, so this type must
        // be kept.
        rvFilters.setLayoutManager(new LinearLayoutManager(activity));
    }

    /**
     * Needs filter to be set first. For filter 7 the given list becomes countries and skip
     * restarts at 0; for other filters it replaces data, with null treated as empty. Paging is
     * turned off when all options are already present: for example, a count of 12 with 12 options
     * given clears loading. The closing updateFiltersHeaders(null) reports the initial selection
     * without changing it.
     */
    public void setFilterOptions(ArrayList<Generic> selectedValue, ArrayList<Generic> data) {
        filterId = filter.getFilterId();
        if (filterId == 7) {
            skip = 0;
            countries = data;
        } else {
            this.data = data;
            if (data == null) {
                this.data = new ArrayList<>();
            }
        }
        this.selectedData = selectedValue;
        setSelectedFilters();

        if (this.data.size() == filter.getCount()) {
            loading = false;
        }

        updateFiltersHeaders(null);
    }

    /**
     * The search key and every text change both restart paging at 0 and go through
     * getSearchResults; the key action sends the raw text, while the watcher sends it trimmed.
     */
    private void handleSearch() {
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String query = etSearch.getText().toString();
                    skip = 0;
                    getSearchResults(filterId, getCountries(), query, true);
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
                skip = 0;
                getSearchResults(filterId, getCountries(), etSearch.getText().toString().trim(), true);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    /**
     * Recomputes every option's chosen flag from selectedFilters, then creates the adapter once or
     * gives the existing one the current list.
     */
    private void setFilters() {
        for (int i = 0; i < data.size(); i++) {
            data.get(i).setChosen(false);
            String filter;
            if (data.get(i).getId() == null) {
                filter = data.get(i).getName();
            } else {
                try {
                    // A numeric id is parsed and cut to an int so that "12.0" becomes "12" before
                    // matching; an id such as "everyone" fails to parse and is matched as it is.
                    filter = String.valueOf((int) Float.parseFloat(data.get(i).getId()));
                } catch (Exception e) {
                    e.printStackTrace();
                    filter = data.get(i).getId();
                }
            }

            if (selectedFilters.contains(filter)) {
                data.get(i).setChosen(true);
            }
        }


        if (adapter == null) {
            adapter = new FilterOptionsAdapter(activity, data, new FilterOptionsAdapter.OnFilterOptionsClickListener() {
                @Override
                public void onFilterClick(int pos, boolean checkValue) {
                    // Options with a null id are added by name through insertSelectedValue, or
                    // removed from selectedData by equals.
                    if (data.get(pos).getId() == null) {
                        if (checkValue) {
                            insertSelectedValue(data.get(pos));
                        } else {
                            selectedData.remove(data.get(pos));
                        }
                    } else if (data.get(pos).getId().equalsIgnoreCase("everyone")) {
                        selectedData.clear();
                        clearDataSelection();
                        if (checkValue) {
                            insertSelectedValue(data.get(pos));
                            data.get(pos).setChosen(true);
                        } else {
                            selectedData.remove(data.get(pos));
                            data.get(pos).setChosen(false);
                        }
                        adapter.notifyDataSetChanged();
                    } else if (data.get(0).getId().equalsIgnoreCase("everyone")) {
                        removeFromList(data.get(0));
                        insertSelectedValue(data.get(pos));
                        data.get(0).setChosen(false);
                        adapter.notifyDataSetChanged();
                    } else {
                        // For user filters 8 and 9, a stored Everyone entry is removed from the
                        // selection even when the list has no Everyone row.
                        if (filter.getFilterId() == 8 || filter.getFilterId() == 9) {
                            for (int i = 0; i < selectedData.size(); i++) {
                                if (selectedData.get(i).getId().equalsIgnoreCase("everyone")) {
                                    selectedData.remove(i);
                                    break;
                                }
                            }
                        }
                        if (checkValue) {
                            data.get(pos).setChosen(true);
                            selectedData.add(data.get(pos));
                        } else {
                            data.get(pos).setChosen(false);
                            removeFromList(data.get(pos));
                        }
                    }
                    // The keys are rebuilt before updateFiltersHeaders applies the selection type
                    // and notifies the activity.
                    setSelectedFilters();
                    updateFiltersHeaders(data.get(pos));
                }
            });

            adapter.setSelectionType(filter.getSelectionType());
            rvFilters.setAdapter(adapter);
        } else {
            adapter.setData(data);
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * With a tapped item, selection type 1 adds it to or removes it from the selection by its
     * chosen flag; any other type replaces the selection with that one item. For filters 8 and 9 a
     * real tap first clears the related user filter data on the activity, passing true for 8 and
     * false for 9. A null item only reports the current selection.
     */
    private void updateFiltersHeaders(Generic selectedItem) {
        if (selectedItem != null) {
            if (filter.getSelectionType() == 1) {
                selectedData = getSelectedData(selectedItem);
            } else {
                selectedData.clear();
                selectedData.add(selectedItem);
            }
        }

        if (filter.getFilterId() == 8 || filter.getFilterId() == 9) {
            if (filterId == 8) {
                if (selectedItem != null) {
                    ((DealFiltersActivity) activity).clearUserFilterData(filter, true);
                }
                ((DealFiltersActivity) activity).updateFilterHeaderData(filter, selectedData, true);
            } else if (filter.getFilterId() == 9) {
                if (selectedItem != null) {
                    ((DealFiltersActivity) activity).clearUserFilterData(filter, false);
                }
                ((DealFiltersActivity) activity).updateFilterHeaderData(filter, selectedData, false);
            }
        } else {
            ((DealFiltersActivity) activity).updateFilterHeaderData(filter, selectedData);
        }
    }


    /**
     * Multi-select step: a chosen item is inserted and an unchosen one removed, and the same list
     * is returned and stored.
     */
    private ArrayList<Generic> getSelectedData(Generic selectedItem) {
        if (selectedItem.isChosen()) {
            selectedData = insertSelectedValue(selectedItem);
        } else {
            selectedData = removeFromList(selectedItem);
        }
        return selectedData;
    }


    /**
     * Removes only the first entry whose id matches the item's id ignoring case, or whose name
     * matches when the item's id is null, and returns the same list. Example: removing id "Ab"
     * also removes a stored "ab".
     */
    private ArrayList<Generic> removeFromList(Generic selectedItem) {
        ArrayList<String> tempList = new ArrayList<>();
        for (Generic selectedData : selectedData) {
            if (selectedData.getId() == null) {
                tempList.add(selectedData.getName());
            } else {
                tempList.add(selectedData.getId());
            }
        }

        for (int i = 0; i < selectedData.size(); i++) {
            if (selectedItem.getId() == null) {
                if (selectedData.get(i).getName().equalsIgnoreCase(selectedItem.getName())) {
                    selectedData.remove(i);
                    break;
                }
            } else {
                if (selectedData.get(i).getId().equalsIgnoreCase(selectedItem.getId())) {
                    selectedData.remove(i);
                    break;
                }
            }
        }

        return selectedData;
    }


    /**
     * Adds the item only when its key, the id or else the name, is not already a key in
     * selectedData. Example: with keys ["3", "Other"], inserting id "3" does nothing, while a new
     * name-only item is appended.
     */
    private ArrayList<Generic> insertSelectedValue(Generic selectedItem) {
        ArrayList<String> tempList = new ArrayList<>();
        for (Generic selectedData : selectedData) {
            if (selectedData.getId() == null) {
                tempList.add(selectedData.getName());
            } else {
                tempList.add(selectedData.getId());
            }
        }

        String id = selectedItem.getId();
        String name = selectedItem.getName();
        if (id == null) {
            if (!tempList.contains(name)) {
                selectedData.add(selectedItem);
            }
        } else {
            if (!tempList.contains(id)) {
                selectedData.add(selectedItem);
            }
        }

        return selectedData;
    }


    /**
     * Only the chosen flags change; selectedData is left as it is.
     */
    private void clearDataSelection() {
        for (int i = 0; i < data.size(); i++) {
            data.get(i).setChosen(false);
        }
    }


    /**
     * Rebuilds the keys from selectedData and turns a null selection into an empty list. For
     * filters 8 and 9, the method stops once the activity reports a selection in the paired user
     * filter; otherwise an empty selection takes the filter's defaults.
     */
    private void setSelectedFilters() {
        if (selectedData == null) {
            selectedData = new ArrayList<>();
        }

        selectedFilters.clear();
        for (Generic filter : selectedData) {
            if (filter.getId() == null) {
                selectedFilters.add(filter.getName());
            } else {
                selectedFilters.add("" + filter.getId());
            }
        }


        if (filter.getFilterId() == 8) {
            if (((DealFiltersActivity) activity).followersSelected(filter)) {
                return;
            }
        } else if (filter.getFilterId() == 9) {
            if (((DealFiltersActivity) activity).usersSelected(filter)) {
                return;
            }
        }

        // Only defaults present in the current data are applied. Example: defaults [id "2"] with
        // data holding id "2" add key "2" and insert the default item, while a default with id "5"
        // that is not in data is skipped.
        if (selectedFilters.size() == 0 && filter.getDefaultCheck().size() > 0) {
            for (Generic checkDefault : filter.getDefaultCheck()) {
                for (int i = 0; i < data.size(); i++) {
                    if (checkDefault.getId() == null) {
                        if (data.get(i).getName().equalsIgnoreCase(checkDefault.getName())) {
                            selectedFilters.add(checkDefault.getName());
                            insertSelectedValue(checkDefault);
                        }
                    } else {
                        if (data.get(i).getId().equalsIgnoreCase(checkDefault.getId())) {
                            selectedFilters.add(checkDefault.getId());
                            insertSelectedValue(checkDefault);
                        }
                    }
                }
            }
        }
    }

    /**
     * The generation is raised and the pending request cancelled before anything else, so even
     * clearing the query makes in-flight responses stale. With an empty query and no countries,
     * the activity rebuilds the fragment instead of fetching: refreshUserFragment with the Teams
     * state for filter 8 when teams are enabled, refreshFragment otherwise.
     */
    private void getSearchResults(int id, String networks, String searchResults, boolean progress) {
        requestGeneration++;
        searchHandler.removeCallbacks(searchRunnable);
        if (networks.isEmpty() && searchResults.isEmpty()) {
            if (id == 8 && CommonData.getUserData().getBoSettings().get(0).getTeamsEnabled() == 1) {
                ((DealFiltersActivity) activity).refreshUserFragment(tvTeams.isSelected());
            } else {
                ((DealFiltersActivity) activity).refreshFragment();
            }
            return;
        }
        // The request is posted 200ms later rather than sent at once, replacing any pending one.
        searchRunnable = () -> getData(id, networks, searchResults, progress);
        searchHandler.postDelayed(searchRunnable, 200);
    }


    private void getData(int id, String countries, String query, boolean showProgress) {
        // The generation and skip are captured at call time so that the callbacks can tell whether
        // this request is still current.
        final int generation = requestGeneration;
        final int requestedSkip = skip;
        UserData userData = CommonData.getUserData();
        CommonParams.Builder builder = new CommonParams.Builder(activity)
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("access_token", userData.getAccessToken())
                .add("domain", userData.getDomain())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("data_required", "1")
                .add("device_type", "1")
                .add("filter_id", id)
                .add("limit", Constants.FILTER_LIMIT)
                .add("skip", skip);

        // Only filter 7 sends countries, since getCountries returns an empty string for other
        // filters.
        if (!countries.isEmpty()) {
            builder.add("country", countries);
        }


        if (!query.isEmpty()) {
            builder.add("search_string", query);
            // For filter 8 "search_type" is 1 when teams are disabled or Users is selected, and 2
            // when Teams is selected.
            if (filter.getFilterId() == 8) {
                if (CommonData.getUserData().getBoSettings().get(0).getTeamsEnabled() == 0) {
                    builder.add("search_type", 1);
                } else {
                    if (tvUsers.isSelected())
                        builder.add("search_type", 1);
                    else
                        builder.add("search_type", 2);
                }
            }
        }

        RestClient.getApiInterface(activity).getDealFilters(builder.build().getMap()).enqueue(new ResponseResolver<BaseModel>(activity, showProgress, true) {
            @Override
            public void success(BaseModel baseModel) {
                // A newer search has started since this request, so its results are dropped.
                if (generation != requestGeneration) {
                    return;
                }
                try {
                    // skip 0 marks the first page of a query, so the list is replaced; later pages
                    // are appended.
                    if (skip == 0) {
                        data.clear();
                    }

                    FilterData filterData = baseModel.toResponseModel(FilterData.class);
                    // Only the block whose filter id matches the requested id is used.
                    for (Filter filter : filterData.getFilters()) {
                        if (filter.getFilterId() == id) {
                            data.addAll(filter.getData());
                            initialData.addAll(filter.getData());
                            updateFilterProcess(filter);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
                // Re-enables paging and, if the request is still current, undoes the skip
                // increase. Example: with a limit of 20, a failed page at skip 40 sets skip back
                // to 20, so the next scroll asks for 40 again.
                loading = true;
                if (generation == requestGeneration && requestedSkip > 0) {
                    skip = requestedSkip - Constants.FILTER_LIMIT;
                }
            }
        });
    }

    /**
     * The Everyone row is added first so that setLoading's one-row adjustment applies. Keys and
     * defaults are then rebuilt before setFilters sets the flags and refreshes the adapter, and
     * the error text shows only when the list is empty.
     */
    private void updateFilterProcess(Filter filter) {
        if (filter.getFilterId() == 8 || filter.getFilterId() == 9) {
            everyoneFilterSetup(filter);
        }
        setLoading(filter);
        setSelectedFilters();
        setFilters();

        if (data.size() == 0) {
            tvError.setVisibility(View.VISIBLE);
        } else {
            tvError.setVisibility(View.GONE);
        }
    }

    /**
     * For filters 8 and 9 one row is taken as the Everyone entry and not counted. Example: count
     * 30 with 21 rows gives 20 < 30, so more pages are allowed.
     */
    private void setLoading(Filter filter) {
        int dataSize = data.size();
        if (filter.getFilterId() == 8 || filter.getFilterId() == 9) {
            dataSize = dataSize - 1;
        }
        if (dataSize < filter.getCount()) {
            loading = true;
        } else {
            loading = false;
        }
    }

    /**
     * Joins the country names with commas. Example: names "A" and "B" give "A,B"; a null or empty
     * list, or any filter other than 7, gives "".
     */
    private String getCountries() {
        if (filterId != 7) {
            return "";
        }

        if (countries == null) {
            return "";
        }

        String networks = "";
        for (Generic country : countries) {
            if (networks.isEmpty()) {
                networks = country.getName();
            } else {
                networks += "," + country.getName();
            }
        }
        return networks;
    }


    /**
     * Adds Everyone at position 0 at most once per flag reset, and only while the search box is
     * empty.
     */
    private void everyoneFilterSetup(Filter filter) {
        if ((filter.getFilterId() == 8 || filter.getFilterId() == 9) && !everyoneAdded && etSearch.getText().toString().trim().isEmpty()) {
            data.add(0, getEveryone());
            everyoneAdded = true;
        }
    }


    /**
     * The id "everyone" is the key that onFilterClick and setFilters match, ignoring case.
     */
    private Generic getEveryone() {
        Generic everyone = new Generic();
        everyone.setId("everyone");
        everyone.setName(activity.getString(R.string.everyone));
        return everyone;
    }

    /**
     * Both calendars must be non-null; the range is shown as dd/MM/yy - dd/MM/yy, the remove
     * button becomes visible, and the activity receives the period.
     */
    private void setDate(Calendar calendar1, Calendar calendar2) {
        tvPeriod.setText(DateUtils.getDateFromMillis(calendar1.getTimeInMillis(), "dd/MM/yy") + " - " + DateUtils.getDateFromMillis(calendar2.getTimeInMillis(), "dd/MM/yy"));
        tvPeriod.setVisibility(View.VISIBLE);
        btnRemovePeriod.setVisibility(View.VISIBLE);
        ((DealFiltersActivity) activity).setPeriod(calendar1, calendar2);
    }

    /**
     * Converts dp to pixels with the screen density. Example: 200dp at density 2.0 gives 400px,
     * the keyboard threshold used in onViewCreated.
     */
    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }

}
