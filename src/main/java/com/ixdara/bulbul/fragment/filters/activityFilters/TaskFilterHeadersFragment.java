/*
 * Builds the filter headers for a task list (time, users and, for non-member roles with teams
 * enabled, teams), loads the user and team options from the server, and passes the chosen header's
 * options to the host activity. onViewCreated runs initViews, which restores saved selections and
 * dates from CommonData, and then setFilterHeaders, which creates the headers and the adapter and
 * starts both requests. Each response stores its list on its header and calls onUsers or onTeams,
 * and these wait until every requested list is present before opening the users header. Headers
 * are addressed by list position: 0 is time, 1 is users and 2 is teams.
 */
package com.ixdara.bulbul.fragment.filters.activityFilters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.ActivityFilterNewActivity;
import com.ixdara.bulbul.adapter.FiltersAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.callback.ApiCallback;
import com.ixdara.bulbul.fragment.BaseFragment;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.Filter;
import com.ixdara.bulbul.models.Generic;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.teams.GetTeamResponse;
import com.ixdara.bulbul.models.teams.Team;
import com.ixdara.bulbul.models.users.UserModel;
import com.ixdara.bulbul.models.users.UserResponse;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

public class TaskFilterHeadersFragment extends BaseFragment implements ApiCallback {

    private FragmentActivity activity;
    /**
     * Positions are fixed by the order of setFilterHeaders. Position 2 exists only under the same
     * role and teamsEnabled check that later guards every access to it.
     */
    private ArrayList<Filter> dealFilters = new ArrayList<>();
    private FiltersAdapter filtersAdapter;
    private RecyclerView rvFilters;
    private ArrayList<Generic> selectedUsers = new ArrayList<>();
    private ArrayList<Generic> selectedTeams = new ArrayList<>();
    /**
     * Period bounds for the time header, where null means no range. They are handed to the
     * activity together with filterCode.
     */
    private Calendar cal1 = null;
    private Calendar cal2 = null;
    private int filterCode = 0;

    /**
     * Keyed by filter id, 2 for users and 3 for teams, not by list position.
     */
    private HashMap<Integer, ArrayList<Generic>> savedFilters = new HashMap<>();

    @Override
    public void onUsers() {
        // Wait for the teams list too when the teams filter is shown
        if (CommonData.getUserData().getRole() != Constants.Roles.MEMBER && teamsEnabled()) {
            // When the teams header exists, this returns until the teams data has arrived.
            // Whichever response lands second opens the users header.
            if (dealFilters.get(2).getData() == null) return;
        }
        onFilterClick(1);
        ((ActivityFilterNewActivity) activity).enableActionButtons();
    }

