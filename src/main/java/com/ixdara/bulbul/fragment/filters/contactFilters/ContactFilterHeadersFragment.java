/*
 * Shows a list of contact filter headers: Users always, and Teams only for non-member roles when
 * teamsEnabled() is true. It restores earlier selections from CommonData, then loads the user and
 * team option lists over the network. Once the needed lists have arrived, it opens the first
 * header and passes that header's options and current selection to ContactFilterActivity. The
 * activity reports new choices through updateFilterHeaderData, where choosing users clears teams
 * and the reverse. getSavedFilters packs the result into a map keyed by filter id, 2 for users and
 * 3 for teams.
 */
package com.ixdara.bulbul.fragment.filters.contactFilters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.ContactFilterActivity;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ContactFilterHeadersFragment extends BaseFragment implements ApiCallback {

    private FragmentActivity activity;
    private RecyclerView rvFilters;

    private FiltersAdapter filtersAdapter;
    /**
     * Header order is fixed: index 0 is the users header (id 2) and index 1, when present, is the
     * teams header (id 3). onFilterClick and setCountToFilters rely on this index-to-id mapping.
     */
    private ArrayList<Filter> dealFilters = new ArrayList<>();

    private ArrayList<Generic> selectedUsers = new ArrayList<>();
    private ArrayList<Generic> selectedTeams = new ArrayList<>();

    /**
     * Keyed by filter id, 2 for users and 3 for teams. It is replaced in initViews by the map from
     * CommonData.getContactFilters().
     */
    private HashMap<Integer, ArrayList<Generic>> savedFilters = new HashMap<>();

    @Override
    public void onUsers() {
        // With two headers, this waits until the teams list has also loaded, so the first header
        // is opened only by whichever request finishes last. With a single header it opens at
        // once.
        if (CommonData.getUserData().getRole() != Constants.Roles.MEMBER &&
                teamsEnabled() && dealFilters.get(1).getData() == null)
            return;
        onFilterClick(0);
        ((ContactFilterActivity) activity).enableActionButtons();
    }

    @Override
    public void onTeams() {
        // Runs only when the teams header exists. It waits for the users list, so the order in
        // which the two responses arrive does not matter. If the users request never fills its
        // data, neither callback opens a header.
        if (dealFilters.get(0).getData() == null)
            return;
        onFilterClick(0);
        ((ContactFilterActivity) activity).enableActionButtons();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast means this fragment can only be attached to a ContactFilterActivity. Later code
        // casts activity back to call its filter methods.
        activity = (ContactFilterActivity) context;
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
        // initViews must run first: it restores the selected lists that setFilterHeaders uses for
        // the initial header counts.
        initViews(view);
        setFilterHeaders();
    }

    private void setFilterHeaders() {

        // filter id 2 = users, 3 = teams
        Filter filter = new Filter();
        filter.setFilterId(2);
        filter.setName(getString(R.string.users));
        filter.setSelectionType(1);
        dealFilters.add(filter);
        // Counts are not pushed to the adapter yet because the adapter is created further down.
        setCountToFilters(filter, false);

        if (CommonData.getUserData().getRole() != Constants.Roles.MEMBER &&
                teamsEnabled()) {
            Filter teams = new Filter();
            teams.setFilterId(3);
            teams.setName(getString(R.string.teams));
            teams.setSelectionType(1);
            dealFilters.add(teams);
            setCountToFilters(teams, false);
        }

        filtersAdapter = new FiltersAdapter(activity, dealFilters,
                new FiltersAdapter.OnFilterClickListener() {
                    @Override
                    public void onClick(int pos) {
                        onFilterClick(pos);
                    }
                });
        rvFilters.setLayoutManager(new LinearLayoutManager(activity));
        rvFilters.setAdapter(filtersAdapter);

        // Both lists are requested once the adapter exists. Their callbacks store data into
        // dealFilters positions 0 and 1.
        getSubUsers();


        if (CommonData.getUserData().getRole() != Constants.Roles.MEMBER &&
                teamsEnabled()) {
            getTeams();
        }

    }

    private void initViews(View view) {
        rvFilters = view.findViewById(R.id.rvFilters);

        // The selection lists are the same list objects stored in this map, so in-place clears
        // such as clearAllFilters also empty the map's lists.
        savedFilters = CommonData.getContactFilters();
        for (Map.Entry<Integer, ArrayList<Generic>> entry : savedFilters.entrySet()) {
                int key = entry.getKey();
                ArrayList<Generic> value = entry.getValue();
                if (key == 2) {
                    selectedUsers = value;
                } else if (key == 3) {
                    selectedTeams = value;
                }
            }

        // Covers a saved map that has no entry, or a null entry, for that key.
        if (selectedUsers == null)
            selectedUsers = new ArrayList<>();

        if (selectedTeams == null)
            selectedTeams = new ArrayList<>();

    }

    private Generic getEveryone() {
        Generic everyone = new Generic();
        everyone.setId("everyone");
        everyone.setName(activity.getString(R.string.everyone));
        // Everyone is pre-chosen only when nothing is selected in either list. For example, one
        // saved team leaves it unchosen.
        if (selectedUsers.size() == 0 && selectedTeams.size() == 0)
            everyone.setChosen(true);

        return everyone;
    }

    public void clearAllFilters() {
        selectedUsers.clear();
        selectedTeams.clear();
        for (Filter filter : dealFilters) {
            setCountToFilters(filter, false);
        }
        // Re-opens the header that is currently enabled, so the activity redraws its options with
        // the emptied selection.
        for (int i = 0; i < dealFilters.size(); i++) {
            if (dealFilters.get(i).isEnabled()) {
                onFilterClick(i);
                break;
            }
        }
    }

    private void onFilterClick(int pos) {

        Filter filter = dealFilters.get(pos);

        // Only the clicked header stays enabled, which marks it as the active one.
        for (int i = 0; i < dealFilters.size(); i++) {
            dealFilters.get(i).setEnabled(false);
        }
        dealFilters.get(pos).setEnabled(true);

        // Converts the list position to a filter id: position 0 gives 2 (users) and position 1
        // gives 3 (teams).
        int filterId = pos + 2;
        switch (filterId) {

            case 2:
                ArrayList<Generic> users = dealFilters.get(pos).getData();
                if (selectedUsers.isEmpty() && users != null) {
                    for (int i = 0; i < users.size(); i++) {
                        if (users.get(i).getId().equalsIgnoreCase(CommonData.getUserData().getUserId())) {
                            break;
                        }
                    }
                }
                ((ContactFilterActivity) activity).setFilterOptions(filter, selectedUsers, users);
                break;

            case 3:
                ArrayList<Generic> teams = dealFilters.get(pos).getData();
                ((ContactFilterActivity) activity).setFilterOptions(filter, selectedTeams, teams);
                break;
        }

        // Posted to the UI thread because this also runs from network callbacks.
        activity.runOnUiThread(() -> filtersAdapter.updateData(dealFilters));

    }

    public ArrayList<Generic> getSelectedUsers() {
        return selectedUsers;
    }

    public ArrayList<Generic> getSelectedTeams() {
        return selectedTeams;
    }

    public HashMap<Integer, ArrayList<Generic>> getSavedFilters() {
        // The current lists are stored first, so the map always reflects the latest selection.
        savedFilters.put(2, selectedUsers);
        savedFilters.put(3, selectedTeams);
        if (selectedUsers.size() == 0 && selectedTeams.size() == 0) {
            // When nothing is chosen, the users key falls back to Utils' default filter and
            // replaces the empty list under key 2.
            ArrayList<Generic> users = Utils.getDefaultActivityUserFilter();
            savedFilters.put(2, users);
        }
        return savedFilters;
    }

    public void updateFilterHeaderData(Filter filter, ArrayList<Generic> users) {
        switch (filter.getFilterId()) {

            case 2:
                // Users and teams are exclusive. For example, choosing two teams gives a teams
                // count of 2 and clears users, so the users count becomes 0.
                selectedUsers = users;
                selectedTeams.clear();
                break;

            case 3:
                this.selectedTeams = users;
                selectedUsers.clear();
                break;

        }
        // The passed filter only decides which list was replaced above. setCountToFilters
        // recomputes the counts for every header by position.
        setCountToFilters(filter, true);
    }

    public boolean teamsSelected() {
        // Lazy guard so callers get false rather than an error if the list was never set.
        if (selectedTeams == null)
            selectedTeams = new ArrayList<>();
        return selectedTeams.size() > 0;
    }

    private void setCountToFilters(Filter filter, boolean notifyAdapter) {

            // Counts come from list sizes by index: position 0 takes the users list and position 1
            // the teams list. Positions beyond 1 are never touched.
            for (int i = 0; i < dealFilters.size(); i++) {
                if (i == 0) {
                    dealFilters.get(i).setSelectedCount(selectedUsers.size());
                } else if (i == 1) {
                    dealFilters.get(i).setSelectedCount(selectedTeams.size());
                }
            }

        if (notifyAdapter) {
            activity.runOnUiThread(() -> filtersAdapter.updateData(dealFilters));
        }
    }

    private void getSubUsers() {
        UserData userData = CommonData.getUserData();

        // Request parameters sent with the sub-user call, built from the stored session data.
        CommonParams commonParams = new CommonParams.Builder(activity)
                .add("user_id", userData.getUserId())
                .add("access_token", userData.getAccessToken())
                .add("role", userData.getRole())
                .add("jungle_auth_id", userData.getJungleAuthId())
                .add("is_send_followers", "0")
                .add("device_type", "1")
                .build();
        RestClient.getApiInterface(activity).getSubUsers(commonParams.getMap()).enqueue(new ResponseResolver<BaseModel>(activity, true, true) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    // Any parsing or data error in this block is caught and printed. The users
                    // header's data then stays null, and no header is opened.
                    UserResponse userResponse = baseModel.toResponseModel(UserResponse.class);
                    ArrayList<UserModel> users =  userResponse.getUserModels();
                    ArrayList<Generic> results = new ArrayList<>();

                    // sorting based on users names

                    Collections.sort(users, (lhs, rhs) -> {
                        // -1 - less than, 1 - greater than, 0 - equal, all inversed for descending
                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                    });

                    // "everyone" entry goes first in the list

                    results.add(getEveryone());

                    // Everyone stays at index 0, ahead of the users sorted by name with case
                    // ignored.
                    for (UserModel userModel : users) {
                        results.add(getUser(userModel));
                    }

                    // The list is stored on the users header before onUsers checks whether it can
                    // open it.
                    dealFilters.get(0).setData(results);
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

        // Team requests carry only the session token, role and user id.
        CommonParams commonParams = new CommonParams.Builder(activity)
                .add("access_token", userData.getAccessToken())
                .add("role", userData.getRole())
                .add("user_id", userData.getUserId())
                .build();

        RestClient.getApiInterface(activity).getTeams(commonParams.getMap()).enqueue(new ResponseResolver<BaseModel>(activity, false, true) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    ArrayList<Team> teams = baseModel.toResponseModel(GetTeamResponse.class).getData();
                    ArrayList<Generic> results = new ArrayList<>();
                    // Teams are sorted by name with case ignored. Unlike users, no Everyone entry
                    // is added.
                    Collections.sort(teams, (lhs, rhs) -> {
                        // -1 - less than, 1 - greater than, 0 - equal, all inversed for descending
                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                    });

                    for (Team team : teams) {
                        results.add(getTeam(team));
                    }
                    // Position 1 exists here, because getTeams is called only when the teams
                    // header was added.
                    dealFilters.get(1).setData(results);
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

    private Generic getUser(UserModel userModel) {
        Generic user = new Generic();
        user.setId(userModel.getUserId());
        user.setName(userModel.getName());
        user.setTeamName(userModel.getTeamName());
        return user;
    }

    private Generic getTeam(Team team) {
        Generic res = new Generic();
        // The team id is turned into a string so it matches the string ids used by Generic.
        res.setId(team.getTeamId() + "");
        res.setName(team.getName());
        // Teams carry an empty team name, unlike users, which copy theirs from the user model.
        res.setTeamName("");
        return res;
    }
}
