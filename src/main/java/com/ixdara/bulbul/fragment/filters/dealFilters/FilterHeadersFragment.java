/*
 * Fetches the deal filter headers from the server, shows them in a list and keeps the user's
 * selections for the host DealFiltersActivity. Selections live in allFilters, keyed by each
 * filter's key, with ",users" and ",followers" suffixes for ids 8 and 9, and the period bounds
 * live in cal1 and cal2. Both are seeded from CommonData when the view is created. After the
 * request succeeds, the cleaned list is saved to CommonData and the adapter is built. Clicking a
 * header reloads that list, marks only the clicked header enabled, and hands its options to the
 * activity. The activity reports choices back through updateFilterHeaderData, which recounts every
 * header.
 */
package com.ixdara.bulbul.fragment.filters.dealFilters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.DealFiltersActivity;
import com.ixdara.bulbul.adapter.FiltersAdapter;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class FilterHeadersFragment extends BaseFragment {

    /**
     * Holds the host cast to DealFiltersActivity in onAttach, so attaching to any other host fails
     * there with a ClassCastException.
     */
    private FragmentActivity activity;
    private RecyclerView rvFilters;
    private FiltersAdapter filtersAdapter;
    /**
     * Replaced in onCreateView by the map from CommonData, and getAllFilters returns this same
     * object, so callers see later puts, removes and clears.
     */
    private HashMap<String, ArrayList<Generic>> allFilters = new HashMap<>();
    private ArrayList<Filter> dealFilters = new ArrayList<>();
    /**
     * Both bounds are null when no period is set; they come from CommonData or setPeriod, and
     * clearAllFilters resets them.
     */
    private Calendar cal1 = null, cal2 = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (DealFiltersActivity) context;

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        //initialise view by inflating xml
        View view = inflater.inflate(R.layout.fragment_deal_filter_headers, container, false);
        // Runs on every view creation, so selections held only in this fragment are replaced by
        // the saved ones.
        allFilters = CommonData.getDealFilters();
        setDateFilters();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // Must follow initViews, because the success callback attaches the adapter to rvFilters.
        getFilters();
    }

    private void initViews(View view) {
        rvFilters = view.findViewById(R.id.rvFilters);
    }

    private void getFilters() {
        UserData userData = CommonData.getUserData();
        // Asks for the first page only (skip 0, limit Constants.FILTER_LIMIT).
        CommonParams commonParams = new CommonParams.Builder(activity)
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("access_token", userData.getAccessToken())
                .add("domain", userData.getDomain())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("data_required", "1")
                .add("device_type", "1")
                .add("limit", Constants.FILTER_LIMIT)
                .add("skip", 0)
                .build();
        RestClient.getApiInterface(activity).getDealFilters(commonParams.getMap()).enqueue(new ResponseResolver<BaseModel>(activity, true, true) {
            @Override
            public void success(final BaseModel restError) {
                try {
                    // Collects the entries to drop, so the list being looped over is not shrunk
                    // mid-loop and no index is skipped.
                    ArrayList<Filter> filters = new ArrayList<>();
                    FilterData filterData = restError.toResponseModel(FilterData.class);
                    for (int i = 0; i < filterData.getFilters().size(); i++) {
                        //add everyone option to user/follower filters
                        if ((filterData.getFilters().get(i).getFilterId() == 8
                                || filterData.getFilters().get(i).getFilterId() == 9)
                                && filterData.getFilters().get(i).getData() != null) {
                            // Index 0 puts the "everyone" option first, and only when the filter
                            // already has a data list.
                            filterData.getFilters().get(i).getData().add(0, getEveryone());
                        }
                        //filters 3 and 4 are removed from the list
                        if (filterData.getFilters().get(i).getFilterId() == 3
                                || filterData.getFilters().get(i).getFilterId() == 4) {
                            filters.add(filterData.getFilters().get(i));
                        }
                    }
                    // The collected entries are the same objects taken from this list, so
                    // removeAll drops exactly ids 3 and 4.
                    filterData.getFilters().removeAll(filters);
                    dealFilters = filterData.getFilters();
                    //Add counts if data is already selected to filters
                    setCountToFilters(false);
                    //save in common data
                    CommonData.saveDealFilterList(dealFilters);
                    // Header taps pass updateFilters true, unlike the refresh paths, which pass
                    // false.
                    filtersAdapter = new FiltersAdapter(activity, dealFilters, new FiltersAdapter.OnFilterClickListener() {
                        @Override
                        public void onClick(int position) {
                            onFilterClick(position, true);
                        }
                    });
                    rvFilters.setLayoutManager(new LinearLayoutManager(activity));
                    rvFilters.setAdapter(filtersAdapter);
                    //open the first filter that is not the period filter
                    for (int i = 0; i < dealFilters.size(); i++) {
                        // For example, with ids [1, 2, 5] index 1 opens; if the list is empty or
                        // has only id 1, nothing opens.
                        if (dealFilters.get(i).getFilterId() != 1) {
                            onFilterClick(i, true);
                            break;
                        }
                    }
                    //enable action buttons once the filters are loaded
                    ((DealFiltersActivity) activity).enableActionButtons();
                } catch (Exception e) {
                    // Any parse or setup error is only printed, and enableActionButtons is then
                    // skipped.
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * Builds the extra option with the literal id "everyone" and a localized name.
     */
    private Generic getEveryone() {
        Generic everyone = new Generic();
        everyone.setId("everyone");
        everyone.setName(activity.getString(R.string.everyone));
        return everyone;
    }

    /**
     * Returns the key of the first filter with that id, or "" when none matches, which then acts
     * as an ordinary map key.
     */
    private String getFilterKeyFromId(int id, ArrayList<Filter> filters) {
        for (Filter filter : filters) {
            if (filter.getFilterId() == id) {
                return filter.getFilterKey();
            }
        }
        return "";
    }

    /**
     * For ids other than 8 and 9 the data goes under the plain key. For 8 and 9 the suffix is
     * chosen by onlyUsers, not by the id. For example, id 9 with onlyUsers true stores under key +
     * ",users". Setting id 6 also empties id 7's entry first.
     */
    public void updateFilterHeaderData(Filter filter, ArrayList<Generic> data, boolean onlyUsers) {
        String key = filter.getFilterKey();
        int filterId = filter.getFilterId();
        if (filterId != 8 && filterId != 9) {
            if (filterId == 6) {
                //clear selections of filter 7 when filter 6 changes
                allFilters.put(getFilterKeyFromId(7, dealFilters), new ArrayList<>());
                allFilters.put(key, data);
            } else {
                allFilters.put(key, data);
            }
        } else if (onlyUsers) {
            //user/follower filters are stored under separate keys
            allFilters.put(key + ",users", data);
        } else {
            allFilters.put(key + ",followers", data);
        }
        // Passing true makes the adapter redraw with the new counts.
        setCountToFilters(true);
    }

    /**
     * True only when a non-empty list is stored under key + ",followers"; a missing or empty entry
     * counts as unselected.
     */
    public boolean followersSelected(Filter filter) {
        String key = filter.getFilterKey();
        ArrayList<Generic> followers = allFilters.get(key + ",followers");
        if (followers == null) {
            return false;
        } else return followers.size() != 0;
    }

    public boolean usersSelected(Filter filter) {
        String key = filter.getFilterKey();
        ArrayList<Generic> users = allFilters.get(key + ",users");
        if (users == null) {
            return false;
        } else return users.size() != 0;
    }

    /**
     * Removes the opposite entry: users true drops the followers list and false drops the users
     * list.
     */
    public void clearUserFilterData(Filter filter, boolean users) {
        String key = filter.getFilterKey();
        if (users) {
            allFilters.remove(key + ",followers");
        } else {
            allFilters.remove(key + ",users");
        }
    }

    //set count of selected values respective of the filter
    private void setCountToFilters(boolean updateList) {
        // Runs before the adapter exists during the first load, which is why that call passes
        // false.
        for (int i = 0; i < dealFilters.size(); i++) {
            dealFilters.get(i).setSelectedCount(getSelectedOptionsCount(dealFilters.get(i)));
        }
        // Posted to the UI thread because it can be reached from network callbacks; it needs
        // filtersAdapter, which is built only after a successful load.
        if (updateList)
            activity.runOnUiThread(() -> filtersAdapter.updateData(dealFilters));
    }

    /**
     * Counts the stored selections. When there are none, it falls back to the size of
     * defaultCheck, but for id 8 only when no followers are chosen and for id 9 only when no users
     * are chosen. For example, id 8 with no users, two followers and three defaults gives 0.
     */
    private int getSelectedOptionsCount(Filter filter) {
        ArrayList<Generic> temp = new ArrayList<>();
        String key = filter.getFilterKey();
        if (filter.getFilterId() == 8) {
            temp = allFilters.get(key + ",users");
        } else if (filter.getFilterId() == 9) {
            temp = allFilters.get(key + ",followers");
        } else {
            temp = allFilters.get(key);
        }
        // A missing map entry counts as zero.
        int size = temp == null ? 0 : temp.size();
        if (size == 0) {
            if (filter.getDefaultCheck() != null) {
                if (filter.getFilterId() == 8) {
                    if (!followersSelected(filter)) {
                        size = filter.getDefaultCheck().size();
                    }
                } else if (filter.getFilterId() == 9) {
                    if (!usersSelected(filter)) {
                        size = filter.getDefaultCheck().size();
                    }
                } else
                    size = filter.getDefaultCheck().size();
            }
        }
        return size;
    }

    public void setPeriod(Calendar cal1, Calendar cal2) {
        this.cal1 = cal1;
        this.cal2 = cal2;
    }

    //get dates from common data
    private void setDateFilters() {
        // Applies the dates only when exactly two are saved; otherwise cal1 and cal2 keep their
        // current values.
        ArrayList<Calendar> dateFilters = CommonData.getDealDateFilter();
        if (dateFilters.size() == 2) {
            this.cal1 = dateFilters.get(0);
            this.cal2 = dateFilters.get(1);
        }
    }

    //clear all selections and dates, then refresh the enabled filter
    public void clearAllFilters() {
        // Empties the shared map in place rather than replacing it.
        allFilters.clear();
        cal1 = null;
        cal2 = null;
        // Re-opens the currently enabled header so the activity shows the cleared state.
        for (int i = 0; i < dealFilters.size(); i++) {
            if (dealFilters.get(i).isEnabled()) {
                onFilterClick(i, false);
                break;
            }
        }
        setCountToFilters(true);
    }

    private void onFilterClick(int value, boolean updateFilters) {
        onFilterClick(value, updateFilters, false);
    }

    /**
     * value is an index into the list reloaded from CommonData, so it must be in range for that
     * list.
     */
    private void onFilterClick(int value, boolean updateFilters, boolean isTeamSelected) {
        dealFilters = CommonData.getDealFilterList();
        setCountToFilters(false);
        final Filter filter = dealFilters.get(value);
        for (int i = 0; i < dealFilters.size(); i++) {
            // Disables every header and then enables one, so at most one is enabled after this.
            dealFilters.get(i).setEnabled(false);
        }
        dealFilters.get(value).setEnabled(true);
        activity.runOnUiThread(() -> {
            filtersAdapter.updateData(dealFilters);
        });
        // Id 1 is handed to setPeriodFilter with the stored dates; every other id goes to
        // setFilterOptions.
        if (filter.getFilterId() == 1) {
            ((DealFiltersActivity) activity).setPeriodFilter(filter, cal1, cal2, updateFilters);
        } else {
            // For ids 8 and 9 this becomes null when nothing is stored; for other ids it stays an
            // empty list.
            ArrayList<Generic> selectedOptions = new ArrayList<>();
            ArrayList<Generic> options = new ArrayList<>();
            if (filter.getFilterId() == 8) {
                filter.setValue("users");
                selectedOptions = allFilters.get(filter.getFilterKey() + ",users");
                // Only id 8 carries the team flag, which the refresh paths other than
                // refreshUserFragment reset to false.
                filter.setTeamSelected(isTeamSelected);
            } else if (filter.getFilterId() == 9) {
                filter.setValue("followers");
                selectedOptions = allFilters.get(filter.getFilterKey() + ",followers");
            } else if (allFilters.get(filter.getFilterKey()) != null) {
                selectedOptions = allFilters.get(filter.getFilterKey());
            }
            // Id 7 takes its options from whatever is stored for id 6, which is null if id 6 has
            // no entry.
            if (filter.getFilterId() == 7) {
                //options of filter 7 are the values selected in filter 6
                options = allFilters.get(getFilterKeyFromId(6, dealFilters));
            } else {
                options = filter.getData();
            }
            ((DealFiltersActivity) activity).setFilterOptions(filter, selectedOptions, options);
        }
    }

    public HashMap<String, ArrayList<Generic>> getAllFilters() {
        return allFilters;
    }

    public Calendar getCal1() {
        return cal1;
    }

    public Calendar getCal2() {
        return cal2;
    }

    /**
     * Re-opens the enabled header without updateFilters, leaving the team flag false.
     */
    public void refreshFragment() {
        for (int i = 0; i < dealFilters.size(); i++) {
            if (dealFilters.get(i).isEnabled()) {
                onFilterClick(i, false);
                break;
            }
        }
    }

    /**
     * Same as refreshFragment, but passes the team flag through to id 8.
     */
    public void refreshUserFragment(boolean isTeamSelected) {
        for (int i = 0; i < dealFilters.size(); i++) {
            if (dealFilters.get(i).isEnabled()) {
                onFilterClick(i, false, isTeamSelected);
                break;
            }
        }
    }
}
