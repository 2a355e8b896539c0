/*
 * Runs paged server searches for deals or contacts and shows the accumulated results in a
 * RecyclerView. search() resets the lists and offset when the query or type changes, then calls
 * getSearchResults; scrolling to the end requests the next page of 30 at paginationIndex. Each
 * response is checked against the searchRun counter so replies for an older query are dropped, and
 * setData rebuilds the adapter from the accumulated lists. The loading flag gates page requests:
 * it is cleared when a page is requested and set again after a full page or a failure. The host
 * must be a SearchActivity, since setData casts to it.
 */
package com.ixdara.bulbul.fragment.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.ContactDetailsActivity;
import com.ixdara.bulbul.activity.DealDetailsActivity;
import com.ixdara.bulbul.activity.SearchActivity;
import com.ixdara.bulbul.adapter.SearchAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.fragment.BaseFragment;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.SearchData;
import com.ixdara.bulbul.models.SearchedContact;
import com.ixdara.bulbul.models.SearchedDeal;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.contacts.ContactModel;
import com.ixdara.bulbul.models.deal.Deal;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.Utils;

import java.util.ArrayList;

public class SearchFragment extends BaseFragment {

    private FragmentActivity activity;
    private RecyclerView rvSearchResults;
    private LinearLayout llLoadMoreView;
    private TextView tvError;
    private LinearLayoutManager layoutManager;

    /**
     * Offset sent as "sf"; it grows by 30 per page and returns to 0 on a new search.
     */
    private int paginationIndex = 0;
    /**
     * Chooses what setData shows: 0 fills deals, 1 fills contacts, and any other value leaves the
     * list unchanged.
     */
    private int searchType = 0;
    private int visibleItemCount;
    private int pastVisiblesItems;
    private int totalItemCount;
    private String searchStr = "";

