/*
 * Shows one pipeline stage's deals as a paged list that is fetched from the server and cached
 * locally. onViewCreated reads the stage from the host activity's selected pipeline and sets up
 * the adapter, scroll paging and swipe refresh; only the tab at position 0 fetches at once, and
 * the other tabs load through loadDeals or refreshData. viewDeals builds the request from user
 * data, saved filters, an optional date range and the skip/LIMIT window. On success it merges the
 * stage's deals into the shared list, updates totalCount, saves both to CommonData and toggles the
 * placeholder. The scroll listener, addAnotherDeal and both response callbacks all share skip,
 * loading and totalCount.
 */
package com.ixdara.bulbul.fragment.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.DealDetailsActivity;
import com.ixdara.bulbul.activity.DealFiltersActivity;
import com.ixdara.bulbul.activity.HomeActivity;
import com.ixdara.bulbul.activity.NewEmailActivity;
import com.ixdara.bulbul.activity.PreferencesActivity;
import com.ixdara.bulbul.adapter.DealsAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.ContactDetails;
import com.ixdara.bulbul.models.DealsResponse;
import com.ixdara.bulbul.models.Email;
import com.ixdara.bulbul.models.Generic;
import com.ixdara.bulbul.models.GmailSync;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.deal.Deal;
import com.ixdara.bulbul.models.deal.Pipeline;
import com.ixdara.bulbul.models.deal.ViewDeal;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.ResponseResolverArray;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.AppLog;
import com.ixdara.bulbul.utility.DateUtils;
import com.ixdara.bulbul.utility.Utils;
import com.google.gson.JsonArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DealStageFragment extends Fragment implements Constants {
    private FragmentActivity activity;
    private RecyclerView rvDeals;
    /**
     * Backing list handed to DealsAdapter, so changes made here appear after notifyDataSetChanged.
     * It is cleared when the first page arrives, appended to for later pages and prepended to by
     * addAnotherDeal.
     */
    private ArrayList<Deal> deals = new ArrayList<>();
    private DealsAdapter dealsAdapter;
    /**
     * Offset sent as "sf". The scroll listener raises it by LIMIT for each page, refreshes reset
     * it to 0, and a failed request rolls it back by LIMIT.
     */
    private int skip = 0;
    public static final int LIMIT = 20;
    /**
     * totalCount is the server's deal count for this stage, set in getStageDeals and compared with
     * deals.size() to decide whether more pages exist; val holds the checkTheme result.
     */
    private int pastVisiblesItems, visibleItemCount, totalItemCount, val, totalCount;
    /**
     * True means a page request may start. The scroll listener clears it before fetching, and
     * success sets it again only while fewer deals than totalCount are loaded.
     */
    private boolean loading = true;
    private LinearLayout llLoadMoreView, placeholder;
    private LinearLayoutManager layoutManager;
    private String stageId;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Rebuilt on every viewDeals call; getFilters writes getFollowersData and filter_everyone into
     * it, so it must exist before getFilters runs.
     */
    private HashMap<String, String> dealsParams;
    private Pipeline pipeline;
    /**
     * Tab index taken from the "pos" argument; it indexes pipeline.getStages().
     */
    int position;

    public DealStageFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (FragmentActivity) activity;
    }

    /**
     * Stores the position in the arguments bundle under "pos" so it survives fragment recreation;
     * onViewCreated reads it back.
     */
    public static Fragment getInstance(int position) {
        DealStageFragment dealStageFragment = new DealStageFragment();
        Bundle args = new Bundle();
        args.putInt("pos", position);
        dealStageFragment.setArguments(args);
        return dealStageFragment;
    }

    /**
     * Puts a new deal at the top for immediate feedback and raises totalCount and skip by one. 300
     * ms later it resets skip and refetches the first page, which replaces the list with server
     * data. It does nothing before the adapter is set, as when the view is not created or the
     * pipeline was null.
     */
    public void addAnotherDeal(Deal deal) {
        if (deal == null)
            return;

        if (rvDeals.getAdapter() == null)
            return;

        totalCount++;
        skip++;
        try {
            deals.add(0, deal);
            rvDeals.getAdapter().notifyDataSetChanged();
            rvDeals.scrollToPosition(0);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    skip = 0;
                    viewDeals(pipeline);
                }
            }, 300);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Cache key made by joining pipeline id and stage id, e.g. pipeline 7 and stage "12" give
     * "712"; loadDeals builds the same key inline.
     */
    private String getPipelineStageKey() {
        return pipeline.getPipelineId() + stageId;
    }

    /**
     * Read-modify-write of the whole cached maps, so other stages' entries are kept while this
     * stage's list and count are replaced under its key.
     */
    private void saveDealsInDb() {
        HashMap<String, ArrayList<Deal>> allDeals = CommonData.getAllDeals();
        if (allDeals == null) {
            allDeals = new HashMap<>();
        }
        allDeals.put(getPipelineStageKey(), deals);
        CommonData.saveDeals(allDeals);
        CommonData.savePipeline(pipeline);

        HashMap<String, Integer> dealCount = CommonData.getDealCount();
        if (dealCount == null) {
            dealCount = new HashMap<>();
        }
        dealCount.put(getPipelineStageKey(), totalCount);
        CommonData.saveDealCount(dealCount);
    }

    public int getTotalCount() {
        return totalCount;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stage, container, false);
    }

    /**
     * Uses a vertical LinearLayoutManager, whose child and item counts the scroll listener reads
     * to detect the end of the list.
     */
    private void initViews(View v) {
        rvDeals = (RecyclerView) v.findViewById(R.id.rvDeals);
        llLoadMoreView = v.findViewById(R.id.llLoadMoreView);
        placeholder = v.findViewById(R.id.placeholder);
        swipeLayout = v.findViewById(R.id.swipeLayout);

        layoutManager = new LinearLayoutManager(activity);
        rvDeals.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rvDeals.getContext(), layoutManager.getOrientation());
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.recyclerview_divider));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Requires creation through getInstance; without arguments getArguments() returns null.
        position = getArguments().getInt("pos");
        initViews(view);
        val = checkTheme();

        // The host must be a HomeActivity. With no selected pipeline it returns before the adapter
        // is set, which leaves the list, paging and refresh unwired.
        pipeline = ((HomeActivity) activity).selectedPipeline;
        if (pipeline == null)
            return;
        // The stage id is kept as a String because getStageDeals matches it against
        // ViewDeal.getStageId() with equalsIgnoreCase.
        stageId = "" + pipeline.getStages().get(position).getStageId();


        // A tap opens the details screen with both the deal id and the whole deal serialized. A
        // long press offers email or call for whichever contact fields are non-empty.
        dealsAdapter = new DealsAdapter(activity, deals, new DealsAdapter.DealListener() {
            @Override
            public void onDealSelected(int position) {
                Intent intent = new Intent(activity, DealDetailsActivity.class);
                intent.putExtra("deal_id", deals.get(position).getDealId());
                intent.putExtra("selected_deal", (Serializable) deals.get(position));
                startActivityForResult(intent, RequestCodes.REQUEST_DEAL_DETAILS);
            }

            @Override
            public void onDealLongPress(int position, View view) {
                Deal deal = deals.get(position);
                String emailId = deal.getEmail();
                String phoneNumber = deal.getPhone();
                CommonData.getUserData();
                // With neither an email nor a phone, no menu is shown.
                if (emailId.isEmpty() && phoneNumber.isEmpty()) {
                    return;
                }
                boolean email = false;
                if (!emailId.isEmpty()) {
                    email = true;
                }
                boolean phone = false;
                if (!phoneNumber.isEmpty()) {
                    phone = true;
                }
                if ( !phoneNumber.isEmpty()) {
                    Utils.canUserCall(activity, phoneNumber);
                }

                if(!email && !phone){
                    return;
                }
                showMenu(deal.getDealId(),email,phone,emailId,phoneNumber, view);
            }
        });
        rvDeals.setAdapter(dealsAdapter);
        handleDeals();

        // The string resource holds the tokens "1$" and "2$", which are replaced by the configured
        // deal and stage labels in lower case, e.g. labels "Deal" and "Stage" give "deal" and
        // "stage".
        String errorTitle= getString(R.string.err_no_deals);
        errorTitle=errorTitle.replace("1$", CommonData.getModuleSettings().getDeal().getValue().toLowerCase());
        errorTitle=errorTitle.replace("2$", CommonData.getModuleSettings().getStage().getValue().toLowerCase());
        TextView tvErrorTitle = view.findViewById(R.id.tvErrorTitle);
        tvErrorTitle.setText(errorTitle);

        String errorDescription= getString(R.string.add_new_deal);
        // Replaces every case-sensitive occurrence of the literal "deal" with the configured deal
        // label.
        errorDescription=errorDescription.replace("deal", CommonData.getModuleSettings().getDeal().getValue().toLowerCase());
        TextView tvErrorDescription = view.findViewById(R.id.tvErrorDescription);
        tvErrorDescription.setText(errorDescription);

        rvDeals.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView rvDeals, int dx, int dy) {
                super.onScrolled(rvDeals, dx, dy);
                // load the next page once the end of the list is reached
                if (dy > 0) {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();
                    if (loading) {
                        // End reached when the first visible index plus the visible count reaches
                        // the item count. For example, 20 items with index 14 first and 6 visible
                        // give 20 ≥ 20, so skip goes from 0 to 20 and page two is requested 100 ms
                        // later. Clearing loading first stops further scroll events from firing
                        // duplicate requests.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            loading = false;
                            skip += LIMIT;
                            llLoadMoreView.setVisibility(View.VISIBLE);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    viewDeals(pipeline);
                                }
                            }, 100);
                        }
                    }
                }
            }
        });

        // Pull to refresh restarts from the first page; both callbacks stop the spinner.
        swipeLayout.setOnRefreshListener(() -> {
            refreshData();
        });

        // Only the first tab fetches when created; other tabs wait for loadDeals.
        if (position == 0) {
            viewDeals(pipeline);
        }
    }

    /**
     * Returns 1 or 0 when the stored mode is exactly that value, and 3 when the key is missing or
     * holds any other value. val == 1 picks the themed dialog in checkIfEmailSync.
     */
    private int checkTheme() {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(SettingsFragment.sharedpreTheme, Context.MODE_PRIVATE);

        if (sharedPreferences.contains(SettingsFragment.thememode)) {
            int mode = sharedPreferences.getInt(SettingsFragment.thememode, -1);
            if (mode == 1) {
                return 1;
            } else if (mode == 0) {
                return 0;
            }
        }
        return 3;
    }

    /**
     * Because skip is 0, the success callback clears the list before adding, so the first page
     * replaces everything loaded so far.
     */
    public void refreshData() {
        skip = 0;
        viewDeals(pipeline);
    }

    /**
     * Each contact row appears only when its flag is set, and the separator view appears only when
     * both rows do.
     */
    private void showMenu(int dealId, boolean email, boolean phone, String emailId, String phone_number, View view) {
        final Dialog dialog;
        LinearLayout llEmail, llCall;
        View viewDuplicate;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.layout_deal_options);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        llEmail = dialog.findViewById(R.id.llEmail);
        llCall = dialog.findViewById(R.id.llCall);
        viewDuplicate = dialog.findViewById(R.id.view);
        if (email) {
            llEmail.setVisibility(View.VISIBLE);
        } else {
            llEmail.setVisibility(View.GONE);
        }
        if (phone) {
            llCall.setVisibility(View.VISIBLE);
        } else {
            llCall.setVisibility(View.GONE);
        }

        // The composer opens only after the server confirms mail sync, because performAction is
        // true here.
        llEmail.setOnClickListener(v -> {
            dialog.dismiss();
            checkIfEmailSync(true,emailId,dealId);
        });

        // Passes the long-pressed row view on to HomeActivity.showCallingOptions along with the
        // number.
        llCall.setOnClickListener(v -> {
            initCall(phone_number, view);
            dialog.dismiss();

        });

        if (email && phone) {
            viewDuplicate.setVisibility(View.VISIBLE);
        } else {
            viewDuplicate.setVisibility(View.GONE);
        }

        Utils.vibrate(activity, 100);
        dialog.show();
    }

    /**
     * The composer receives the deal id and a ContactDetails that wraps the single address.
     */
    private void sendEmail(int dealId, String emailId) {
        Intent intent = new Intent(activity, NewEmailActivity.class);
        intent.putExtra("deal_id", dealId);
        intent.putExtra("contact_details", getContactDetails(emailId));
        startActivityForResult(intent, RequestCodes.REQUEST_NEW_EMAIL);
    }

    private void initCall(String phoneNumber, View view) {
        ((HomeActivity) activity).showCallingOptions(phoneNumber, view);
    }

    /**
     * Asks the server whether mail sync is set up and always stores the isGmailSynced value into
     * the saved UserData. If performAction is set, a value of 0 prompts the user to open
     * PreferencesActivity (request code 111), and any other value opens the composer. Failures are
     * ignored, and parsing exceptions are only printed.
     */
    private void checkIfEmailSync(boolean performAction,String emailId, Integer deal_id) {
        UserData userData = CommonData.getUserData();
        CommonParams params = new CommonParams.Builder(activity)
                .add("user_id", userData.getUserId())
                .add("access_token", userData.getAccessToken())
                .add("role", userData.getRole())
                .add("device_type", "1")
                .build();

        RestClient.getApiInterface(activity).checkIfEmailSync(params.getMap()).enqueue(new ResponseResolver<BaseModel>(activity, false, false) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    GmailSync mailSync = baseModel.toResponseModel(GmailSync.class);
                    UserData userData = CommonData.getUserData();
                    userData.setMailSynced(mailSync.getIsGmailSynced());
                    CommonData.setUserData(userData);
                    if (performAction) {
                        if (mailSync.getIsGmailSynced() == 0) {
                            if (val == 1) {
                                // Passes theme value 4 to the builder when val is 1; the other
                                // branch uses the default theme with identical buttons.
                                new AlertDialog.Builder(activity, 4).setMessage(getString(R.string.kindly_sync_email))
                                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                            Intent intent = new Intent(activity, PreferencesActivity.class);
                                            startActivityForResult(intent, 111);
                                        })
                                        .setNegativeButton(getString(R.string.cancel), null).show();

                            } else {
                                new AlertDialog.Builder(activity).setMessage(getString(R.string.kindly_sync_email))
                                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                            Intent intent = new Intent(activity, PreferencesActivity.class);
                                            startActivityForResult(intent, 111);
                                        })
                                        .setNegativeButton(getString(R.string.cancel), null).show();
                            }

                        } else {
                            sendEmail(deal_id, emailId);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void failure(APIError error) {

            }

        });
    }

    /**
     * Builds a ContactDetails whose email list holds exactly one entry with the given address.
     */
    private ContactDetails getContactDetails(String emailId) {
        ContactDetails contactDetails = new ContactDetails();
        ArrayList<Email> emails = new ArrayList<>();
        Email email = new Email();
        email.setEmail(emailId);
        emails.add(email);
        contactDetails.setEmails(emails);
        return contactDetails;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets stageId for the given tab. After 100 ms it reports the cached count for key pipelineId
     * + stageId to HomeActivity and fetches; skip is left unchanged.
     */
    public void loadDeals(Pipeline pipeline, int position) {
        this.stageId = "" + pipeline.getStages().get(position).getStageId();

        new Handler().postDelayed(() -> {
            ((HomeActivity) getActivity()).updateDealCount(CommonData.getTotalDealCount(pipeline.getPipelineId() + stageId));
            viewDeals(pipeline);
        }, 100);
    }

    public void setPipeline(Pipeline pipeline) {

    }

    /**
     * The filter flags are set to "0" before getFilters runs, so the composite filter keys inside
     * getFilters can overwrite them. Also stores the pipeline for later paging and refresh calls.
     */
    public void viewDeals(Pipeline pipeline) {
        new DealFiltersActivity();
        UserData userData = CommonData.getUserData();
        JsonArray userArray = new JsonArray();
        userArray.add(userData.getUserId());

        JsonArray groupUserArray = new JsonArray();
        groupUserArray.add(0);

        this.pipeline = pipeline;

        dealsParams = CommonData.getCommonParams(activity);
        dealsParams.put("access_token", userData.getAccessToken());
        dealsParams.put("business_owner_id", userData.getUserDetails().getBusinessOwnerId());
        dealsParams.put("domain", userData.getDomain());
        dealsParams.put("role", String.valueOf(userData.getRole()));
        dealsParams.put("user_id", userData.getUserId());
        dealsParams.put("device_type", "1");
        dealsParams.put("workflow_id", this.pipeline.getPipelineId());
        dealsParams.put("is_onboarding_complete", "1");
        dealsParams.put("getFollowersData", "0");
        dealsParams.put("filter_everyone", "0");
        dealsParams.put("filters", getFilters().toString());
        dealsParams.put("deal_stage", getStageArray().toString());

        // The same sf/ps window is also sent inside deal_stage through getStageArray.
        dealsParams.put("sf", String.valueOf(skip));
        dealsParams.put("ps", String.valueOf(LIMIT));
        // A range is sent only when a date filter exists; getDateRange reads entries 0 and 1, so
        // the list needs two calendars.
        if (CommonData.getDealDateFilter().size() > 0) {
            dealsParams.put("range_filter", getDateRange(CommonData.getDealDateFilter()).toString());
        }

        AppLog.v("Request Body View Deals", dealsParams.toString());

        RestClient.getApiInterface(activity).viewDeals(dealsParams).enqueue(new ResponseResolverArray<DealsResponse>(activity, false, true) {
            @Override
            public void success(DealsResponse dealsResponse) {
                if (swipeLayout.isRefreshing()) {
                    swipeLayout.setRefreshing(false);
                }
                llLoadMoreView.setVisibility(View.GONE);
                // On the first page the new data replaces the list; on later pages it is appended.
                if (skip == 0) {
                    deals.clear();
                }
                // getStageDeals also sets totalCount, so the count reported to HomeActivity and
                // cached next is the fresh one.
                deals.addAll(getStageDeals(dealsResponse.getData(), stageId));

                ((HomeActivity) activity).updateDealCount(totalCount);
                saveDealsInDb();

                dealsAdapter.notifyDataSetChanged();
                // Paging is re-enabled only while more deals remain: 40 loaded of 45 sets loading
                // true, but 45 of 45 leaves it false.
                if (deals.size() < totalCount) {
                    loading = true;
                }
                handleDeals();
            }

            @Override
            public void failure(APIError error) {
                // Undoes the scroll listener's increment so the same page is asked for again, e.g.
                // skip 20 goes back to 0. A first-page offset below LIMIT is left as it is.
                if (skip >= LIMIT) {
                    skip -= LIMIT;
                }
                loading = true;
                llLoadMoreView.setVisibility(View.GONE);
                if (swipeLayout.isRefreshing()) {
                    swipeLayout.setRefreshing(false);
                }
            }
        });

    }

    /**
     * The first ViewDeal whose stage id matches supplies the deals and totalCount. With no match
     * it returns an empty list and leaves totalCount unchanged.
     */
    private ArrayList<Deal> getStageDeals(ArrayList<ViewDeal> viewDeals, String stageId) {
        for (ViewDeal viewDeal : viewDeals) {
            if (viewDeal.getStageId().equalsIgnoreCase(stageId)) {
                totalCount = viewDeal.getDealCount();
                return viewDeal.getDeals();
            }
        }
        return new ArrayList<>();
    }

    /**
     * The placeholder shows exactly when the list is empty.
     */
    private void handleDeals() {
        if (deals.size() > 0) {
            placeholder.setVisibility(View.GONE);
        } else {
            placeholder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both bounds are converted from local to UTC millis through DateUtils; the end bound is the
     * second calendar plus MILLIS_1_DAY. On an exception the partly filled object is returned.
     */
    private JSONObject getDateRange(ArrayList<Calendar> calendars) {
        JSONObject dateRange = new JSONObject();
        try {
            dateRange.putOpt("start", DateUtils.getUTCMillisFromLocalMillis(calendars.get(0).getTimeInMillis()));
            // end of the selected day (one second before midnight)
            dateRange.putOpt("end", DateUtils.getUTCMillisFromLocalMillis(calendars.get(1).getTimeInMillis() + MILLIS_1_DAY));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateRange;
    }

    /**
     * Builds the filters object. user_ids always holds the current user. A default "All"
     * deal_score entry is added to the map from CommonData when that key is absent.
     */
    private JSONObject getFilters() {
        JSONObject filters = new JSONObject();
        try {
            UserData userData = CommonData.getUserData();
            JsonArray userIdsArray = new JsonArray();
            userIdsArray.add(userData.getUserId());
            filters.putOpt("user_ids", userIdsArray);
            JSONArray array;
            ArrayList<Generic> selectedList;
            HashMap<String, ArrayList<Generic>> dealFilters = CommonData.getDealFilters();
            if (dealFilters.get("deal_score") == null) {
                ArrayList<Generic> dealScores = new ArrayList<>();
                Generic generic1 = new Generic();
                generic1.setId("0.0");
                generic1.setName("All");
                generic1.setChosen(false);
                generic1.setTeamName(null);
                generic1.setSelected(false);
                dealScores.add(generic1);
                dealFilters.put("deal_score", dealScores);
            }
            Set<String> keySet = dealFilters.keySet();
            for (String key : keySet) {
                selectedList = dealFilters.get(key);
                array = new JSONArray();
                for (Generic generic2 : selectedList) {
                    if (generic2.getId() != null) {
                        try {
                            // Ids are parsed as floats and cut to ints, so "3.0" is sent as "3"
                            // and the default "0.0" as "0". Non-numeric ids are sent unchanged
                            // from the catch, and a null id sends the name instead.
                            int id = (int) (Float.parseFloat(generic2.getId()));
                            array.put("" + id);
                        } catch (Exception e) {
                            e.printStackTrace();
                            array.put("" + generic2.getId());
                        }
                    } else {
                        array.put("" + generic2.getName());
                    }
                }

                // keys of the form "name,type" select between users and followers
                if (key.contains(",")) {
                    // A key such as "owner,users" becomes "owner" with getFollowersData "0"; any
                    // other suffix sets it to "1". A first value of "everyone", in any case, sets
                    // filter_everyone to 1 and leaves that key out of the filters.
                    String[] filterKeys = key.split(",");
                    key = filterKeys[0];
                    if (filterKeys[1].equalsIgnoreCase("users")) {
                        dealsParams.put("getFollowersData", "0");
                    } else {
                        dealsParams.put("getFollowersData", "1");
                    }
                    if (array.length() > 0) {
                        if (array.get(0).toString().equalsIgnoreCase("everyone")) {
                            dealsParams.put("filter_everyone", "1");
                            filters.remove(key);
                            continue;
                        } else if (array.length() > 0) {
                            filters.putOpt(key, array.toString());
                        }
                    }
                } else if (array.length() > 0) {
                    // Plain keys are added only when they have values; each value is the JSON
                    // array serialized to a string.
                    filters.putOpt(key, array.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filters;
    }

    /**
     * Returns a one-element array carrying the stage id and the current window, e.g.
     * {"deal_stage_id":"12","sf":"20","ps":"20"}.
     */
    private JSONArray getStageArray() {
        JSONArray array = new JSONArray();
        JSONObject jsonStage = new JSONObject();
        try {
            jsonStage.putOpt("deal_stage_id", stageId);
            jsonStage.putOpt("sf", String.valueOf(skip));
            jsonStage.putOpt("ps", String.valueOf(LIMIT));
            array.put(jsonStage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }
}
