/*
 * Shows the user's call logs in a paged list grouped under day headers, fetched from the REST API
 * LIMIT entries at a time. onResume and pull-to-refresh reset the offset to 0 and reload.
 * Scrolling to the last item advances skip by LIMIT and fetches the next page after a short delay.
 * The scroll listener and the request callbacks share skip, loading and callLogs: loading blocks a
 * second page request until a response arrives, and each response is checked against the offset it
 * was sent with. On success attachHeaders labels every entry by day before the adapter is created
 * or refreshed.
 */
package com.ixdara.bulbul.fragment.dialer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.DialerFragmentActivity;
import com.ixdara.bulbul.adapter.CallLogsAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.fragment.BaseFragment;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.callLogs.CallData;
import com.ixdara.bulbul.models.callLogs.CallLog;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;

import retrofit2.Call;

public class CallLogsFragment extends BaseFragment {

    private RecyclerView rvLogs;
    private LinearLayout llLoadMoreView;
    private SwipeRefreshLayout swipeParent;
    private TextView tvError;

    private FragmentActivity activity;
    /**
     * Backing list handed to the adapter; first-page responses clear it and later pages append, so
     * it holds every entry loaded since the last refresh.
     */
    private ArrayList<CallLog> callLogs;
    private CallLogsAdapter adapter;
    private static final int LIMIT = 100;
    /**
     * Offset of the page most recently requested; moved forward before the request is sent and
     * moved back on failure.
     */
    private int skip = 0;
    /**
     * Server-reported total, compared with callLogs.size() to decide whether another page exists.
     */
    private int totalCount;

    /**
     * Gate for the scroll trigger: false from the moment a page is requested until a response
     * re-enables it, and left false once every entry is loaded.
     */
    private boolean loading = true;
    private int visibleItemCount, totalItemCount, pastVisiblesItems;

    public CallLogsFragment() {
        callLogs = new ArrayList<>();
    }