    private ArrayList<SearchedDeal> deals = new ArrayList<>();
    private ArrayList<SearchedContact> contacts = new ArrayList<>();
    private SearchAdapter searchAdapter;
    /**
     * True means another page may be requested; it stays false while a page request is pending and
     * after a page shorter than 30.
     */
    private boolean loading = true;
    /**
     * Counts searches; each request captures the current value, and responses whose captured value
     * differs are ignored.
     */
    private int searchRun = 0;
    private SearchData searchData;
    int position;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a FragmentActivity or this cast throws ClassCastException.
        this.activity = (FragmentActivity) activity;
    }

    public void search(String searchStr, int type) {
        // The same query, compared case-insensitively, with the same type does nothing, so "Acme"
        // after "acme" does not reload.
        if (!(this.searchStr.equalsIgnoreCase(searchStr) && this.searchType == type)) {
            this.searchStr = searchStr;
            this.searchType = type;

            paginationIndex = 0;
            // Incrementing before the request makes any reply still in flight for the old query be
            // discarded.
            searchRun++;
            deals.clear();
            contacts.clear();
            getSearchResults(searchStr, true);
        }
    }

    /**
     * Stores the position under "pos", which onCreate reads back.
     */
    public static Fragment getInstance(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("pos", position);
        SearchFragment fargment = new SearchFragment();
        fargment.setArguments(bundle);
        return fargment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created through getInstance, because getArguments() is null
        // otherwise.
        position = getArguments().getInt("pos");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rvSearchResults = view.findViewById(R.id.rvSearchResults);
        llLoadMoreView = view.findViewById(R.id.llLoadMoreView);
        tvError = view.findViewById(R.id.tvError);

        // Kept in a field because the scroll listener reads it before setData attaches it to the
        // list.
        layoutManager = new LinearLayoutManager(activity);

        // Loads the next page once the list is scrolled down to its end
        rvSearchResults.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls can trigger a page load.
                if (dy > 0) {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();
                    if (loading) {
                        // With 8 children visible, the first at position 22 and 30 items in total,
                        // 8 + 22 >= 30 triggers the next page.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            // Cleared at once so further scroll events cannot request the same
                            // page again.
                            loading = false;
                            // The offset advances before the request, and failure() moves it back
                            // by 30.
                            paginationIndex = paginationIndex + 30;
                            llLoadMoreView.setVisibility(View.VISIBLE);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getSearchResults(searchStr, false);
                                }
                            }, 100);
                        }
                    }
                }
            }
        });
        // The initial load returns immediately while searchStr is empty, so results appear only
        // after search() supplies text.
        getSearchResults(searchStr, true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * appendProgress is true for a first page and false for a scroll-triggered page; it is also
     * passed to ResponseResolver.
     */
    public void getSearchResults(final String searchStr, final boolean appendProgress) {
        // Stores the query before the empty check, so an empty string still replaces the previous
        // one.
        this.searchStr = searchStr;
        if (searchStr.isEmpty()) {
            return;
        }

        UserData userData = CommonData.getUserData();

        CommonParams.Builder builder = new CommonParams.Builder(activity);
        builder.add("user_id", userData.getUserId());
        builder.add("role", userData.getRole());
        builder.add("search_string", searchStr);
        builder.add("search_type", this.searchType);
        builder.add("business_owner_id", userData.getUserDetails().getBusinessOwnerId());
        builder.add("access_token", userData.getAccessToken());
        // The page size of 30 matches both the +30 offset step and the full-page check in setData.
        builder.add("ps", 30);
        builder.add("sf", this.paginationIndex);
        builder.add("device_type", "1");
        CommonParams commonParams = builder.build();
        // Captured so the callbacks can tell whether a newer search started meanwhile.
        final int run = searchRun;

        RestClient.getApiInterface(activity).search(commonParams.getMap()).enqueue(new ResponseResolver<BaseModel>(activity, appendProgress, true) {
            @Override
            public void success(BaseModel baseModel) {
                // The footer is hidden even for stale responses, before the run check.
                llLoadMoreView.setVisibility(View.GONE);
                if (run != searchRun) {
                    return;
                }
                searchData = new SearchData();
                try {
                    // If conversion throws, setData is skipped, so the list stays as it was and
                    // loading keeps its value.
                    searchData = baseModel.toResponseModel(SearchData.class);
                    setData();
                    Utils.hideKeyboard(activity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
                llLoadMoreView.setVisibility(View.GONE);
                if (run != searchRun) {
                    return;
                }
                // Reopens loading so that scrolling again retries the page.
                loading = true;
                if (!appendProgress) {
                    // Only page requests roll the offset back; a failed first page keeps offset 0.
                    paginationIndex = paginationIndex - 30;
                }
            }
        });
    }

    /**
     * Builds a Deal holding only the id and name; a non-numeric id makes parseInt throw
     * NumberFormatException.
     */
    private Deal generateDealObject(SearchedDeal searchedDeal) {
        Deal deal = new Deal();
        deal.setDealId(Integer.parseInt(searchedDeal.getDealId()));
        deal.setName(searchedDeal.getName());
        return deal;
    }

    /**
     * Builds a new adapter on every response and hands it the whole accumulated list, not just the
     * new page.
     */
    private void setData() {
        searchAdapter = new SearchAdapter(activity, searchType, new SearchAdapter.OnRowClickListener() {
            @Override
            public void onItemClick(int position) {
                try {
                    // Positions past the deal list are ignored; in contacts mode the deal list is
                    // empty, so every row click returns here.
                    if (deals.size() <= position) {
                        return;
                    }
                    Intent intent = new Intent(activity, DealDetailsActivity.class);
                    intent.putExtra("deal_id", Integer.parseInt(deals.get(position).getDealId()));
                    intent.putExtra("selected_deal", generateDealObject(deals.get(position)));
                    startActivityForResult(intent, Constants.RequestCodes.REQUEST_DEAL_DETAILS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onContactClick(int position, ContactModel contactModel) {
                if (contactModel == null) {
                    return;
                }
                try {
                    Intent intent = new Intent(activity, ContactDetailsActivity.class);
                    intent.putExtra("contact_details", contactModel);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPhoneSelectListener(int pos, String phoneNumber) {
                try {
                    // Puts the chosen number into the host activity's own intent as EXTRA_TEXT and
                    // returns it as the result.
                    Intent intent = activity.getIntent();
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, phoneNumber);
                    ((SearchActivity) activity).setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The host must be a SearchActivity here as well, or this cast throws.
        searchAdapter.setSelectPhone(((SearchActivity) activity).selectPhoneNumber);
        switch (searchType) {
            case 0:
                deals.addAll(searchData.getDeals());
                searchAdapter.setDeals(deals);
                // Only a page of exactly 30 reopens loading: 30 results allow another page, while
                // 12 stop paging for this query.
                if (searchData.getDeals().size() > 0 && searchData.getDeals().size() == 30) {
                    loading = true;
                }
                // The error text depends on the accumulated list, so it appears only when no page
                // has produced any deal.
                if (deals.isEmpty())
                    tvError.setVisibility(View.VISIBLE);
                else
                    tvError.setVisibility(View.GONE);
                break;
            case 1:
                contacts.addAll(searchData.getContacts());
                searchAdapter.setContacts(contacts);
                if (searchData.getContacts().size() > 0 && searchData.getContacts().size() == 30) {
                    loading = true;
                }
                if (contacts.isEmpty())
                    tvError.setVisibility(View.VISIBLE);
                else
                    tvError.setVisibility(View.GONE);
                break;

        }
        // Saves the scroll position before the new adapter resets it and restores it only for
        // later pages, so a first page starts at the top.
        Parcelable state = layoutManager.onSaveInstanceState();
        rvSearchResults.setLayoutManager(layoutManager);
        rvSearchResults.setAdapter(searchAdapter);
        if (paginationIndex > 0) {
            layoutManager.onRestoreInstanceState(state);
        }
    }
}
