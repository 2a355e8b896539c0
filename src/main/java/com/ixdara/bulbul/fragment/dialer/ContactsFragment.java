/*
 * Shows a paged contact list fetched from the REST API LIMIT entries at a time, filtered by the
 * user or team selection saved in CommonData. The first page loads when the view is created and
 * again on refresh, pull-to-refresh or the close button. Scrolling to the last item requests the
 * next offset after a short delay. skip only moves when a page arrives; loading blocks further
 * page requests until a response returns and stays false once a short page shows the list has
 * ended. While scrolling, the first visible contact's initial goes to an alphabet indicator, and
 * tapping a contact opens its details screen.
 */
package com.ixdara.bulbul.fragment.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.ContactDetailsActivity;
import com.ixdara.bulbul.activity.DialerFragmentActivity;
import com.ixdara.bulbul.activity.HomeActivity;
import com.ixdara.bulbul.adapter.ContactsAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.fragment.BaseFragment;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.Generic;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.contacts.ContactData;
import com.ixdara.bulbul.models.contacts.ContactModel;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.ContactUtils;
import com.ixdara.bulbul.utility.Utils;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Fragment responsible for showing contacts.
 */
public class ContactsFragment extends BaseFragment {

    private FastScrollRecyclerView recyclerView;
    private LinearLayout llLoadMoreView;
    private TextView tvCurrentAlphabet;
    private SwipeRefreshLayout swipeParent;
    private RelativeLayout rlSearch;
    private EditText etSearch;
    private FragmentActivity activity;
    private ImageView ivClose;
    private TextView tvError;
    private static final int LIMIT = 50;
    /**
     * Backing list shared with the adapter created in setView; it is cleared and refilled in place
     * so the adapter keeps the same reference.
     */
    private ArrayList<ContactModel> contacts;
    /**
     * Offset of the last page that loaded successfully; the next scroll requests skip + LIMIT.
     */
    private int skip = 0;


    public ContactsFragment() {
        contacts = new ArrayList<>();
    }

    /**
     * Gate for the scroll trigger: cleared when a page is requested, set again by a full page or a
     * failure, left false after a short page.
     */
    private boolean loading = true;
    private int visibleItemCount, totalItemCount, pastVisiblesItems;