    public static Fragment getInstance(int position) {

        Bundle bundle = new Bundle();
        bundle.putInt("pos", position);

        CallLogsFragment fragment = new CallLogsFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for building requests and the adapter; the cast requires a FragmentActivity host.
        this.activity = (FragmentActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call_logs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rvLogs = (RecyclerView) view.findViewById(R.id.rvLogs);
        llLoadMoreView = (LinearLayout) view.findViewById(R.id.llLoadMoreView);
        swipeParent = (SwipeRefreshLayout) view.findViewById(R.id.swipeParent);
        tvError = (TextView) view.findViewById(R.id.tvError);

        rvLogs.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter field outlives the view, so a recreated view reattaches the already-loaded
        // list instead of waiting for the next response.
        if (adapter != null) rvLogs.setAdapter(adapter);

        rvLogs.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = rvLogs.getLayoutManager().getChildCount();
                    totalItemCount = rvLogs.getLayoutManager().getItemCount();
                    pastVisiblesItems = ((LinearLayoutManager) rvLogs.getLayoutManager()).findFirstVisibleItemPosition();

                    if (loading) {
                        // True once the last item is on screen, e.g. 100 items with 8 visible
                        // starting at position 92 gives 8 + 92 >= 100.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            // Cleared before the delayed call so further scroll events cannot
                            // queue the same page again.
                            loading = false;
                            skip += LIMIT;
                            // Deferred by 100 ms, so the request starts outside the scroll
                            // callback.
                            new Handler().postDelayed(new Runnable() {
                                   @Override
                                   public void run() {
                                       getCallLogs(false);
                                   }
                               }, 100
                            );
                        }
                    }
                }
            }
        });

        swipeParent.setOnRefreshListener(this::refresh);
    }

    /**
     * Resets to the first page; any page request still in flight becomes stale and its response is
     * dropped by the requestSkip check.
     */
    private void refresh() {
        skip = 0;
        getCallLogs(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the screen reloads from offset 0 with the progress indicator.
        refresh();
    }

    private void getCallLogs(boolean showProgress) {
        UserData userData = CommonData.getUserData();
        CommonParams params = new CommonParams.Builder(activity)
                .add("role", userData.getRole())
                .add("user_id", userData.getUserId())
                .add("access_token", userData.getAccessToken())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("limit", LIMIT)
                .add("skip", skip)
                .add("device_type", "1")
                .build();
        // Captured so the callbacks can tell whether skip has moved since this request was sent,
        // e.g. a refresh back to 0 while the page at 100 was loading.
        final int requestSkip = skip;
        Call<BaseModel> call = RestClient.getApiInterface(activity).getCallLogs(params.getMap());
        call.enqueue(new ResponseResolver<BaseModel>(activity, showProgress, false) {

            @Override
            public void success(BaseModel baseModel) {
                try  {
                    // A response for an offset that is no longer current is ignored.
                    if (requestSkip != skip) return;
                    if (swipeParent.isRefreshing())
                        swipeParent.setRefreshing(false);
                    llLoadMoreView.setVisibility(View.GONE);

                    CallData callData = baseModel.toResponseModel(CallData.class);
                    totalCount = callData.getCount();
                    // The first page replaces the list; later pages append.
                    if (skip == 0) callLogs.clear();
                    callLogs.addAll(callData.getCallLogs());
                    // Leaves loading false once all totalCount entries are in, which stops further
                    // page requests.
                    if (callLogs.size() < totalCount)
                        loading = true;

                    // Headers are recomputed over the whole list each time, because an appended
                    // page may continue the previous page's last day.
                    attachHeaders();
                    if (adapter == null) {
                        // The click handler casts the host to DialerFragmentActivity and passes
                        // the tapped entry's display name along with its phone.
                        adapter = new CallLogsAdapter(activity, callLogs, new CallLogsAdapter.OnCallListener() {
                            @Override
                            public void onCallLogClick(int position, String phone, View view) {
                                ((DialerFragmentActivity) activity).showOptionsMenu(phone, view,
                                        callLogs.get(position).getDisplayName(), false);
                            }
                        });
                        rvLogs.setAdapter(adapter);
                    } else {
                        adapter.setData(callLogs);
                        adapter.notifyDataSetChanged();
                    }

                    if (callLogs.size() > 0) tvError.setVisibility(View.GONE);
                    else tvError.setVisibility(View.VISIBLE);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
                // Rolls the offset back so the next scroll retries the same page, e.g. a failed
                // request at 200 returns skip to 100; a stale or first-page failure leaves skip
                // alone.
                if (requestSkip > 0 && requestSkip == skip) skip -= LIMIT;
                loading = true;
                llLoadMoreView.setVisibility(View.GONE);
                if (swipeParent.isRefreshing()) swipeParent.setRefreshing(false);
            }
        });
    }

    /**
     * Labels each log Today, Yesterday or a "dd MMMM yyyy" date, and shows a header only where the
     * label differs from the previous entry's, e.g. today, today, yesterday gives Today shown,
     * Today hidden, Yesterday shown.
     */
    private void attachHeaders() {

        String today = DateUtils.getDateFromMillis(Calendar.getInstance().getTimeInMillis(), "yyyy-MM-dd");

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        String yesterday = DateUtils.getDateFromMillis(calendar.getTimeInMillis(), "yyyy-MM-dd");

        for (int i = 0; i < callLogs.size(); i++) {
            // Takes the part of createdAt before "T" as a yyyy-MM-dd date, so it can be compared
            // with today and yesterday in the same format.
            String logDate = callLogs.get(i).getCreatedAt().split("T")[0];

            if (logDate.equalsIgnoreCase(today))
                callLogs.get(i).setHeader("Today");
            else if (logDate.equalsIgnoreCase(yesterday))
                callLogs.get(i).setHeader("Yesterday");
            else callLogs.get(i).setHeader(DateUtils.getDate(logDate, "yyyy-MM-dd", "dd MMMM yyyy"));

            if (i == 0) callLogs.get(i).setShowHeader(true);
            else if(callLogs.get(i).getHeader().equalsIgnoreCase(callLogs.get(i-1).getHeader()))
                callLogs.get(i).setShowHeader(false);
            else callLogs.get(i).setShowHeader(true);

        }
    }
}
