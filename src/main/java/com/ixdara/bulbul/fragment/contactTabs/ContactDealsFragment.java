/*
 * Shows the deals linked to the contact held by the host activity as a paged list, with
 * pull-to-refresh and load-more on scroll. onViewCreated reads the contact, loads offset 0, and
 * wires the refresh and scroll listeners. Both listeners end in fetchDeals, whose success callback
 * stores the offset, merges the page into the shared deals list and calls setDeals. setDeals binds
 * the adapter and shows or hides the empty-state text through handleNoData. The loading flag gates
 * paging: the scroll listener clears it before asking for the next page, and the callbacks set it
 * again when more deals remain or the request fails.
 */
package com.ixdara.bulbul.fragment.contactTabs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.ContactDetailsActivity;
import com.ixdara.bulbul.activity.DealDetailsActivity;
import com.ixdara.bulbul.adapter.DealsAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.fragment.BaseFragment;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.ContactDealData;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.contacts.ContactModel;
import com.ixdara.bulbul.models.deal.Deal;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.Utils;

import java.io.Serializable;
import java.util.ArrayList;

public class ContactDealsFragment extends BaseFragment {

    private SwipeRefreshLayout swipeParent;
    private LinearLayout llLoadMoreView;
    private RecyclerView rvData;
    private TextView tvError;
    private FragmentActivity activity;
    /**
     * Offset of the last page that loaded successfully. Only the success callback updates it, so
     * after a failed page request the next scroll asks for the same offset again.
     */
    private int skip = 0;
    private ContactModel data;
    private DealsAdapter dealsAdapter;
    /**
     * True while another page may be requested. It starts true, is cleared as soon as a page
     * request is scheduled, and is set back only by the callbacks.
     */
    private boolean loading = true;
    private int pastVisiblesItems, visibleItemCount, totalItemCount;
    /**
     * The same list object is handed to DealsAdapter and is only mutated in place, cleared on
     * offset 0 and appended otherwise, so notifyDataSetChanged sees every change.
     */
    private ArrayList<Deal> deals = new ArrayList<>();


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (FragmentActivity) activity;
    }

    public static Fragment getInstance(int pos) {
        Bundle bundle = new Bundle();
        bundle.putInt("pos", pos);
        Fragment fragment = new ContactDealsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_general_tab, container, false);
    }

    /**
     * The step of 10 matches the value sent as ps, e.g. after the page at offset 10 loads, the
     * next request uses 20.
     */
    private int getIncrementedSkipValue() {
        return skip + 10;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host must be a ContactDetailsActivity, since the activity cast in onAttach is cast
        // again here to read its contact.
        data = ((ContactDetailsActivity) activity).data;

        initViews(view);
        // Only the first load passes true as the progress flag; refresh and paging pass false,
        // with the swipe spinner or the footer view visible instead.
        if (data != null) {
            fetchDeals(true, 0);
        }
        swipeParent.setOnRefreshListener(() -> {
            // fetchDeals dereferences data, so without a contact a pull only stops the spinner.
            if (data != null) {
                fetchDeals(false, 0);
            } else {
                swipeParent.setRefreshing(false);
            }
        });
        rvData.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = rvData.getLayoutManager().getChildCount();
                    totalItemCount = rvData.getLayoutManager().getItemCount();
                    pastVisiblesItems = ((LinearLayoutManager) rvData.getLayoutManager()).findFirstVisibleItemPosition();

                    if (loading) {
                        // Fires when the last item is on screen, e.g. first visible position 5
                        // plus 5 children gives 10, which meets 10 items. Clearing loading first
                        // stops further scroll events from scheduling duplicate requests until a
                        // callback sets it again.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            loading = false;
                            llLoadMoreView.setVisibility(View.VISIBLE);
                            // The request runs 100 ms later on a Handler, and the offset is
                            // computed only when it runs.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    fetchDeals(false, getIncrementedSkipValue());
                                }
                            }, 100);
                        }
                    }
                }
            }
        });
    }

    private void initViews(View view) {
        swipeParent = view.findViewById(R.id.swipeParent);
        llLoadMoreView = view.findViewById(R.id.llLoadMoreView);
        rvData = view.findViewById(R.id.rvData);
        tvError = view.findViewById(R.id.tvError);
        rvData.setLayoutManager(new LinearLayoutManager(activity));
    }

    /**
     * Requires data to be non-null. The skip argument is the requested offset; the field of the
     * same name changes only once the page arrives.
     */
    private void fetchDeals(boolean showProgress, int skip) {
        UserData userData = CommonData.getUserData();
        CommonParams params = new CommonParams.Builder(activity)
                .add("user_id", userData.getUserId())
                .add("contact_id", data.getId())
                .add("role", userData.getRole())
                .add("access_token", userData.getAccessToken())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("ps", 10)
                .add("sf", skip)
                .add("device_type", "1")
                .build();
        RestClient.getApiInterface(activity).getContactDeals(params.getMap())
                .enqueue(new ResponseResolver<BaseModel>(activity, showProgress, true) {
                    @Override
                    public void success(BaseModel baseModel) {
                        // Stored before the clear check below, which reads the field rather than
                        // the argument.
                        ContactDealsFragment.this.skip = skip;
                        llLoadMoreView.setVisibility(View.GONE);
                        try {
                            if (swipeParent.isRefreshing()) {
                                swipeParent.setRefreshing(false);
                            }
                            // This local data is the parsed response and shadows the contact
                            // field.
                            ContactDealData data = baseModel.toResponseModel(ContactDealData.class);
                            if (ContactDealsFragment.this.skip == 0) {
                                deals.clear();
                            }
                            deals.addAll(data.getDeals());
                            // With count 25, pages leave 10, 20 and then 25 deals held; loading is
                            // set again after the first two, and at 25 it stays false, so no
                            // further page is requested.
                            if (deals.size() < data.getCount()) {
                                loading = true;
                            }
                            setDeals();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failure(APIError error) {
                        if (swipeParent.isRefreshing()) {
                            swipeParent.setRefreshing(false);
                        }
                        // Paging is re-armed so the next scroll retries, and because skip was not
                        // advanced it asks for the same offset.
                        loading = true;
                        llLoadMoreView.setVisibility(View.GONE);
                    }
                });
    }

    private void setDeals() {
        // The adapter is built once over the shared deals list; later calls only notify it. A
        // click passes the deal id and the whole deal, which the cast requires to be Serializable.
        if (dealsAdapter == null) {
            dealsAdapter = new DealsAdapter(activity,
                    deals, new DealsAdapter.DealListener() {
                @Override
                public void onDealSelected(int pos) {
                    Intent intent = new Intent(activity, DealDetailsActivity.class);
                    intent.putExtra("deal_id", deals.get(pos).getDealId());
                    intent.putExtra("selected_deal", (Serializable) deals.get(pos));
                    startActivityForResult(intent, Constants.RequestCodes.REQUEST_DEAL_DETAILS);
                }

                @Override
                public void onDealLongPress(int pos, View view) {

                }
            });

            // Here data is the contact field, not a response model.
            dealsAdapter.setEmail(data.getEmail());
            rvData.setAdapter(dealsAdapter);
        } else {
            // If another adapter has been set on the RecyclerView, this one is reattached; either
            // way the list scrolls to the index the adapter reports.
            if (rvData.getAdapter() instanceof DealsAdapter) {
                dealsAdapter.notifyDataSetChanged();
                rvData.scrollToPosition(dealsAdapter.getScrollIndex());
            } else {
                dealsAdapter.notifyDataSetChanged();
                rvData.setAdapter(dealsAdapter);
                rvData.scrollToPosition(dealsAdapter.getScrollIndex());
            }
        }
        handleNoData(deals.size()>0);
    }

    private void handleNoData(boolean dataFound)
    {
        if(dataFound)
            tvError.setVisibility(View.GONE);
        else
            tvError.setVisibility(View.VISIBLE);

        // The 1$ token in the string is replaced by the deal label from module settings,
        // lower-cased.
        String errorText = getString(R.string.err_no_deals_found);
        errorText = errorText.replace("1$", CommonData.getModuleSettings().getDeal().getValue().toLowerCase());
        tvError.setText(errorText);

        int resourceWidth = Utils.getResourceWidth(activity, R.drawable.ic_no_deals_placeholder);
        int resourceHeight = Utils.getResourceHeight(activity, R.drawable.ic_no_deals_placeholder);

        // scale the placeholder to 40% of the screen width, keeping its aspect ratio
        int width = (int)(0.4*getResources().getDisplayMetrics().widthPixels);
        // E.g. a 1080 px wide screen gives width 432, and a 200 by 150 drawable then gives height
        // 150 * 432 / 200 = 324, using integer division.
        int height = (resourceHeight * width)/resourceWidth;
        tvError.setCompoundDrawables(null, Utils.getScaleDrawable(activity, R.drawable.ic_no_deals_placeholder, width, height), null, null);
    }
}