    /**
     * Returns new instance of {@link ContactsFragment}.
     *
     * @param position item position.
     * @return instance of {@link ContactsFragment}.
     */
    public static Fragment getInstance(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("pos", position);

        ContactsFragment fragment = new ContactsFragment();
        fragment.setArguments(bundle);

        return fragment;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (FragmentActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contacts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setView(view);
        // Initial load with the progress indicator; setView must run first because the response
        // callback touches the views it binds.
        getContacts(true, 0);
        // The search bar is hidden whichever activity hosts the fragment.
        if (activity instanceof HomeActivity) {
            rlSearch.setVisibility(View.GONE);
        } else {
            rlSearch.setVisibility(View.GONE);
        }


        // Consumes the keyboard search action so it is not passed on.
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                etSearch.getText().toString().trim();
                return true;
            }
            return false;
        });

        swipeParent.setOnRefreshListener(() -> refresh(false));

        // Clears the search text and reloads the first page without the progress indicator.
        ivClose.setOnClickListener(v -> {
            etSearch.setText("");
            refresh(false);
        });
    }

    /**
     * Public entry that reloads from offset 0 with the progress indicator; swipe and close reload
     * without it.
     */
    public void refresh() {
        refresh(true);
    }

    private void refresh(boolean showProgress) {
        // Hides the alphabet indicator while the list is reloaded.
        tvCurrentAlphabet.setVisibility(View.GONE);
        getContacts(showProgress, 0);
    }

    private void setView(View view) {

        recyclerView = (FastScrollRecyclerView) view.findViewById(R.id.recycler);
        llLoadMoreView = (LinearLayout) view.findViewById(R.id.llLoadMoreView);
        tvCurrentAlphabet = (TextView) view.findViewById(R.id.tvCurrentAlphabet);
        swipeParent = (SwipeRefreshLayout) view.findViewById(R.id.swipeParent);
        rlSearch = (RelativeLayout) view.findViewById(R.id.rlSearch);
        etSearch = (EditText) view.findViewById(R.id.etSearch);
        ivClose = (ImageView) view.findViewById(R.id.ivClose);
        tvError = (TextView) view.findViewById(R.id.tvError);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);

                LinearLayoutManager mLayoutManager = (LinearLayoutManager) rv.getLayoutManager();
                String currentHeader = "";
                try {
                    // Reads the initial of the first visible contact; an empty list (position -1)
                    // or an empty name throws, which is caught and leaves the indicator blank.
                    currentHeader = String.valueOf(contacts.get(mLayoutManager.findFirstVisibleItemPosition()).getName().charAt(0)).toUpperCase();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                tvCurrentAlphabet.setText(currentHeader);
                if (tvCurrentAlphabet.getVisibility() == View.GONE) {
                    tvCurrentAlphabet.setVisibility(View.GONE);
                }

                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                    if (loading) {
                        // Fires when the last item is on screen, e.g. 50 items with 10 visible
                        // from position 40 gives 10 + 40 >= 50.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            loading = false;
                            llLoadMoreView.setVisibility(View.VISIBLE);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Asks for the page after the last successful one; skip itself
                                    // changes only when this page arrives, so a failed request is
                                    // retried at the same offset.
                                    getContacts(false, skip + LIMIT);
                                }
                            }, 100);
                        }
                    }
                }
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Tapping a row opens ContactDetailsActivity with the contact under "contact_details" and
        // its color under "random_color".
        recyclerView.setAdapter(new ContactsAdapter(activity, contacts, (position, v) -> {
            Intent contactDetailsIntent = new Intent(activity, ContactDetailsActivity.class);
            contactDetailsIntent.putExtra("contact_details", contacts.get(position));
            contactDetailsIntent.putExtra("random_color",
                    contacts.get(position).getColor());
            startActivity(contactDetailsIntent);
        }));
    }

    /**
     * Lists each number in a popup anchored to tvAnchor; picking one passes its title to call.
     */
    private void showPhonesList(String[] phones, TextView tvAnchor) {
        PopupMenu popup = new PopupMenu(activity, tvAnchor);
        for (String phone : phones)
            popup.getMenu().add(phone);

        popup.setOnMenuItemClickListener(item -> {
            call(item.getTitle().toString());
            return true;
        });

        popup.show();
    }

    /**
     * Without plivoLogin the host's login attempt runs and no call is placed. With it, an empty
     * number or an account without integration gets a snackbar; otherwise the host places the
     * call. getActivity() must be a DialerFragmentActivity.
     */
    private void call(String phone) {
        if (!((DialerFragmentActivity) getActivity()).plivoLogin) {
            ((DialerFragmentActivity) getActivity()).attemptPlivoLogin(true);
        } else {
            if (phone.isEmpty())
                Utils.snackBar(activity, "Please enter valid phone number!");
            else if (!((DialerFragmentActivity) activity).checkIfPlivoIntegrated())
                Utils.snackBar(activity, "Bulbul calling is not activated for this account!");
            else ((DialerFragmentActivity) activity).attemptCall(phone);
        }
    }

    /**
     * Builds the filter sent with each request from the saved filter map. With no teams selected
     * it sends the selected users as user_ids; otherwise it sends the teams as team_ids, so a team
     * selection takes precedence. Any exception is printed and the object built so far, possibly
     * empty, is returned.
     */
    private JSONObject getSavedContactFilters() {
        JSONObject jsonObject = new JSONObject();
        try {
            HashMap<Integer, ArrayList<Generic>> filters = CommonData.getContactFilters();

            ArrayList<Generic> selectedTaskUsers = new ArrayList<>();
            ArrayList<Generic> selectedTaskTeams = new ArrayList<>();

            for (Map.Entry<Integer, ArrayList<Generic>> entry : filters.entrySet()) {

                int key = entry.getKey();
                ArrayList<Generic> values = entry.getValue();

                // 2 holds the selected users, 3 the selected teams
                if (key == 2)
                    selectedTaskUsers = values;
                else if (key == 3)
                    selectedTaskTeams = values;
            }

            // A map entry may hold a null list; both default to empty so the size checks below
            // hold.
            if (selectedTaskUsers == null) selectedTaskUsers = new ArrayList<>();
            if (selectedTaskTeams == null) selectedTaskTeams = new ArrayList<>();

            if (selectedTaskTeams.size() == 0) {
                JSONArray selectedIds = getSelectedTaskUsers(selectedTaskUsers);
                jsonObject.putOpt("user_ids", selectedIds);
            } else {
                JSONArray selectedIds = getSelectedTaskTeams(selectedTaskTeams);
                jsonObject.putOpt("team_ids", selectedIds);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private void getContacts(boolean showProgress, int skip) {
        UserData userData = CommonData.getUserData();
        CommonParams commonParams = new CommonParams.Builder(activity)
                .add("access_token", userData.getAccessToken())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("filter", getSavedContactFilters())
                .add("ps", LIMIT)
                .add("sf", skip)
                .add("device_type","1")
                .build();

        Call<BaseModel> call = RestClient.getApiInterface(activity).getContacts(commonParams.getMap());
        call.enqueue(new ResponseResolver<BaseModel>(activity, showProgress, true) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    // Adopts this request's offset only on success.
                    ContactsFragment.this.skip = skip;
                    llLoadMoreView.setVisibility(View.GONE);
                    if (swipeParent.isRefreshing())
                        swipeParent.setRefreshing(false);

                    ContactData contactData = baseModel.toResponseModel(ContactData.class);
                    // Offset 0 means a fresh load, so earlier entries are dropped.
                    if (ContactsFragment.this.skip == 0) contacts.clear();
                    // getProcessedContacts receives the current list along with the new page, and
                    // what it returns is appended.
                    contacts.addAll(ContactUtils.getProcessedContacts(contacts, contactData.getData()));

                    recyclerView.getAdapter().notifyDataSetChanged();
                    // A page shorter than LIMIT, including an empty one, means the end was
                    // reached; e.g. 50 of 50 keeps loading true, while 23 clears it.
                    if (contactData.getData().size() == 0)
                        loading = false;
                    else if (contactData.getData().size() < LIMIT)
                        loading = false;
                    else loading = true;

                    handlePlaceholder(contacts);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
                // Re-enables the scroll trigger; skip is unchanged, so the next trigger asks for
                // the same page.
                loading = true;
                llLoadMoreView.setVisibility(View.GONE);
                if (swipeParent.isRefreshing()) swipeParent.setRefreshing(false);
            }
        });
    }

    /**
     * Fills the "1$" placeholder of the no-results text with the contact module's label, then
     * shows the text when the list is null or empty.
     */
    private void handlePlaceholder(ArrayList<ContactModel> contacts) {
        String errorText = getString(R.string.no_1_found);
        errorText = errorText.replace("1$", CommonData.getModuleSettings().getContact().getValue());
        tvError.setText(errorText);
        if (contacts == null) {
            tvError.setVisibility(View.VISIBLE);
        } else if (contacts.size() == 0) {
            tvError.setVisibility(View.VISIBLE);
        } else tvError.setVisibility(View.GONE);
    }

    /**
     * This method is used to get the Selected Task Users
     */
    private JSONArray getSelectedTaskUsers(ArrayList<Generic> selectedGenerics) {
        JSONArray selectedIds = new JSONArray();
        if (selectedGenerics == null) {
            return selectedIds;
        }
        if (selectedGenerics.size() == 0) {
            return selectedIds;
        }
        if (selectedGenerics.get(0).getId().equalsIgnoreCase("everyone")) {
            return selectedIds;
        }
        for (Generic generic : selectedGenerics) {
            selectedIds.put(generic.getId());
        }
        return selectedIds;
    }

    /**
     * This method is used to get the Selected Task Teams
     */
    private JSONArray getSelectedTaskTeams(ArrayList<Generic> selectedGenerics) {
        JSONArray selectedIds = new JSONArray();
        if (selectedGenerics == null) {
            return selectedIds;
        }
        if (selectedGenerics.size() == 0) {
            return selectedIds;
        }
        for (Generic generic : selectedGenerics) {
            selectedIds.put(generic.getId());
        }
        return selectedIds;
    }


}
