/*
 * Lists a contact's activities in pages of 10, fetched through getDealActivities with the
 * signed-in user's credentials, and splits them into scheduled and past sections with headers.
 * onViewCreated does the first fetch with a progress dialog. Pull-to-refresh and refresh() reload
 * from offset 0, and scrolling to the end loads the next page after 100 ms. Each success either
 * replaces the list (skip 0) or appends to it; setActivities then reorders the list, decides
 * whether more pages exist and updates the adapter. The loading flag gates paging: a scroll clears
 * it before a request, and it is set again on failure or when fewer items are held than the
 * server's count.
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
import com.ixdara.bulbul.activity.NewTaskActivity;
import com.ixdara.bulbul.adapter.ActivityAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.contacts.ContactModel;
import com.ixdara.bulbul.models.dealActivity.ActivityData;
import com.ixdara.bulbul.models.dealActivity.ActivityModel;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class ContactActivityFragment extends BaseContactFragment {


    /**
     * Host captured in onAttach; it is cast to ContactDetailsActivity for shared data and activity
     * actions.
     */
    private FragmentActivity activity;
    private TextView tvError;
    private RecyclerView rvData;
    private ActivityAdapter activityAdapter;
    private LinearLayout llLoadMoreView;
    /**
     * Offset of the last page that loaded. It changes only in success, so a failed page load
     * retries the same offset.
     */
    private int skip = 0;
    private SwipeRefreshLayout swipeParent;
    private ActivityData activityData;
    /**
     * True when another page may be requested. It is false while a page request is pending or once
     * every item is held.
     */
    private boolean loading = true;
    private ContactModel data;
    /**
     * Accumulated rows owned by this fragment. setActivities reassigns it to the same list
     * getProcessedData returns, and the adapter is given that list.
     */
    private ArrayList<ActivityModel> activities = new ArrayList<>();
    private int pastVisiblesItems, visibleItemCount, totalItemCount;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (FragmentActivity) activity;
    }

    public static Fragment getInstance(int position) {
        Bundle args = new Bundle();
        args.putInt("pos", position);
        ContactActivityFragment fragment = new ContactActivityFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater mLayoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return mLayoutInflater.inflate(R.layout.fragment_contact_general_tab, container, false);
    }

    /**
     * Next page offset is the last loaded offset plus the page size of 10; after pages at 0 and 10
     * it returns 20.
     */
    private int getIncrementedSkipValue() {
        ContactDetailsActivity contactDetailsActivity = (ContactDetailsActivity) activity;
        return skip + 10;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        data = ((ContactDetailsActivity) activity).data;
        initViews(view);
        if (data != null)
            fetchActivities(true, 0);

        swipeParent.setOnRefreshListener(() -> fetchActivities(false, 0));

        rvData.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls can trigger a page load.
                if (dy > 0) {
                    visibleItemCount = rvData.getLayoutManager().getChildCount();
                    totalItemCount = rvData.getLayoutManager().getItemCount();
                    pastVisiblesItems = ((LinearLayoutManager) rvData.getLayoutManager()).findFirstVisibleItemPosition();
                    if (loading) {
                        // Fires when the last row is in view: first visible position plus visible
                        // children reaches the item count, for example 3 + 7 >= 10. loading is
                        // cleared first so later scroll events do not queue duplicate requests.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            loading = false;
                            llLoadMoreView.setVisibility(View.VISIBLE);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    fetchActivities(false, getIncrementedSkipValue());
                                }
                            }, 100);
                        }
                    }
                }
            }
        });
    }


    @Override
    public void refresh() {
        super.refresh();
        fetchActivities(false, 0);
    }

    private void initViews(View view) {
        swipeParent = view.findViewById(R.id.swipeParent);
        llLoadMoreView = view.findViewById(R.id.llLoadMoreView);
        rvData = view.findViewById(R.id.rvData);
        tvError = view.findViewById(R.id.tvError);
        rvData.setLayoutManager(new LinearLayoutManager(activity));
    }

    /**
     * Does nothing without a contact. Sends contact id, user id, role, access token, business
     * owner id, limit 10, the given skip and device_type "1"; isProgress controls whether
     * ResponseResolver shows a progress dialog.
     */
    private void fetchActivities(boolean isProgress, int skip) {
        if (data == null) return;

        UserData userData = CommonData.getUserData();
        CommonParams mCommonParams = new CommonParams.Builder(activity)
                .add("contact_id", data.getId())
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("access_token", userData.getAccessToken())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("limit", 10)
                .add("skip", skip)
                .add("device_type", "1")
                .build();

        RestClient.getApiInterface(activity).getDealActivities(mCommonParams.getMap()).enqueue(new ResponseResolver<BaseModel>(activity, isProgress, true) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    if (swipeParent.isRefreshing()) swipeParent.setRefreshing(false);
                    // The offset is recorded only once the page has arrived.
                    ContactActivityFragment.this.skip = skip;
                    llLoadMoreView.setVisibility(View.GONE);
                    activityData = baseModel.toResponseModel(ActivityData.class);
                    // skip 0 means a first load or reload, so earlier pages are dropped; any other
                    // offset appends the page to what is held.
                    if (skip == 0)
                        activities.clear();
                    activities.addAll(activityData.getData());
                    setActivities();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
                // Reopens paging so a later scroll retries the same offset.
                loading = true;
                llLoadMoreView.setVisibility(View.GONE);
                if (swipeParent.isRefreshing()) swipeParent.setRefreshing(false);
            }
        });
    }


    /**
     * Paging reopens only while fewer rows are held than the server's total: 20 held of 35 sets
     * loading true, while 20 of 20 leaves it false so no further page is requested.
     */
    private void setActivities() {
        if (activities.size() < activityData.getCount())
            loading = true;

        activities = getProcessedData(activities);

        if (activityAdapter == null) {
            // The adapter is created once. Row callbacks index into activities, the reordered
            // list, so a position matches the row shown.
            activityAdapter = new ActivityAdapter(activity, activities, new ActivityAdapter.OnRowClickListener() {
                @Override
                public void onRowClick(int position) {
                    Intent mIntent = new Intent(activity, NewTaskActivity.class);
                    mIntent.putExtra("activity", (Serializable) activities.get(position));
                    mIntent.putExtra("contact_id", data.getId());
                    activity.startActivityForResult(mIntent, Constants.RequestCodes.REQUEST_EDIT_ACTIVITY);

                }

                @Override
                public void onMarkComplete(int position) {
                    ((ContactDetailsActivity) activity).markActivityComplete(activities.get(position), position, false);
                }

                @Override
                public void onCancel(int position) {
                    ((ContactDetailsActivity) activity).cancelActivity(activities.get(position), position, false);
                }

                @Override
                public void showActivity(int position) {
                    // Label 5 activities open the chat conversation instead of the task screen
                    if (activities.get(position).getActivityLabel() == 5) {
                        ((ContactDetailsActivity) activity).getHippoConversation(activities.get(position).getActivityNotes());
                    } else {

                        Intent mIntent = new Intent(activity, NewTaskActivity.class);
                        mIntent.putExtra("activity", (Serializable) activities.get(position));
                        mIntent.putExtra("contact_id", data.getId());
                        mIntent.putExtra("view_activity", true);
                        activity.startActivityForResult(mIntent, Constants.RequestCodes.REQUEST_EDIT_ACTIVITY);
                    }

                }
            });
            rvData.setAdapter(activityAdapter);
        } else {
            // With an existing adapter, the new list is handed over, and the adapter is
            // re-attached if the RecyclerView holds a different one.
            activityAdapter.updateAdapter(activities);
            if (rvData.getAdapter() != activityAdapter)
                rvData.setAdapter(activityAdapter);
        }

        // An empty list shows the no_activities text, with "1$" replaced by the plural activity
        // name from module settings.
        handleNoData(activities.size() <= 0 ? false : true, tvError, getString(R.string.no_activities).replace("1$", CommonData.getModuleSettings().getActivity().getPrural()));
    }

    /**
     * Reorders the given list in place and returns that same object. Status 1 always goes to Past
     * regardless of date; any other row dated after now goes to Scheduled and the rest to Past.
     * Scheduled rows come first, each group keeping server order. A header is shown on row 0 and
     * wherever the header text changes from the row above, so S,S,P,P shows headers on rows 0 and
     * 2.
     */
    private ArrayList<ActivityModel> getProcessedData(ArrayList<ActivityModel> activities) {
        ArrayList<ActivityModel> scheduledActivities = new ArrayList<>();
        ArrayList<ActivityModel> pastActivities = new ArrayList<>();
        for (int i = 0; i < activities.size(); i++) {
            ActivityModel activity = activities.get(i);
            long activityTimeStamp = activity.getDate();
            // Now is read again for every row.
            long todayTimeStamp = Calendar.getInstance().getTimeInMillis();
            if (activity.getActivityStatus() == 1) {
                activity.setHeader(this.activity.getString(R.string.past));
                pastActivities.add(activity);
            } else if (activityTimeStamp > todayTimeStamp) {
                activity.setHeader(this.activity.getString(R.string.scheduled));
                scheduledActivities.add(activity);
            } else {
                activity.setHeader(this.activity.getString(R.string.past));
                pastActivities.add(activity);
            }
        }
        activities.clear();
        activities.addAll(scheduledActivities);
        activities.addAll(pastActivities);
        for (int i = 0; i < activities.size(); i++) {
            if (i == 0) {
                activities.get(i).setShowHeader(true);
            } else {
                if (activities.size() == 1) {
                    activities.get(i).setShowHeader(true);
                    continue;
                }
                String header1 = activities.get(i).getHeader();
                String header2 = activities.get(i - 1).getHeader();
                if (header1.equalsIgnoreCase(header2))
                    activities.get(i).setShowHeader(false);
                else
                    activities.get(i).setShowHeader(true);
            }
        }
        return activities;
    }

    /**
     * Marks the row as status 1 and redraws it in place. The row keeps its section until the next
     * reload sorts it again.
     */
    @Override
    public void onActivityMarkCompleted(int position) {
        super.onActivityMarkCompleted(position);
        activities.get(position).setActivityStatus(1);
        activityAdapter.notifyDataSetChanged();
    }

    /**
     * Drops the list, server count and adapter, then reloads from offset 0 with a progress dialog.
     * setActivities rebuilds the adapter and sets it on the RecyclerView.
     */
    @Override
    public void onActivityCancelled() {
        super.onActivityCancelled();
        skip = 0;
        activities = new ArrayList<>();
        activityData = null;
        activityAdapter = null;
        fetchActivities(true, 0);
    }

}