    @Override
    public void onTeams() {
        // Called only when teams were requested. It waits for the users list, since
        // onFilterClick(1) needs it.
        if (dealFilters.get(1).getData() == null) return;
        onFilterClick(1);
        ((ActivityFilterNewActivity) activity).enableActionButtons();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be ActivityFilterNewActivity. Any other host fails this cast at attach
        // time.
        activity = (ActivityFilterNewActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_deal_filter_headers, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // initViews must run first, because the header counts set here read the selections
        // restored there.
        setFilterHeaders();
    }

    private void setFilterHeaders() {
        Filter timeFilter = new Filter();
        timeFilter.setFilterId(1);
        timeFilter.setName(getString(R.string.time));
        dealFilters.add(timeFilter);
        // notify is false because the adapter is not created until the headers are all added.
        // Counts are set by position over the headers present so far.
        setCountToFilters(timeFilter, false);

        Filter usersFilter = new Filter();
        usersFilter.setFilterId(2);
        usersFilter.setName(getString(R.string.users));
        usersFilter.setSelectionType(1);
        dealFilters.add(usersFilter);
        setCountToFilters(usersFilter, false);

        if (CommonData.getUserData().getRole() != Constants.Roles.MEMBER && teamsEnabled()) {
            Filter teamsFilter = new Filter();
            teamsFilter.setFilterId(3);
            teamsFilter.setName(getString(R.string.teams));
            teamsFilter.setSelectionType(1);
            dealFilters.add(teamsFilter);
            setCountToFilters(teamsFilter, false);
        }

        filtersAdapter = new FiltersAdapter(activity, dealFilters, this::onFilterClick);
        rvFilters.setLayoutManager(new LinearLayoutManager(activity));
        rvFilters.setAdapter(filtersAdapter);
        // Both requests run at once and their order of completion is not fixed, which is why
        // onUsers and onTeams each check for the other list.
        getSubUsers();
        if (CommonData.getUserData().getRole() != Constants.Roles.MEMBER && teamsEnabled()) getTeams();
    }

    private void initViews(View view) {
        rvFilters = view.findViewById(R.id.rvFilters);
        filterCode = CommonData.getActivityFilter();
        savedFilters = CommonData.getTaskFilters();
        // Only keys 2 and 3 are read. Any other key stays in the map untouched.
        for (HashMap.Entry<Integer, ArrayList<Generic>> entry : savedFilters.entrySet()) {
            int filterId = entry.getKey();
            ArrayList<Generic> filterData = entry.getValue();
            if (filterId == 2) {
                selectedUsers = filterData;
            } else if (filterId == 3) {
                selectedTeams = filterData;
            }
        }
        // The stored lists may be null, so they are replaced with empty lists to keep later size
        // and clear calls working.
        if (selectedUsers == null) selectedUsers = new ArrayList<>();
        if (selectedTeams == null) selectedTeams = new ArrayList<>();
        setDateFilters();
    }

    private Generic getEveryone() {
        Generic allMembers = new Generic();
        allMembers.setId("everyone");
        allMembers.setName(activity.getString(R.string.everyone));
        // The chosen flag is cleared only when no users are selected. Otherwise it keeps whatever
        // a new Generic starts with.
        if (selectedUsers.size() == 0) {
            allMembers.setChosen(false);
        }
        return allMembers;
    }

    /**
     * Stores the range picked in the activity so the getters below can return it.
     */
    public void setPeriod(Calendar cal1, Calendar cal2, int filterCode) {
        this.cal1 = cal1;
        this.cal2 = cal2;
        this.filterCode = filterCode;
    }

    private void setDateFilters() {
        ArrayList<Calendar> cal = CommonData.getActivityDateFilter();
        // The stored dates are used only as an exact pair. Any other size leaves both bounds null.
        if (cal.size() == 2) {
            cal1 = cal.get(0);
            cal2 = cal.get(1);
        }
    }

    /**
     * filterCode resets to 1, not to the initial 0. Counts are recomputed without notify, and
     * reopening the first enabled header, normally the one on screen, both refreshes its options
     * and redraws the adapter.
     */
    public void clearAllFilters() {
        selectedUsers.clear();
        selectedTeams.clear();
        cal1 = null;
        cal2 = null;
        filterCode = 1;
        for (Filter filter : dealFilters) {
            setCountToFilters(filter, false);
        }
        for (int i = 0; i < dealFilters.size(); i++) {
            if (dealFilters.get(i).isEnabled()) {
                onFilterClick(i);
                break;
            }
        }
    }

    /**
     * Marks only the given position enabled. The switch maps position to id via index + 1, so
     * position 0 sends the period and positions 1 and 2 send option lists.
     */
    private void onFilterClick(int index) {
        Filter filter = dealFilters.get(index);
        for (int i = 0; i < dealFilters.size(); i++) {
            dealFilters.get(i).setEnabled(false);
        }
        dealFilters.get(index).setEnabled(true);
        switch (index + 1) {
            case 1:
                ((ActivityFilterNewActivity) activity).setPeriodFilter(filter, cal1, cal2, filterCode);
                break;
            case 2:
                ArrayList<Generic> subUsers = dealFilters.get(index).getData();
                // With nothing selected, the signed-in user's row is pre-ticked by a
                // case-insensitive id match. It is skipped while the users list is not loaded.
                if (selectedUsers.isEmpty() && subUsers != null) {
                    String id = CommonData.getUserData().getUserId();
                    for (int i = 0; i < subUsers.size(); i++) {
                        if (subUsers.get(i).getId().equalsIgnoreCase(id)) {
                            subUsers.get(i).setChosen(true);
                            break;
                        }
                    }
                }
                ((ActivityFilterNewActivity) activity).setFilterOptions(filter, selectedUsers, subUsers);
                break;
            case 3:
                ArrayList<Generic> teams = dealFilters.get(index).getData();
                ((ActivityFilterNewActivity) activity).setFilterOptions(filter, selectedTeams, teams);
                break;
        }
        // runOnUiThread runs the refresh at once on the UI thread and posts it from any other
        // thread.
        activity.runOnUiThread(() -> filtersAdapter.updateData(dealFilters));
    }

    public Calendar getCal1() {
        return cal1;
    }

    public Calendar getCal2() {
        return cal2;
    }

    public int getFilterCode() {
        return filterCode;
    }

    public ArrayList<Generic> getSelectedUsers() {
        return selectedUsers;
    }

    public ArrayList<Generic> getSelectedTeams() {
        return selectedTeams;
    }

    public HashMap<Integer, ArrayList<Generic>> getSavedFilters() {
        // The current selections overwrite the stored ones. If both are empty, key 2 gets the
        // default from Utils. For example, 0 users and 0 teams save key 2 as that default and key
        // 3 as an empty list.
        savedFilters.put(2, selectedUsers);
        savedFilters.put(3, selectedTeams);
        if (selectedUsers.size() == 0 && selectedTeams.size() == 0) {
            savedFilters.put(2, Utils.getDefaultActivityUserFilter());
        }
        return savedFilters;
    }

    public void updateFilterHeaderData(Filter filter, ArrayList<Generic> data) {
        // Users and teams exclude each other, so setting one clears the other. For example,
        // picking 3 users while 2 teams are chosen leaves counts of 0, 3 and 0.
        switch (filter.getFilterId()) {
            case 2:
                selectedUsers = data;
                selectedTeams.clear();
                break;
            case 3:
                selectedTeams = data;
                selectedUsers.clear();
                break;
        }
        setCountToFilters(filter, true);
    }

    /**
     * Counts go by position and ignore the given filter. Position 0 is always 0, position 1 is the
     * users size and position 2 is the teams size.
     */
    private void setCountToFilters(Filter filter, boolean notify) {
        for (int i = 0; i < dealFilters.size(); i++) {
            if (i == 0) {
                dealFilters.get(i).setSelectedCount(0);

            } else if (i == 1) {
                dealFilters.get(i).setSelectedCount(selectedUsers.size());

            } else if (i == 2) {
                dealFilters.get(i).setSelectedCount(selectedTeams.size());
            }
        }
        if (notify) {
            activity.runOnUiThread(() -> filtersAdapter.updateData(dealFilters));
        }
    }

    private void getSubUsers() {
        UserData userData = CommonData.getUserData();
        CommonParams params = new CommonParams.Builder(activity)
                .add("user_id", userData.getUserId())
                .add("access_token", userData.getAccessToken())
                .add("role", userData.getRole())
                .add("jungle_auth_id", userData.getJungleAuthId())
                .add("is_send_followers", "0")
                .add("device_type", "1")
                .build();
        RestClient.getApiInterface(activity).getSubUsers(params.getMap()).enqueue(new ResponseResolver<BaseModel>(activity, true, true) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    UserResponse response = baseModel.toResponseModel(UserResponse.class);
                    ArrayList<UserModel> userModels = response.getUserModels();
                    ArrayList<Generic> users = new ArrayList<>();
                    // Sorted by name ignoring case, with the everyone row put first. For example,
                    // "bob" and "Alice" give everyone, Alice, bob.
                    Collections.sort(userModels, (u1, u2) -> u1.getName().compareToIgnoreCase(u2.getName()));
                    users.add(getEveryone());
                    for (UserModel model : userModels) {
                        users.add(getUser(model));
                    }
                    // Position 1 is the users header, and its data stays null until this line
                    // runs.
                    dealFilters.get(1).setData(users);
                    onUsers();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    private void getTeams() {
        UserData userData = CommonData.getUserData();
        CommonParams params = new CommonParams.Builder(activity)
                .add("access_token", userData.getAccessToken())
                .add("role", userData.getRole())
                .add("user_id", userData.getUserId())
                .build();
        RestClient.getApiInterface(activity).getTeams(params.getMap()).enqueue(new ResponseResolver<BaseModel>(activity, false, true) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    GetTeamResponse response = baseModel.toResponseModel(GetTeamResponse.class);
                    ArrayList<Team> teamModels = response.getData();
                    ArrayList<Generic> teams = new ArrayList<>();
                    // Teams are sorted the same way but get no everyone row, so their positions
                    // match the sorted order.
                    Collections.sort(teamModels, (t1, t2) -> t1.getName().compareToIgnoreCase(t2.getName()));
                    for (Team model : teamModels) {
                        teams.add(getTeam(model));
                    }
                    // Position 2 is the teams header. getTeams is only called when that header was
                    // added.
                    dealFilters.get(2).setData(teams);
                    onTeams();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    private Generic getUser(UserModel model) {
        Generic generic = new Generic();
        // The server user id becomes the Generic id that onFilterClick compares, ignoring case,
        // with the signed-in user's id.
        generic.setId(model.getUserId());
        generic.setName(model.getName());
        generic.setTeamName(model.getTeamName());
        return generic;
    }

    private Generic getTeam(Team model) {
        Generic generic = new Generic();
        // The team id is turned into a string so teams share the string id field used by users.
        // The team name is set empty.
        generic.setId(String.valueOf(model.getTeamId()));
        generic.setName(model.getName());
        generic.setTeamName("");
        return generic;
    }

}
