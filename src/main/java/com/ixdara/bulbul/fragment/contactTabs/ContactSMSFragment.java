/*
 * Shows a contact's SMS messages as a paged, pull-to-refresh list inside a ContactDetailsActivity
 * tab, and opens a full-screen conversation popup for a tapped message. onViewCreated reads the
 * contact from the host activity. The first load, swipe-to-refresh and the scroll listener then
 * all go through fetchSMS, with an offset of 0 or skip + 10. fetchSMS merges each page into
 * dealSMSList, binds the adapter once and shows an empty message when nothing is held. Tapping a
 * message runs showSmsDetailsPopup, which requests the thread by channel id and reverses it.
 * attachHeadersToSMS then labels it with day headers before it is bound in the dialog.
 */
package com.ixdara.bulbul.fragment.contactTabs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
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
import com.ixdara.bulbul.adapter.DealSMSAdapter;
import com.ixdara.bulbul.adapter.DealSMSDetailsAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.contacts.ContactModel;
import com.ixdara.bulbul.models.dealSMS.DealSMS;
import com.ixdara.bulbul.models.dealSMS.DealSMSResponse;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolverArray;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class ContactSMSFragment extends BaseContactFragment {

    /**
     * Set in onAttach. onViewCreated casts it to ContactDetailsActivity, so the host must be that
     * activity.
     */
    private FragmentActivity activity;

    private SwipeRefreshLayout swipeParent;
    private LinearLayout llLoadMoreView;
    private RecyclerView rvData;
    private TextView tvError;

    private ContactModel data;
    /**
     * Offset of the last page that loaded; it is updated only on success.
     */
    private int skip = 0;
    private DealSMSResponse smsResponse;
    private ArrayList<DealSMS> dealSMSList = new ArrayList<>();
    private DealSMSAdapter smsAdapter;

    /**
     * Cleared when a load-more fires, and set back to true on failure or when a page with
     * messages arrives.
     */
    private boolean loading = true;
    /**
     * Scratch values written by the scroll listener on each downward scroll.
     */
    private int pastVisiblesItems, visibleItemCount, totalItemCount;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (FragmentActivity) activity;
    }

    /**
     * Builds the tab with its position stored under the argument key "pos".
     */
    public static Fragment getInstance(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("pos", position);
        ContactSMSFragment fragment = new ContactSMSFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Same layout as the notes tab; attachToRoot is false because the fragment manager adds
        // the view.
        return inflater.inflate(R.layout.fragment_contact_general_tab, container, false);
    }

    /**
     * Next page offset, in steps of 10 to match the limit sent in fetchSMS. From skip 20 it gives
     * 30.
     */
    private int getIncrementedSkipValue() {
        return skip + 10;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        data = ((ContactDetailsActivity) activity).data;

        initViews(view);
        // initViews must run before any fetch, since the callbacks touch the views it finds.
        if (data != null) fetchSMS(true, 0);

        swipeParent.setOnRefreshListener(() -> {
            // fetchSMS does not check the contact itself, so this path stops the spinner when
            // there is none.
            if (data != null) fetchSMS(false, 0);
            else swipeParent.setRefreshing(false);
        });

        rvData.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls can ask for more.
                if (dy > 0) {

                    visibleItemCount = rvData.getLayoutManager().getChildCount();
                    totalItemCount = rvData.getLayoutManager().getItemCount();
                    pastVisiblesItems = ((LinearLayoutManager) rvData.getLayoutManager()).findFirstVisibleItemPosition();

                    if (loading) {
                        // Reached when the last item is on screen, for example 7 visible from
                        // position 13 of 20 items.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            // Cleared before the delayed request so further scroll events cannot
                            // start another.
                            loading = false;
                            llLoadMoreView.setVisibility(View.VISIBLE);

                            // The request runs 100 ms later on a Handler for the scrolling thread.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    fetchSMS(false, getIncrementedSkipValue());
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
     * Precondition: this.data is non-null. The local UserData named data shadows the contact
     * field, hence this.data for contact_id.
     */
    private void fetchSMS(boolean showProgress, int skip) {
        UserData data = CommonData.getUserData();
        CommonParams params = new CommonParams.Builder(activity)
                .add("business_owner_id", data.getUserDetails().getBusinessOwnerId())
                .add("user_id", data.getUserId())
                .add("access_token", data.getAccessToken())
                .add("role", data.getRole())
                .add("device_type", "1")
                .add("limit", 10)
                .add("skip", skip)
                .add("contact_id", this.data.getId())
                .build();

        RestClient.getApiInterface(activity).fetchDealSMS(params.getMap()).enqueue(new ResponseResolverArray<DealSMSResponse>(activity, showProgress, true) {
            @Override
            public void success(DealSMSResponse dealSMSResponse) {
                try {
                    if (swipeParent.isRefreshing()) swipeParent.setRefreshing(false);
                    llLoadMoreView.setVisibility(View.GONE);
                    // The requested offset becomes the stored one only here, so a failed load-more
                    // is retried from the same skip.
                    ContactSMSFragment.this.skip = skip;
                    smsResponse = dealSMSResponse;
                    // Offset 0 empties the current list, and any other offset appends to it.
                    if (ContactSMSFragment.this.skip == 0) dealSMSList.clear();
                    dealSMSList.addAll(dealSMSResponse.getData());
                    // An empty page leaves loading cleared, which ends load-more until a refresh
                    // brings messages again.
                    if (dealSMSResponse.getData().size() > 0) loading = true;

                    // Created once over dealSMSList; later pages refresh it with
                    // notifyDataSetChanged.
                    if (smsAdapter == null) {
                        // Looks up the tapped message by position in the shared list and opens its
                        // thread.
                        smsAdapter = new DealSMSAdapter(activity, dealSMSList, position -> {
                            DealSMS dealSMS = dealSMSList.get(position);
                            showSmsDetailsPopup(dealSMS);
                        });
                        rvData.setAdapter(smsAdapter);
                    }

                    // If another adapter was put on the list, this one replaces it instead of
                    // notifying.
                    if (rvData.getAdapter() instanceof DealSMSAdapter) {
                        smsAdapter.notifyDataSetChanged();
                    } else {
                        rvData.setAdapter(smsAdapter);
                    }

                    String label = getString(R.string.no_messages_found);
                    handleNoData(dealSMSList.size() > 0, tvError, label);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
                // Re-arms load-more so another scroll to the end can retry.
                loading = true;
                llLoadMoreView.setVisibility(View.GONE);
                if (swipeParent.isRefreshing()) swipeParent.setRefreshing(false);
            }
        });
    }

    /**
     * Builds a full-screen, cancelable dialog without a title bar. It is shown at once, and its
     * list fills when the details request returns.
     */
    private void showSmsDetailsPopup(DealSMS dealSMS) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.layout_deal_sms_details);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        ImageView ivClose = dialog.findViewById(R.id.ivClose);
        RecyclerView rvDetails = dialog.findViewById(R.id.rvData);

        ivClose.setOnClickListener(view -> dialog.dismiss());

        tvTitle.setText(getDealSMSDetailsTitle(dealSMS));

        // The popup's RecyclerView is handed to the request so the callback can bind it.
        fetchSMSDetails(dealSMS.getChannelId(), rvDetails);

        dialog.show();
    }

    private String getDealSMSDetailsTitle(DealSMS dealSMS) {
        // Titles the thread with the other party's number: the recipient for "Outbound" messages
        // in any letter case, otherwise the sender.
        return dealSMS.getDirection().equalsIgnoreCase("Outbound") ? dealSMS.getToPhoneNumber() : dealSMS.getFromPhoneNumber();
    }

    private void fetchSMSDetails(String channelId, RecyclerView recyclerView) {
        UserData data = CommonData.getUserData();
        CommonParams params = new CommonParams.Builder(activity)
                .add("access_token", data.getAccessToken())
                .add("user_id", data.getUserId())
                .add("role", data.getRole())
                .add("business_owner_id", data.getUserDetails().getBusinessOwnerId())
                .add("channel_id", channelId)
                .add("device_type", "1")
                .build();

        // There is no progress indicator here; a failure shows its error.
        RestClient.getApiInterface(activity).fetchSMSDetails(params.getMap()).enqueue(new ResponseResolverArray<DealSMSResponse>(activity, false, true) {
            @Override
            public void success(DealSMSResponse dealSMSResponse) {
                ArrayList<DealSMS> list = dealSMSResponse.getData();
                // An empty thread leaves the dialog's list without an adapter.
                if (list.size() > 0) {
                    // Reversed in place so the item the server sends first ends at the bottom, and
                    // scrolling to the last position then shows it.
                    Collections.reverse(list);
                    // Headers are assigned after reversing, because whether a header shows depends
                    // on the item before it in display order.
                    ArrayList<DealSMS> dealSMSList = attachHeadersToSMS(list);
                    recyclerView.setLayoutManager(new LinearLayoutManager(activity));
                    DealSMSDetailsAdapter detailsAdapter = new DealSMSDetailsAdapter(activity, dealSMSList);
                    recyclerView.setAdapter(detailsAdapter);
                    recyclerView.scrollToPosition(dealSMSList.size() - 1);
                }
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * Sets each message's day label and whether its header is shown, in place, and returns the
     * same list.
     */
    private ArrayList<DealSMS> attachHeadersToSMS(ArrayList<DealSMS> smsList) {

        // Today and yesterday use the same yyyy-MM-dd form as the date part of createdAt, so the
        // strings can be compared directly.
        String currentDate = DateUtils.getDateFromMillis(Calendar.getInstance().getTimeInMillis(), "yyyy-MM-dd");
        Calendar cl = Calendar.getInstance();
        cl.add(Calendar.DAY_OF_MONTH, -1);
        String yesterday = DateUtils.getDateFromMillis(cl.getTimeInMillis(), "yyyy-MM-dd");

        for (int i = 0; i < smsList.size(); i++) {
            // The date is the part of createdAt before "T".
            String date = smsList.get(i).getCreatedAt().split("T")[0];
            if (date.equalsIgnoreCase(currentDate)) {
                smsList.get(i).setHeader("Today");
            } else if (date.equalsIgnoreCase(yesterday)) {
                smsList.get(i).setHeader("Yesterday");
            } else {
                // Other days are reformatted from yyyy-MM-dd to dd MMMM yyyy.
                smsList.get(i).setHeader(DateUtils.getDate(date, "yyyy-MM-dd", "dd MMMM yyyy"));
            }

            // Show a date header only where the day changes
            if (i == 0) {
                smsList.get(i).setShowHeader(true);
            } else {
                // Labels are compared, not raw dates, and only with the previous item. Yesterday,
                // yesterday, today gives shown, hidden, shown, and equal labels that are not
                // adjacent each show.
                if (smsList.get(i).getHeader().equalsIgnoreCase(smsList.get(i - 1).getHeader())) {
                    smsList.get(i).setShowHeader(false);
                } else {
                    smsList.get(i).setShowHeader(true);
                }
            }
        }
        return smsList;
    }
}
