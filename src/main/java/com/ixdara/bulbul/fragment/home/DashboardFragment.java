/*
 * Shows the home dashboard: one request loads up to three deals and three activities with their
 * totals. The two lists fill RecyclerViews, a row tap opens the matching detail screen, and the
 * "more" labels hand navigation to HomeActivity. After layout, a posted task sizes both sections
 * from the host's fragmentHeight so that short lists still fill the screen. Section titles and
 * empty-state texts come from the module settings in CommonData.
 */
package com.ixdara.bulbul.fragment.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.DealDetailsActivity;
import com.ixdara.bulbul.activity.HomeActivity;
import com.ixdara.bulbul.activity.NewTaskActivity;
import com.ixdara.bulbul.adapter.DashboardActivityAdapter;
import com.ixdara.bulbul.adapter.DealsAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.fragment.BaseFragment;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.boSettings.ModuleSettings;
import com.ixdara.bulbul.models.dashboard.DashboardResponse;
import com.ixdara.bulbul.models.deal.Deal;
import com.ixdara.bulbul.models.getTasks.TaskModel;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.DateUtils;
import com.ixdara.bulbul.utility.ModelConverter;
import com.ixdara.bulbul.utility.Utils;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class DashboardFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Kept as FragmentActivity but cast to HomeActivity for navigation and height, so the host
     * must be a HomeActivity.
     */
    private FragmentActivity activity;
    private TextView tvDeals, tvActivities, tvMoreDeals, tvMoreActivities, tvNoDeals, tvNoActivity;
    private RecyclerView rvDeals, rvActivities;
    private LinearLayout container, llDeals, llActivities;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs before onViewCreated, so activity is set when the request and the posted sizing use
        // it.
        this.activity = (FragmentActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        return inflater.inflate(R.layout.fragment_dashboard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // Only the two "more" labels get this fragment as their click listener.
        Utils.setOnClickListener(this, tvMoreDeals, tvMoreActivities);
        // Starts the asynchronous load; the posted sizing below runs once the container has been
        // laid out, which gives tvDeals a real height.
        loadDashboard();
        //for making entire layout properly visible when little data is there
        container.post(() -> {
            //fragment height minus a small margin
            int height = ((HomeActivity) activity).fragmentHeight - Math.round(getResources().getDimension(R.dimen._5dp));

            //45% of fragment height
            int minHeight = (height * 45) / 100;

            //making minimum height of deal and activity both
            llDeals.setMinimumHeight(minHeight);
            // For example, fragmentHeight 1000 and a 15 px margin give height 985 and minHeight
            // 985 * 45 / 100 = 443 in integer division.
            llActivities.setMinimumHeight(minHeight);

            //Setting height and gravity of no Deal and Activity To name label
            int noDataHeight = minHeight - tvDeals.getHeight();
            // Continuing the example, a 60 px title leaves 383 px for each empty-state label.
            tvNoDeals.setHeight(noDataHeight);
            tvNoActivity.setHeight(noDataHeight);
            tvNoDeals.setGravity(Gravity.CENTER);
            tvNoActivity.setGravity(Gravity.CENTER);
            // Without module settings the empty texts keep their layout values, though sizing is
            // already done.
            if (CommonData.getModuleSettings() == null) {
                return;
            }
            // Joins "no", the plural name and "found" with spaces and ends with "!".
            tvNoDeals.setText(getString(R.string.no) + " " + CommonData.getModuleSettings().getDeal().getPrural() + " " + getString(R.string.found) + "!");
            tvNoActivity.setText(getString(R.string.no) + " " + CommonData.getModuleSettings().getActivity().getPrural() + " " + getString(R.string.scheduled) + "!");
        });
    }

    private void initViews(View view) {
        tvDeals = view.findViewById(R.id.tvDeals);
        tvActivities = view.findViewById(R.id.tvActivities);
        rvDeals = view.findViewById(R.id.rvDeals);
        rvActivities = view.findViewById(R.id.rvActivities);
        tvMoreDeals = view.findViewById(R.id.tvMoreDeals);
        tvMoreActivities = view.findViewById(R.id.tvMoreActivities);
        container = view.findViewById(R.id.container);
        llDeals = view.findViewById(R.id.llDeals);
        llActivities = view.findViewById(R.id.llActivities);
        tvNoDeals = view.findViewById(R.id.tvNoDeals);
        tvNoActivity = view.findViewById(R.id.tvNoActivity);

        //setting false to prevent recylcerview scroll in scroll view
        rvDeals.setNestedScrollingEnabled(false);
        rvActivities.setNestedScrollingEnabled(false);
        // With no module settings the section titles keep their layout text.
        ModuleSettings moduleSettings = CommonData.getModuleSettings();
        if (moduleSettings == null) {
            return;
        }
        tvDeals.setText(moduleSettings.getDeal().getPrural());
        tvActivities.setText(moduleSettings.getActivity().getPrural());
    }

    @Override
    public void onClick(View view) {
        // Routes by view id, so only the two registered labels reach a case.
        switch (view.getId()) {
            case R.id.tvMoreDeals:
                ((HomeActivity) activity).goToDeals();
                break;
            case R.id.tvMoreActivities:
                ((HomeActivity) activity).goToActivities();
                break;
        }
    }

    /**
     * Requests three items of each kind from the first page, with the schedule filter built by
     * getFilters(2).
     */
    private void loadDashboard() {
        UserData userData = CommonData.getUserData();
        CommonParams commonParams = new CommonParams.Builder(activity)
                .add("access_token", userData.getAccessToken())
                .add("role", userData.getRole())
                .add("user_id", userData.getUserId())
                .add("filter", getFilters(2))
                .add("limit", 3)
                .add("skip", 0)
                .add("domain", userData.getDomain())
                .build();
        RestClient.getApiInterface(activity).getDashboardData(commonParams.getMap())
                .enqueue(new ResponseResolver<BaseModel>(activity, false, true) {
                    @Override
                    public void success(BaseModel responseData) {
                        try {
                            // Any exception in parsing or filling views is caught below and
                            // printed, so steps before the failing one stay applied.
                            DashboardResponse dashboardResponse = responseData.toResponseModel(DashboardResponse.class);
                            setDealsOnUI(dashboardResponse.getDeal().getDeals());
                            setActivitiesOnUI(dashboardResponse.getActivity().getActivities());
                            //add deals/activity count
                            tvDeals.setText(CommonData.getModuleSettings().getDeal().getPrural() +
                                    "(" + dashboardResponse.getDeal().getTotalCount() + ")");
                            // Appends the server total in parentheses after the plural name, for
                            // example "Deals(12)", replacing the plain title from initViews.
                            tvActivities.setText(CommonData.getModuleSettings().getActivity().getPrural() +
                                    "(" + dashboardResponse.getActivity().getTotalCount() + ")");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // On failure nothing changes, so the empty labels and titles stay as set
                    // before.
                    @Override
                    public void failure(APIError error) {

                    }

                });
    }

    /**
     * Builds a new adapter on every call; the click handler reads from the same list it passes in,
     * so positions match.
     */
    private void setDealsOnUI(ArrayList<Deal> deals) {
        rvDeals.setLayoutManager(new LinearLayoutManager(activity));
        rvDeals.setAdapter(new DealsAdapter(activity, deals, new DealsAdapter.DealListener() {
            @Override
            public void onDealSelected(int position) {
                Intent dealIntent = new Intent(activity, DealDetailsActivity.class);
                // Passes only the deal id under "deal_id".
                dealIntent.putExtra("deal_id", deals.get(position).getDealId());
                startActivity(dealIntent);
            }

            @Override
            public void onDealLongPress(int position, View view) {
            }
        }));
        // An empty list shows the empty label; the "more" label is not hidden here, so it keeps
        // its layout visibility.
        if (deals.size() > 0) {
            tvMoreDeals.setVisibility(View.VISIBLE);
            tvNoDeals.setVisibility(View.GONE);
        } else {
            tvNoDeals.setVisibility(View.VISIBLE);
        }
    }

    private void setActivitiesOnUI(ArrayList<TaskModel> activities) {
        rvActivities.setLayoutManager(new LinearLayoutManager(activity));
        DashboardActivityAdapter dashboardActivityAdapter = new DashboardActivityAdapter(activity, activities,
                new DashboardActivityAdapter.OnRowClickListener() {
                    @Override
                    public void onRowClick(int position) {
                        //open activity detail page
                        Intent detailPageIntent = new Intent(activity, NewTaskActivity.class);
                        // The dashboard row is converted by ModelConverter, and view_activity true
                        // is sent with it.
                        detailPageIntent.putExtra("activity", ModelConverter.getInstance().getActivityFromDashboard(activities.get(position)));
                        detailPageIntent.putExtra("view_activity", true);
                        startActivity(detailPageIntent);
                    }
                });
        rvActivities.setAdapter(dashboardActivityAdapter);
        if (activities.size() > 0) {
            tvMoreActivities.setVisibility(View.VISIBLE);
            tvNoActivity.setVisibility(View.GONE);
        } else {
            tvNoActivity.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns a JSON object whose "schedule" field is the given type; the dashboard passes 2.
     */
    private JSONObject getFilters(int type) {
        JSONObject filter = new JSONObject();
        try {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long start = DateUtils.getUTCMillisFromLocalMillis(cal.getTimeInMillis());
            long end = DateUtils.getUTCMillisFromLocalMillis(start + 86400000 - 1000);
            filter.putOpt("schedule", type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filter;
    }
}
