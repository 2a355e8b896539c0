/*
 * Shows one tab of a deal's detail screen in a single RecyclerView, picked by the position stored
 * in the fragment's arguments and read back in onCreate. The host DealDetailsActivity supplies the
 * deal id, the deal details, the All-tab filters and the plus button, so this fragment only works
 * inside that activity. loadData sends each tab to its fetch method, which posts a request built
 * from the stored user credentials. On success the page is appended to that tab's list, and a set
 * method builds the adapter once, refreshes it and calls handleData to switch the empty-state
 * view. Paging is driven by the scroll listener, which advances a per-tab skip or a date cursor,
 * with the loading flag stopping duplicate requests. Row callbacks open other screens, change
 * activity status, download files after a permission check, or show an SMS thread dialog.
 */
package com.ixdara.bulbul.fragment.dealTabs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.DealDetailsActivity;
import com.ixdara.bulbul.activity.EmailDetailsActivity;
import com.ixdara.bulbul.activity.HippoChatActivity;
import com.ixdara.bulbul.activity.NewTaskActivity;
import com.ixdara.bulbul.activity.NotesActivity;
import com.ixdara.bulbul.adapter.ActivityAdapter;
import com.ixdara.bulbul.adapter.AllAdapter;
import com.ixdara.bulbul.adapter.DealCallAdapter;
import com.ixdara.bulbul.adapter.DealEmailAdapter;
import com.ixdara.bulbul.adapter.DealHistoryAdapter;
import com.ixdara.bulbul.adapter.DealNotesAdapter;
import com.ixdara.bulbul.adapter.DealSMSAdapter;
import com.ixdara.bulbul.adapter.DealSMSDetailsAdapter;
import com.ixdara.bulbul.adapter.FileAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.fragment.BaseFragment;
import com.ixdara.bulbul.models.AllData;
import com.ixdara.bulbul.models.AllModel;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.DealDetail;
import com.ixdara.bulbul.models.DealFile;
import com.ixdara.bulbul.models.DealHistory;
import com.ixdara.bulbul.models.Email;
import com.ixdara.bulbul.models.HippoChatResponse;
import com.ixdara.bulbul.models.Phone;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.contacts.ContactModel;
import com.ixdara.bulbul.models.dealActivity.ActivityData;
import com.ixdara.bulbul.models.dealActivity.ActivityModel;
import com.ixdara.bulbul.models.dealCalls.DealCall;
import com.ixdara.bulbul.models.dealCalls.DealCallData;
import com.ixdara.bulbul.models.dealMessages.MessageData;
import com.ixdara.bulbul.models.dealMessages.MessageModel;
import com.ixdara.bulbul.models.dealNotes.DealNote;
import com.ixdara.bulbul.models.dealNotes.DealNotesResponse;
import com.ixdara.bulbul.models.dealSMS.DealSMS;
import com.ixdara.bulbul.models.dealSMS.DealSMSResponse;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.ResponseResolverArray;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.DateUtils;
import com.ixdara.bulbul.utility.ModelConverter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a list, a skip value and an adapter for every tab, but a given instance only fills those
 * of its own position. The one exception is the All tab and the Activity tab, whose paging state
 * and adapters cancelActivity resets together.
 */
public class DealTabsFragment extends BaseFragment {
    private FragmentActivity activity;
    /**
     * Tab id from the arguments, compared against the Constants.Tabs values in every switch that
     * dispatches loading, skip bookkeeping and empty-state text.
     */
    private int position;
    private LinearLayout llError, llLoadMoreView, llErrorAction;
    private TextView tvError, tvErrorAction, tvErrorActionAdd;
    private RecyclerView rvData;
    private SwipeRefreshLayout swipeParent;

    private DealDetail dealDetail;
    /**
     * The three item counters are scratch values for the scroll listener, overwritten on every
     * downward scroll.
     */
    private int dealId, pastVisiblesItems, visibleItemCount, totalItemCount;
    private MessageData messageData;
    private DealNotesResponse dealNotesResponse;
    private DealEmailAdapter dealEmailAdapter;
    private ArrayList<MessageModel> emails = new ArrayList<>();
    private ArrayList<DealNote> notes = new ArrayList<>();
    private ArrayList<DealCall> calls = new ArrayList<>();
    private ArrayList<ActivityModel> activities = new ArrayList<>();
    private ArrayList<AllModel> all = new ArrayList<>();
    private ArrayList<DealFile> files = new ArrayList<>();
    private ArrayList<DealHistory> dealHistory = new ArrayList<>();
    private ArrayList<DealSMS> dealSMSList = new ArrayList<>();
    private DealSMSResponse smsResponse;
    private DealNotesAdapter dealNotesAdapter;
    /**
     * A long because the All tab pages by a date cursor rather than an item count. It holds the
     * sorted date of the last loaded row, and 0 means start from the newest.
     */
    private long allSkip = 0;
    private DealCallData dealCallData;
    private DealCallAdapter dealCallAdapter;
    private DealSMSAdapter smsAdapter;
    private ActivityAdapter activityAdapter;
    private AllAdapter allAdapter;
    /**
     * Item offsets for the tabs that page by count. Each is advanced by 20 to match the fixed
     * limit of 20 sent with every request, and set back by 20 (never below 0) when a request
     * fails.
     */
    private int activitySkip = 0, noteSkip = 0, emailSkip = 0, callSkip = 0, smsSkip = 0;
    private FileAdapter fileAdapter;
    private DealHistoryAdapter dealHistoryAdapter;
    /**
     * True means that reaching the end of the list may start the next page. The scroll listener
     * sets it false before each request, and the response handlers set it true again only while
     * more items are expected.
     */
    private boolean loading = true;
    private ActivityData activityData;
    private static final int REQUEST_PERMISSIONS = 1;
    /**
     * Remembers the URL a download was asked for, because onRequestPermissionsResult gets no URL
     * and must download it once the permission is granted.
     */
    private String path;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The stored reference is later cast to DealDetailsActivity for the deal id, details,
        // filters and plus button, so any other host fails with a ClassCastException.
        this.activity = (FragmentActivity) activity;
    }

    /**
     * Puts the tab position in the arguments bundle instead of a field, because Android restores
     * fragment arguments when it recreates the fragment.
     */
    public static Fragment getInstance(int pos) {
        Bundle bundle = new Bundle();
        bundle.putInt("pos", pos);
        Fragment fragment = new DealTabsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the "pos" argument, so the fragment is expected to be created through getInstance.
        this.position = getArguments().getInt("pos");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_deal_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // Copied once from the host. dealDetail may still be null at this point, and loadData and
        // the row clicks read it again from the host while it is missing.
        dealId = ((DealDetailsActivity) activity).dealId;
        dealDetail = ((DealDetailsActivity) activity).dealDetail;
        // Passes true so the first load starts from offset 0 or the newest date.
        loadData(true);
        rvData.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls can start a new page, so scrolling back up never sends a
                // request.
                if (dy > 0) {
                    visibleItemCount = rvData.getLayoutManager().getChildCount();
                    totalItemCount = rvData.getLayoutManager().getItemCount();
                    pastVisiblesItems = ((LinearLayoutManager) rvData.getLayoutManager()).findFirstVisibleItemPosition();
                    if (loading) {
                        // Triggers when the last visible row reaches the end. For example, with 8
                        // rows on screen, the first at position 12 and 20 items in the adapter, 8
                        // + 12 = 20 >= 20 loads the next page.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            // Cleared before the request so that further scroll events during the
                            // 100 ms delay and the network call cannot queue the same page again.
                            loading = false;
                            if (position == Constants.Tabs.TAB_ALL) {
                                // For the All tab the next page is asked for by date: the last
                                // row's sorted date becomes the from_date of the next fetchAll.
                                allSkip = all.get(all.size() - 1).getSortedDate();
                            } else {
                                int skip = getCurrentSkip();
                                DealDetailsActivity activity = (DealDetailsActivity) DealTabsFragment.this.activity;
                                // Offsets move by one page of 20, for example noteSkip 20 becomes
                                // 40. For the Files and Timeline tabs, getCurrentSkip gives 0 and
                                // updateSkip has no case, so nothing is stored.
                                skip = skip + 20;
                                updateSkip(skip);
                            }

                            // The footer spinner is hidden again by every success and failure
                            // handler of the fetch methods.
                            llLoadMoreView.setVisibility(View.VISIBLE);

                            // Loads the page a little after the scroll event instead of inside the
                            // scroll callback. The false argument keeps the skip that was just
                            // advanced.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadData(false);
                                }
                            }, 100);

                        }
                    }
                }
            }
        });

        // Pull-to-refresh goes through loadData(true), which resets the tab's skip or cursor, so
        // the response replaces the list instead of appending to it.
        swipeParent.setOnRefreshListener(() -> loadData(true));
    }

    public int getPosition() {
        return position;
    }

    /**
     * Tabs are numbered 1 to 8 as below. showLoader true restarts from the first page by resetting
     * that tab's skip, while the scroll listener passes false to keep the advanced skip. Tabs 3 to
     * 7 need the deal details, which are read again from the host while missing; while they are
     * still null these tabs load nothing and only stop a running refresh.
     */
    public void loadData(boolean showLoader) {
        if (dealDetail == null)
            dealDetail = ((DealDetailsActivity) activity).dealDetail;
        if (dealDetail == null && position >= 3 && position <= 7 && swipeParent.isRefreshing())
            swipeParent.setRefreshing(false);
        switch (position) {
            case Constants.Tabs.TAB_ALL:
                if (showLoader) {
                    allSkip = 0;
                }
                fetchAll(true);
                break;
            case Constants.Tabs.TAB_NOTE:
                if (showLoader) {
                    noteSkip = 0;
                }
                fetchNotes(true);
                break;
            case Constants.Tabs.TAB_EMAIL:
                if (dealDetail == null)
                    return;
                if (showLoader) {
                    emailSkip = 0;
                }
                fetchEmails(true);
                break;
            case Constants.Tabs.TAB_SMS:
                if (dealDetail == null)
                    return;
                if (showLoader) {
                    smsSkip = 0;
                }
                fetchSMS(true);
                break;
            case Constants.Tabs.TAB_CALL:
                if (dealDetail == null)
                    return;
                if (showLoader) {
                    callSkip = 0;
                }
                fetchCalls(true);
                break;
            case Constants.Tabs.TAB_FILE:
                if (dealDetail == null)
                    return;
                // Files and Timeline come whole from the deal details, so paging is switched off
                // and any running refresh is stopped at once, without a request.
                loading = false;
                if (swipeParent.isRefreshing())
                    swipeParent.setRefreshing(false);
                // Replaces the field with the details' own list. The adapter built in setFiles
                // keeps the list it was first given.
                files = dealDetail.getFiles();
                setFiles();
                break;
            case Constants.Tabs.TAB_TIMELINE:
                if (dealDetail == null)
                    return;
                loading = false;
                if (swipeParent.isRefreshing())
                    swipeParent.setRefreshing(false);
                dealHistory = dealDetail.getDealHistory();
                setTimeline();
                break;
            case Constants.Tabs.TAB_ACTIVITY:
                if (showLoader) {
                    activitySkip = 0;
                }
                fetchActivities(true);
                break;
        }
    }

    /**
     * Reads the offset of the current tab. All, Files and Timeline have no case and return 0.
     */
    private int getCurrentSkip() {
        int skip = 0;
        switch (position) {
            case Constants.Tabs.TAB_NOTE:
                skip = noteSkip;
                break;
            case Constants.Tabs.TAB_EMAIL:
                skip = emailSkip;
                break;
            case Constants.Tabs.TAB_SMS:
                skip = smsSkip;
                break;
            case Constants.Tabs.TAB_CALL:
                skip = callSkip;
                break;
            case Constants.Tabs.TAB_ACTIVITY:
                skip = activitySkip;
                break;
        }

        return skip;
    }

    // Sets the skip of the current tab to the given new value
    private void updateSkip(int skip) {
        // The scroll listener never reaches the TAB_ALL case, because that tab stores a date
        // cursor in allSkip directly.
        switch (position) {
            case Constants.Tabs.TAB_ALL:
                allSkip = skip;
                break;
            case Constants.Tabs.TAB_NOTE:
                noteSkip = skip;
                break;
            case Constants.Tabs.TAB_EMAIL:
                emailSkip = skip;
                break;
            case Constants.Tabs.TAB_SMS:
                smsSkip = skip;
                break;
            case Constants.Tabs.TAB_CALL:
                callSkip = skip;
                break;
            case Constants.Tabs.TAB_ACTIVITY:
                activitySkip = skip;
                break;
        }
    }

    /**
     * Flags sent as info_to_send so that the All-tab response includes every kind of entry:
     * activities, history, notes, attachments, emails, call logs and SMS.
     */
    private JSONObject getInfoToSend() {
        JSONObject infoToSend = new JSONObject();
        try {
            infoToSend.putOpt("ACTIVITY", true);
            infoToSend.putOpt("DEAL_HISTORY", true);
            infoToSend.putOpt("NOTES", true);
            infoToSend.putOpt("ATTACHMENT", true);
            infoToSend.putOpt("EMAILS", true);
            infoToSend.putOpt("CALL_LOGS", true);
            infoToSend.putOpt("SMS", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return infoToSend;
    }

    /**
     * Restarts the All tab from the newest date without a loader. Clearing the list first also
     * empties it on screen before the response arrives, provided the adapter is notified.
     */
    public void refreshTimelines() {
        allSkip = 0;
        all.clear();
        fetchAll(false);
    }

    /**
     * Requests 20 All-tab entries older than allSkip, restricted by the host's current
     * dealTabFilters. showLoader is passed on to ResponseResolverArray.
     */
    private void fetchAll(boolean showLoader) {
        UserData userData = CommonData.getUserData();
        CommonParams.Builder builder = new CommonParams.Builder(activity)
                .add("deal_id", dealId)
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("access_token", userData.getAccessToken())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId());
        DealDetailsActivity activity = (DealDetailsActivity) this.activity;
        builder.add("limit", 20);
        // Holds 0 on the first page and the sorted date of the last row afterwards (see the scroll
        // listener).
        builder.add("from_date", allSkip);
        builder.add("info_to_send", getInfoToSend());
        builder.add("filter_ids", ((DealDetailsActivity) this.activity).dealTabFilters);
        builder.add("device_type", "1");
        CommonParams params = builder.build();
        RestClient.getApiInterface(this.activity).getAll(params.getMap()).enqueue(new ResponseResolverArray<AllData>(this.activity, showLoader, true) {
            @Override
            public void success(AllData allData) {
                try {
                    if (swipeParent.isRefreshing())
                        swipeParent.setRefreshing(false);
                    // This tab has no total count, so only an empty page ends paging. Any
                    // non-empty page lets the next scroll to the end ask again.
                    if (allData.getData().size() == 0)
                        loading = false;
                    else
                        loading = true;
                    llLoadMoreView.setVisibility(View.GONE);
                    // A first page or a refresh replaces the list; later pages are appended.
                    if (allSkip == 0)
                        all.clear();
                    all.addAll(allData.getData());
                    setAllData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
                // The date cursor is left where it is, so the next scroll to the end retries the
                // same from_date.
                loading = true;
                llLoadMoreView.setVisibility(View.GONE);
                if (swipeParent.isRefreshing())
                    swipeParent.setRefreshing(false);
            }
        });
    }

    private void setAllData() {
        // getAllProcessedData reorders and returns the same list object, so the adapter that was
        // built on all keeps seeing the current rows. Because every page is re-sorted with the
        // rows before it, scheduled rows from later pages move above earlier past rows.
        all = getAllProcessedData(all);
        // Built once per list instance. cancelActivity nulls it after replacing all with a new
        // list, so that a fresh adapter is bound to the new list.
        if (allAdapter == null) {
            allAdapter = new AllAdapter(activity, all, dealId, new AllAdapter.OnDataRowClickListener() {
                @Override
                public void onRowClick(int pos) {
                    if (dealDetail == null)
                        dealDetail = ((DealDetailsActivity) activity).dealDetail;
                    if (dealDetail == null)
                        return;
                    Intent intent = new Intent(activity, NewTaskActivity.class);
                    // Turns the All-tab row into an ActivityModel for the edit screen. The result
                    // comes back to the host activity, because the host's startActivityForResult
                    // is used.
                    intent.putExtra("activity", ModelConverter.getInstance().getActivityFromAllTab(all.get(pos)));
                    intent.putExtra("deal_details", dealDetail.getDealData());

                    activity.startActivityForResult(intent, Constants.RequestCodes.REQUEST_EDIT_ACTIVITY);
                }

                @Override
                public void showActivity(int pos) {
                    if (dealDetail == null)
                        dealDetail = ((DealDetailsActivity) activity).dealDetail;
                    if (dealDetail == null)
                        return;
                    ActivityModel activityModel = ModelConverter.getInstance().getActivityFromAllTab(all.get(pos));
                    // Activities with label 5 carry chat details as JSON in their notes and open
                    // the chat screen. All other labels open the activity in view mode.
                    if (activityModel.getActivityLabel() == 5) {
                        getHippoConversation(activityModel.getActivityNotes());
                    } else {
                        Intent intent = new Intent(activity, NewTaskActivity.class);
                        intent.putExtra("activity", activityModel);
                        intent.putExtra("deal_details", dealDetail.getDealData());
                        intent.putExtra("view_activity", true);
                        activity.startActivityForResult(intent, Constants.RequestCodes.REQUEST_EDIT_ACTIVITY);
                    }
                }

                @Override
                public void onMarkComplete(int pos) {
                    ActivityModel activityModel = ModelConverter.getInstance().getActivityFromAllTab(all.get(pos));
                    // true tells markActivityComplete to update the row in all and refresh
                    // allAdapter on success.
                    markActivityComplete(activityModel, pos, true);
                }

                @Override
                public void onCancel(int pos) {
                    ActivityModel activityModel = ModelConverter.getInstance().getActivityFromAllTab(all.get(pos));
                    cancelActivity(activityModel, pos, true);
                }


                @Override
                public void onEmailClick(int pos, String threadId) {
                    Intent intent = new Intent(activity, EmailDetailsActivity.class);
                    intent.putExtra("thread_id", threadId);
                    // The message id and owner are taken from the row itself, while the thread id
                    // comes from the adapter callback.
                    intent.putExtra("messageId", all.get(pos).getMessageId());
                    intent.putExtra("deal_id", dealId);
                    intent.putExtra("user_id", all.get(pos).getUserId());
                    startActivityForResult(intent, Constants.RequestCodes.REQUEST_THREAD_DETAILS);
                }

                @Override
                public void onNoteClick(int pos) {
                    Intent intent = new Intent(activity, NotesActivity.class);
                    intent.putExtra("note_details", all.get(pos).getTitle());
                    startActivity(intent);
                }

                @Override
                public void onDownload(String url) {
                    // Stored before the permission check so that the download can still run after
                    // the permission dialog returns.
                    path = url;
                    checkPermissions(url);
                }

                @Override
                public void onSMSClick(int pos) {
                    // Rebuilds only the fields the dialog needs: the channel id for the thread
                    // request and the direction and numbers for its title.
                    DealSMS sms = generateDealSMS(all.get(pos));
                    showSmsDetailsPopup(sms);
                }
            });
            rvData.setAdapter(allAdapter);
        }
        // When the adapter was just created, this check is also true, so a notify follows
        // setAdapter at no cost. When another adapter is attached, the All adapter is put back.
        if (rvData.getAdapter() instanceof AllAdapter)
            allAdapter.notifyDataSetChanged();
        else
            rvData.setAdapter(allAdapter);
        // Shows the empty-state view only when the All list has no rows after processing.
        handleData(all.size() > 0);
    }

    /**
     * Loads every message of one SMS channel into the dialog's list. Nothing is changed on failure
     * or on an empty result, so the dialog keeps an empty list.
     */
    private void fetchSMSDetails(String channelId, RecyclerView recyclerView) {
        UserData userData = CommonData.getUserData();
        CommonParams params = new CommonParams.Builder(activity)
                .add("access_token", userData.getAccessToken())
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("channel_id", channelId)
                .add("device_type", "1")
                .build();
        RestClient.getApiInterface(activity).fetchSMSDetails(params.getMap()).enqueue(new ResponseResolverArray<DealSMSResponse>(activity, false, true) {
            @Override
            public void success(DealSMSResponse dealSMSResponse) {
                ArrayList<DealSMS> smsList = dealSMSResponse.getData();
                if (smsList.size() > 0) {
                    // Reverses the server order in place, so the message returned first ends up at
                    // the bottom. That bottom row is where the list is scrolled to below.
                    Collections.reverse(smsList);
                    ArrayList<DealSMS> smsArrayList = attachHeadersToSMS(smsList);
                    recyclerView.setLayoutManager(new LinearLayoutManager(activity));
                    DealSMSDetailsAdapter adapter = new DealSMSDetailsAdapter(activity, smsArrayList);
                    recyclerView.setAdapter(adapter);
                    // Jumps to the last message so that the end of the thread is visible when the
                    // dialog opens.
                    recyclerView.scrollToPosition(smsArrayList.size() - 1);
                }
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }


    /**
     * The other fields of the new DealSMS keep their defaults. Only the id, body, channel,
     * direction and numbers are copied from the row.
     */
    private DealSMS generateDealSMS(AllModel model) {
        DealSMS sms = new DealSMS();
        sms.setId(model.getId());
        sms.setBody(model.getBody());
        sms.setChannelId(model.getChannelId());
        sms.setDirection(model.getDirection());
        sms.setToPhoneNumber(model.getToPHoneNumber());
        sms.setFromPhoneNumber(model.getFromPhoneNumber());
        return sms;
    }

    private String getDealSMSDetailsTitle(DealSMS sms) {
        // For an outbound message the other party is the recipient, otherwise the sender, so the
        // dialog title always shows the other party's number.
        if (sms.getDirection().equalsIgnoreCase("Outbound")) {
            return sms.getToPhoneNumber();
        } else {
            return sms.getFromPhoneNumber();
        }
    }

    /**
     * Fills the whole window and has no system title bar. The custom title and close button come
     * from the layout.
     */
    private void showSmsDetailsPopup(DealSMS sms) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.layout_deal_sms_details);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        ImageView ivClose = dialog.findViewById(R.id.ivClose);
        RecyclerView rvData = dialog.findViewById(R.id.rvData);

        ivClose.setOnClickListener(v -> dialog.dismiss());

        tvTitle.setText(getDealSMSDetailsTitle(sms));
        // Started before show, and the request fills the dialog's list whenever the response
        // arrives. A failed request leaves the dialog open with an empty list.
        fetchSMSDetails(sms.getChannelId(), rvData);
        dialog.show();
    }

    /**
     * Gives each message a day label and marks only the first message of each run with the same
     * label as showing it. It relies on the list already being ordered, as after the reverse in
     * fetchSMSDetails.
     */
    private ArrayList<DealSMS> attachHeadersToSMS(ArrayList<DealSMS> smsArrayList) {
        String today = DateUtils.getDateFromMillis(Calendar.getInstance().getTimeInMillis(), "yyyy-MM-dd");

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        String yesterday = DateUtils.getDateFromMillis(calendar.getTimeInMillis(), "yyyy-MM-dd");

        for (int i = 0; i < smsArrayList.size(); i++) {
            String createdAt = smsArrayList.get(i).getCreatedAt();
            // Takes the text before the first "T" of createdAt as the day, and compares it as a
            // yyyy-MM-dd string with today and yesterday as DateUtils formats them.
            String[] createdAtArray = createdAt.split("T");
            String date = createdAtArray[0];

            if (date.equalsIgnoreCase(today)) {
                smsArrayList.get(i).setHeader("Today");
            } else if (date.equalsIgnoreCase(yesterday)) {
                smsArrayList.get(i).setHeader("Yesterday");
            } else {
                // Days other than today and yesterday are reformatted from yyyy-MM-dd to dd MMMM
                // yyyy by DateUtils.
                String formattedDate = DateUtils.getDate(date, "yyyy-MM-dd", "dd MMMM yyyy");
                smsArrayList.get(i).setHeader(formattedDate);
            }
            // Shows the header on the first message and wherever the label changes. For example,
            // labels Yesterday, Yesterday, Today show the header on the first and third messages.
            if (i == 0) {
                smsArrayList.get(i).setShowHeader(true);
            } else if (smsArrayList.get(i).getHeader().equalsIgnoreCase(smsArrayList.get(i - 1).getHeader())) {
                smsArrayList.get(i).setShowHeader(false);
            } else {
                smsArrayList.get(i).setShowHeader(true);
            }
        }

        return smsArrayList;
    }

    /**
     * Moves scheduled entries ahead of past ones and marks the first entry of each group as
     * showing its header. It clears and refills the list it is given and returns that same object.
     */
    private ArrayList<AllModel> getAllProcessedData(ArrayList<AllModel> list) {
        ArrayList<AllModel> upcomingAll = new ArrayList<>();
        ArrayList<AllModel> pastAll = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            AllModel model = list.get(i);
            long date = model.getDate();
            long toDay = Calendar.getInstance().getTimeInMillis();
            // Status 1 always counts as past, whatever the date. Other entries count as scheduled
            // only if their date is later than the current time in milliseconds.
            if (model.getActivityStatus() == 1) {
                model.setHeader(activity.getString(R.string.past));
                pastAll.add(model);
            } else if (date > toDay) {
                model.setHeader(activity.getString(R.string.scheduled));
                upcomingAll.add(model);
            } else {
                model.setHeader(activity.getString(R.string.past));
                pastAll.add(model);
            }
        }

        // The relative order inside each group is kept. For example, past A, future B, future C
        // becomes B, C, A.
        list.clear();
        list.addAll(upcomingAll);
        list.addAll(pastAll);

        // Shows the header on the first entry and wherever the label changes. For B, C, A this is
        // B (scheduled) and A (past).
        for (int i = 0; i < list.size(); i++) {
            if (i == 0) {
                list.get(i).setShowHeader(true);
            } else if (list.size() == 1) {
                list.get(i).setShowHeader(true);
            } else if (list.get(i).getHeader().equalsIgnoreCase(list.get(i - 1).getHeader())) {
                list.get(i).setShowHeader(false);
            } else {
                list.get(i).setShowHeader(true);
            }
        }

        return list;
    }

    /**
     * Attaches a vertical LinearLayoutManager, which the scroll listener relies on when it casts
     * to LinearLayoutManager for findFirstVisibleItemPosition.
     */
    private void initViews(View view) {
        tvError = view.findViewById(R.id.tvError);
        rvData = view.findViewById(R.id.rvData);
        llLoadMoreView = view.findViewById(R.id.llLoadMoreView);
        swipeParent = view.findViewById(R.id.swipeParent);
        llError = view.findViewById(R.id.llError);
        tvErrorAction = view.findViewById(R.id.tvErrorAction);
        llErrorAction = view.findViewById(R.id.llErrorAction);
        tvErrorActionAdd = view.findViewById(R.id.tvErrorActionAdd);

        rvData.setLayoutManager(new LinearLayoutManager(activity));
    }

    /**
     * Shows the empty-state block when hasData is false. For the tabs handled here it also sets
     * that tab's message and tells the host whether its plus button is shown.
     */
    private void handleData(boolean hasData) {
        if (hasData)
            llError.setVisibility(View.GONE);
        else
            llError.setVisibility(View.VISIBLE);
        switch (position) {
            case Constants.Tabs.TAB_ALL:
                tvError.setText(getString(R.string.no_timelines));
                llErrorAction.setVisibility(View.GONE);
                ((DealDetailsActivity) activity).handlePlusVisibility(View.GONE);
                break;
            case Constants.Tabs.TAB_NOTE:
                // The string resources carry a "1$" placeholder, which is replaced by the plural
                // and singular names the module settings give for notes.
                String error = getString(R.string.no_notes_to_display).replace("1$", CommonData.getModuleSettings().getDealNotes().getPrural());
                tvError.setText(error);
                llErrorAction.setVisibility(View.GONE);
                String noteTitle = getString(R.string.tap_plus_to_add_note).replace("1$", CommonData.getModuleSettings().getDealNotes().getValue());
                tvErrorAction.setText(noteTitle);
                ((DealDetailsActivity) activity).handlePlusVisibility(View.VISIBLE);
                break;
            case Constants.Tabs.TAB_EMAIL:
                String emailErrorTitle = getString(R.string.no_email_to_display);
                tvError.setText(emailErrorTitle);
                llErrorAction.setVisibility(View.GONE);
                String emailErrorText = getString(R.string.tap_plus_to_send_email);
                tvErrorAction.setText(emailErrorText);
                ((DealDetailsActivity) activity).handlePlusVisibility(View.VISIBLE);
                break;
            case Constants.Tabs.TAB_SMS:
                String smsErrorTitle = getString(R.string.no_messages_found);
                tvError.setText(smsErrorTitle);
                String smsErrorText = getString(R.string.tap_plus_send_message);
                tvErrorAction.setText(smsErrorText);
                ((DealDetailsActivity) activity).handlePlusVisibility(View.VISIBLE);
                if (((DealDetailsActivity) activity).canSendSMS())
                    llErrorAction.setVisibility(View.GONE);
                else
                    llErrorAction.setVisibility(View.GONE);

                break;
            case Constants.Tabs.TAB_CALL:
                String callErrorTitle = getString(R.string.no_calls);
                tvError.setText(callErrorTitle);
                llErrorAction.setVisibility(View.GONE);
                ((DealDetailsActivity) activity).handlePlusVisibility(View.GONE);
                break;
            case Constants.Tabs.TAB_FILE:
                // For files, the literal words "Files" and "File" in the resources are swapped for
                // the names configured in the module settings.
                String fileErrorTitle = getString(R.string.no_files_found).replace("Files", CommonData.getModuleSettings().getDealFile().getPrural());
                tvError.setText(fileErrorTitle);
                llErrorAction.setVisibility(View.GONE);
                String fileErrorText = getString(R.string.tap_plus_upload_file).replace("File", CommonData.getModuleSettings().getDealFile().getValue());
                tvErrorAction.setText(fileErrorText);
                ((DealDetailsActivity) activity).handlePlusVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Expects the note to be JSON with a "url" field. Its query parameters give the chat key,
     * user, agent flag and channel that are sent on with the current user's credentials. A parse
     * error is printed and no request is sent.
     */
    private void getHippoConversation(String note) {
        try {
            JSONObject object = new JSONObject(note);
            String urlFromAddress = object.getString("url");

            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
            // Without this, UrlQuerySanitizer only reads parameters registered beforehand, and
            // every getValue here would return null.
            sanitizer.setAllowUnregisteredParamaters(true);
            sanitizer.parseUrl(urlFromAddress);
            String appKey = sanitizer.getValue("app_secret_key");
            String userId = sanitizer.getValue("user_id");
            String agent = sanitizer.getValue("is_agent");
            String channelId = sanitizer.getValue("channel_id");
            UserData userData = CommonData.getUserData();
            CommonParams params = new CommonParams.Builder(activity)
                    .add("access_token", userData.getAccessToken())
                    .add("user_id", userData.getUserId())
                    .add("role", userData.getRole())
                    .add("domain", userData.getDomain())
                    .add("app_secret_key", appKey)
                    .add("channel_id", channelId)
                    .add("hippo_user_id", userId)
                    .add("is_agent", agent)
                    .add("url", urlFromAddress)
                    .add("page_start", 0)
                    .add("page_end", 49)
                    .add("device_type", "1")
                    .build();
            // Asks for the range page_start 0 to page_end 49 of the conversation. On success the
            // response is converted to HippoChatResponse and passed to the chat screen as an
            // extra.
            RestClient.getApiInterface(activity).getHippoChat(params.getMap()).enqueue(new ResponseResolver<BaseModel>(activity, true, true) {
                @Override
                public void success(BaseModel baseModel) {
                    try {
                        HippoChatResponse chatResponse = baseModel.toResponseModel(HippoChatResponse.class);
                        Intent intent = new Intent(activity, HippoChatActivity.class);
                        intent.putExtra("hippo_chat_response", chatResponse);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(APIError error) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string for a missing deal, contact or id, so that markActivityComplete can
     * leave contact_id out of the request.
     */
    private String getContactId() {
        if (dealDetail == null)
            return "";
        if (dealDetail.getDealData().getContactDetails() == null)
            return "";
        if (dealDetail.getDealData().getContactDetails().getId() == null)
            return "";
        return dealDetail.getDealData().getContactDetails().getId();
    }

    /**
     * The same empty-string rule for organization_id. The deal data itself is assumed present
     * whenever dealDetail is set.
     */
    private String getOrganizationId() {
        if (dealDetail == null)
            return "";
        if (dealDetail.getDealData().getOrganizationId() == null)
            return "";
        return dealDetail.getDealData().getOrganizationId();
    }


    /**
     * Sends the activity back with status 1 and the current time as its date, together with its
     * existing title, notes, assignee and type. On success only the local row is updated, without
     * a refetch.
     */
    private void markActivityComplete(ActivityModel activityModel, int pos, boolean isFromAll) {
        UserData userData = CommonData.getUserData();
        CommonParams.Builder builder = new CommonParams.Builder(activity)
                .add("access_token", userData.getAccessToken())
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("activity_id", activityModel.getActivityId())
                .add("activity_label", activityModel.getActivityLabel())
                .add("activity_status", 1)
                .add("activity_title", activityModel.getActivityTitle())
                .add("duration", 10)
                .add("date", Calendar.getInstance().getTimeInMillis())
                .add("notes", activityModel.getActivityNotes())
                .add("deal_id", dealId)
                .add("assign_to", activityModel.getAssignTo())
                .add("activity_type", activityModel.getActivityType());

        String contactId = getContactId();

        // contact_id and organization_id are only added when the deal has them. An empty value
        // means the parameter is left out.
        if (!contactId.isEmpty())
            builder.add("contact_id", contactId);

        String organizationId = getOrganizationId();

        if (!organizationId.isEmpty())
            builder.add("organization_id", organizationId);

        // A non-empty address is wrapped as {"address": ...} in customFields; otherwise the
        // literal "{}" is sent.
        String address = activityModel.getAddress();
        if (!address.isEmpty()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.putOpt("address", address);
                builder.add("customFields", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else
            builder.add("customFields", "{}");
        CommonParams params = builder.build();
        RestClient.getApiInterface(activity).changeTaskStatus(params.getMap()).enqueue(new ResponseResolver<BaseModel>(activity, true, true) {
            @Override
            public void success(BaseModel baseModel) {
                if (isFromAll) {
                    // Status 1 makes the row sort as past the next time the list is processed.
                    // Only the adapter is notified here, so the row keeps its place until then.
                    all.get(pos).setActivityStatus(1);
                    allAdapter.notifyDataSetChanged();
                } else {
                    activities.get(pos).setActivityStatus(1);
                    activityAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * Sends the activity with status 2, keeping its own date and calendar event id. Unlike
     * completion, a success reloads the originating tab from its first page.
     */
    private void cancelActivity(ActivityModel activityModel, int pos, boolean isFromAll) {
        UserData userData = CommonData.getUserData();
        CommonParams params = new CommonParams.Builder(activity)
                .add("access_token", userData.getAccessToken())
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("activity_id", activityModel.getActivityId())
                .add("activity_label", activityModel.getActivityLabel())
                .add("activity_status", 2)
                .add("activity_title", activityModel.getActivityTitle())
                .add("duration", 10)
                .add("date", activityModel.getDate())
                .add("calender_event_id", activityModel.getCalenderEventId())
                .add("notes", activityModel.getActivityNotes())
                .add("deal_id", dealId)
                .add("device_type", "1")
                .build();
        RestClient.getApiInterface(activity).changeTaskStatus(params.getMap()).enqueue(new ResponseResolver<BaseModel>(activity, true, true) {
            @Override
            public void success(BaseModel baseModel) {
                // Both the All and Activity state are reset, since a cancelled activity can appear
                // in either. The lists are replaced with new objects, so the adapters are dropped
                // and rebuilt on the new lists by the next set call.
                allSkip = 0;
                all = new ArrayList<>();
                activitySkip = 0;
                activities = new ArrayList<>();
                activityData = null;
                allAdapter = null;
                activityAdapter = null;

                // Only the tab the cancel came from is refetched. The other tab's state stays
                // reset until that tab loads again.
                if (isFromAll) {
                    fetchAll(true);
                } else {
                    fetchActivities(true);
                }
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * Below Android 6.0 storage permission is granted at install time, so the download starts at
     * once. From 6.0 on it is checked at runtime first.
     */
    private void checkPermissions(String url) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            download(url);
        } else {
            // 0 is PackageManager.PERMISSION_GRANTED.
            boolean hasPermission = PermissionChecker.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0;
            if (!hasPermission) {
                // Asks through the fragment, so the answer arrives in this fragment's
                // onRequestPermissionsResult together with REQUEST_PERMISSIONS.
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS);
            } else {
                download(url);
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since one permission was asked for. A denial or an
        // empty result does nothing, and path stays set.
        if (requestCode == REQUEST_PERMISSIONS && grantResults != null && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                download(path);
            }
        }
    }

    /**
     * Hands the URL to the system DownloadManager, which downloads over Wi-Fi or mobile data and
     * notifies when finished. Every download, whether from a file row or a call, is saved in the
     * public Downloads folder under the same fixed name.
     */
    private void download(String url) {
        Toast.makeText(activity, "Downloading...", Toast.LENGTH_LONG).show();
        DownloadManager downloadmanager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setTitle("Downloading...");
        request.setDescription("Downloading Bulbul recording");
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "bulbul_recording.mp3");
        request.setMimeType("*/*");
        downloadmanager.enqueue(request);
    }

    /**
     * Requests 20 activities from activitySkip onward. The response is parsed into ActivityData,
     * whose count is used by setActivities to decide whether more pages remain.
     */
    private void fetchActivities(boolean showLoader) {
        UserData userData = CommonData.getUserData();
        CommonParams.Builder builder = new CommonParams.Builder(this.activity)
                .add("deal_id", dealId)
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("access_token", userData.getAccessToken())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId());
        DealDetailsActivity activity = (DealDetailsActivity) this.activity;
        builder.add("limit", 20);
        // 0 on a fresh load. The scroll listener raises it by 20 before each following page.
        builder.add("skip", activitySkip);
        builder.add("device_type", "1");
        CommonParams params = builder.build();
        RestClient.getApiInterface(this.activity).getDealActivities(params.getMap()).enqueue(new ResponseResolver<BaseModel>(this.activity, showLoader, true) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    if (swipeParent.isRefreshing())
                        swipeParent.setRefreshing(false);
                    llLoadMoreView.setVisibility(View.GONE);

                    activityData = baseModel.toResponseModel(ActivityData.class);
                    if (activitySkip == 0)
                        activities.clear();
                    activities.addAll(activityData.getData());
                    setActivities();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
                loading = true;
                // Undoes the advance made by the scroll listener so that the same page is asked
                // for again. For example, 40 becomes 20, and 0 stays 0.
                activitySkip = Math.max(0, activitySkip - 20);
                llLoadMoreView.setVisibility(View.GONE);
                if (swipeParent.isRefreshing())
                    swipeParent.setRefreshing(false);
            }
        });
    }

    private void setActivities() {
        // Paging stays on only while fewer rows are loaded than the server's count. With a count
        // of 45, 40 loaded rows give true, and 45 leave the flag false as the scroll listener set
        // it.
        if (activities.size() < activityData.getCount())
            loading = true;
        // getProcessedData reorders the same list object in place, so the adapter built on
        // activities keeps seeing the current rows.
        activities = getProcessedData(activities);
        if (activityAdapter == null) {
            activityAdapter = new ActivityAdapter(activity, activities, new ActivityAdapter.OnRowClickListener() {
                @Override
                public void onRowClick(int pos) {
                    if (dealDetail == null)
                        dealDetail = ((DealDetailsActivity) activity).dealDetail;
                    if (dealDetail == null)
                        return;
                    Intent intent = new Intent(activity, NewTaskActivity.class);
                    intent.putExtra("activity", activities.get(pos));
                    intent.putExtra("deal_details", dealDetail.getDealData());
                    // Started on the host, so the REQUEST_EDIT_ACTIVITY result is delivered to the
                    // host activity rather than to this fragment.
                    activity.startActivityForResult(intent, Constants.RequestCodes.REQUEST_EDIT_ACTIVITY);
                }

                @Override
                public void onMarkComplete(int pos) {
                    markActivityComplete(activities.get(pos), pos, false);
                }

                @Override
                public void onCancel(int pos) {
                    cancelActivity(activities.get(pos), pos, false);
                }

                @Override
                public void showActivity(int pos) {
                    if (dealDetail == null)
                        dealDetail = ((DealDetailsActivity) activity).dealDetail;
                    if (dealDetail == null)
                        return;
                    if (activities.get(pos).getActivityLabel() == 5) {
                        getHippoConversation(activities.get(pos).getActivityNotes());
                    } else {
                        Intent intent = new Intent(activity, NewTaskActivity.class);
                        intent.putExtra("activity", activities.get(pos));
                        intent.putExtra("deal_details", dealDetail.getDealData());
                        intent.putExtra("view_activity", true);
                        // Viewing uses plain startActivity, so no result comes back, unlike the
                        // edit path in onRowClick.
                        startActivity(intent);
                    }
                }
            });
            rvData.setAdapter(activityAdapter);
        } else {
            if (rvData.getAdapter() instanceof ActivityAdapter)
                activityAdapter.notifyDataSetChanged();
            else
                rvData.setAdapter(activityAdapter);
        }
        boolean hasData = activities.size() > 0;
        handleData(hasData);
    }

    /**
     * Same split as getAllProcessedData for activity rows: status 1 or a date not in the future
     * goes to past, later dates go to scheduled, scheduled ones come first, and headers show where
     * the label changes.
     */
    private ArrayList<ActivityModel> getProcessedData(ArrayList<ActivityModel> list) {
        ArrayList<ActivityModel> upcomingActivities = new ArrayList<>();
        ArrayList<ActivityModel> pastActivities = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            ActivityModel model = list.get(i);
            long date = model.getDate();
            long toDay = Calendar.getInstance().getTimeInMillis();
            if (model.getActivityStatus() == 1) {
                model.setHeader(activity.getString(R.string.past));
                pastActivities.add(model);
            } else if (date > toDay) {
                model.setHeader(activity.getString(R.string.scheduled));
                upcomingActivities.add(model);
            } else {
                model.setHeader(activity.getString(R.string.past));
                pastActivities.add(model);
            }
        }

        list.clear();
        list.addAll(upcomingActivities);
        list.addAll(pastActivities);

        for (int i = 0; i < list.size(); i++) {
            if (i == 0) {
                list.get(i).setShowHeader(true);
            } else if (list.size() == 1) {
                list.get(i).setShowHeader(true);
            } else if (list.get(i).getHeader().equalsIgnoreCase(list.get(i - 1).getHeader())) {
                list.get(i).setShowHeader(false);
            } else {
                list.get(i).setShowHeader(true);
            }
        }

        return list;
    }

    /**
     * Returns an empty ContactModel when the deal has no contact, so callers can read its email
     * list without a null check on the contact. dealDetail itself must already be set.
     */
    private ContactModel getContactDetails() {
        ContactModel model = dealDetail.getDealData().getContactDetails();
        if (model == null)
            return new ContactModel();
        return model;
    }

    private void fetchEmails(boolean showLoader) {
        // A contact with no email list, or an empty one, shows the empty Email tab directly,
        // without any request.
        ArrayList<Email> emailArrayList = getContactDetails().getEmails();
        if (emailArrayList == null) {
            emails = new ArrayList<>();
            setEmails();
            return;
        } else {
            if (emailArrayList.size() == 0) {
                emails = new ArrayList<>();
                setEmails();
                return;
            }
        }
        UserData userData = CommonData.getUserData();
        CommonParams.Builder builder = new CommonParams.Builder(this.activity)
                .add("deal_id", dealId)
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("access_token", userData.getAccessToken())
                .add("next_page_token", "0");
        DealDetailsActivity activity = (DealDetailsActivity) this.activity;
        builder.add("limit", 20);
        builder.add("skip", emailSkip);
        builder.add("device_type", "1");
        CommonParams params = builder.build();
        RestClient.getApiInterface(this.activity).getDealEmails(params.getMap()).enqueue(new ResponseResolver<BaseModel>(this.activity, showLoader, true) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    if (swipeParent.isRefreshing())
                        swipeParent.setRefreshing(false);
                    llLoadMoreView.setVisibility(View.GONE);
                    messageData = baseModel.toResponseModel(MessageData.class);
                    if (emailSkip == 0)
                        emails.clear();
                    emails.addAll(messageData.getMessages());
                    setEmails();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
                loading = true;
                // Undoes the skip advance so that the next scroll to the end asks for the same
                // page again.
                emailSkip = Math.max(0, emailSkip - 20);
                llLoadMoreView.setVisibility(View.GONE);
                if (swipeParent.isRefreshing())
                    swipeParent.setRefreshing(false);
            }
        });
    }

    private void setEmails() {
        if (swipeParent.isRefreshing())
            swipeParent.setRefreshing(false);
        // On the no-email path no response has been parsed, so a default MessageData is used for
        // its count.
        if (messageData == null)
            messageData = new MessageData();
        // More pages are expected only while fewer emails are loaded than the response's count.
        if (emails.size() < messageData.getCount()) {
            loading = true;
        }
        if (dealEmailAdapter == null) {
            dealEmailAdapter = new DealEmailAdapter(activity, emails, (pos, threadId) -> {
                Intent intent = new Intent(activity, EmailDetailsActivity.class);
                intent.putExtra("thread_id", threadId);
                intent.putExtra("deal_id", dealId);
                intent.putExtra("messageId", emails.get(pos).getMessageId());
                intent.putExtra("user_id", emails.get(pos).getUserId());
                startActivityForResult(intent, Constants.RequestCodes.REQUEST_THREAD_DETAILS);
            });
            dealEmailAdapter.setDealId(dealId);
            rvData.setAdapter(dealEmailAdapter);
        }
        if (rvData.getAdapter() instanceof DealEmailAdapter)
            dealEmailAdapter.notifyDataSetChanged();
        else
            rvData.setAdapter(dealEmailAdapter);
        handleData(emails.size() > 0);
    }

    private void fetchCalls(boolean showLoader) {
        // A deal without a contact, or a contact without phone numbers, shows an empty Calls tab
        // without any request.
        if (dealDetail.getDealData().getContactDetails() == null) {
            calls = new ArrayList<>();
            setCalls();
            return;
        }
        ArrayList<Phone> phones = dealDetail.getDealData().getContactDetails().getPhones();
        if (phones == null) {
            calls = new ArrayList<>();
            setCalls();
            return;
        } else {
            if (phones.size() == 0) {
                calls = new ArrayList<>();
                setCalls();
                return;
            }
        }
        UserData userData = CommonData.getUserData();
        CommonParams.Builder builder = new CommonParams.Builder(this.activity)
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("access_token", userData.getAccessToken())
                .add("role", userData.getRole())
                .add("page", 1)
                .add("phone_number", getPhoneNumbers().toString())
                .add("device_type", "1");

        DealDetailsActivity activity = (DealDetailsActivity) this.activity;
        builder.add("limit", 20);
        // page is always 1, and the actual paging is done by skip, advanced in steps of 20 by the
        // scroll listener.
        builder.add("skip", callSkip);
        CommonParams params = builder.build();
        RestClient.getApiInterface(this.activity).getDealCalls(params.getMap()).enqueue(new ResponseResolver<BaseModel>(this.activity, showLoader, true) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    if (swipeParent.isRefreshing())
                        swipeParent.setRefreshing(false);
                    llLoadMoreView.setVisibility(View.GONE);
                    dealCallData = baseModel.toResponseModel(DealCallData.class);
                    if (callSkip == 0)
                        calls.clear();
                    calls.addAll(dealCallData.getData());
                    setCalls();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
                loading = true;
                callSkip = Math.max(0, callSkip - 20);
                llLoadMoreView.setVisibility(View.GONE);
                if (swipeParent.isRefreshing())
                    swipeParent.setRefreshing(false);
            }
        });
    }

    private void setCalls() {
        if (swipeParent.isRefreshing())
            swipeParent.setRefreshing(false);
        if (dealCallData == null)
            dealCallData = new DealCallData();
        if (calls.size() < dealCallData.getCount())
            loading = true;
        if (dealCallAdapter == null) {
            dealCallAdapter = new DealCallAdapter(activity, calls, new DealCallAdapter.CallClickListener() {
                @Override
                public void onPlay(String url) {

                }

                @Override
                public void onDownload(String url) {
                    path = url;
                    checkPermissions(url);
                }
            });
            rvData.setAdapter(dealCallAdapter);
        }
        if (rvData.getAdapter() instanceof DealCallAdapter)
            dealCallAdapter.notifyDataSetChanged();
        else
            rvData.setAdapter(dealCallAdapter);
        handleData(calls.size() > 0);
    }

    /**
     * Collects each phone's number into a JSON array in the contact's order. It assumes the checks
     * in fetchCalls have already ruled out a missing contact or phone list.
     */
    private JSONArray getPhoneNumbers() {
        JSONArray array = new JSONArray();
        for (Phone phone : dealDetail.getDealData().getContactDetails().getPhones()) {
            array.put(phone.getPhone());
        }
        return array;
    }

    /**
     * Requests 20 SMS entries of the deal from smsSkip onward. The response is used directly as a
     * DealSMSResponse and is not converted from BaseModel.
     */
    private void fetchSMS(boolean showLoader) {
        UserData userData = CommonData.getUserData();
        CommonParams.Builder builder = new CommonParams.Builder(activity)
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("user_id", userData.getUserId())
                .add("access_token", userData.getAccessToken())
                .add("role", userData.getRole())
                .add("device_type", "1");
        DealDetailsActivity activity = (DealDetailsActivity) this.activity;
        builder.add("limit", 20);
        builder.add("skip", smsSkip);
        builder.add("deal_id", dealId);
        CommonParams params = builder.build();
        RestClient.getApiInterface(this.activity).fetchDealSMS(params.getMap()).enqueue(new ResponseResolverArray<DealSMSResponse>(this.activity, showLoader, true) {
            @Override
            public void success(DealSMSResponse dealSMSResponse) {
                try {
                    if (swipeParent.isRefreshing())
                        swipeParent.setRefreshing(false);
                    llLoadMoreView.setVisibility(View.GONE);
                    smsResponse = dealSMSResponse;
                    // A first page makes a new list object instead of clearing the old one, which
                    // is why the adapter is given the current list through updateData below.
                    if (smsSkip == 0)
                        dealSMSList = new ArrayList<>();
                    dealSMSList.addAll(dealSMSResponse.getData());
                    // With no total count for SMS, any non-empty page allows another page. An
                    // empty page leaves loading false, as the scroll listener set it.
                    if (dealSMSResponse.getData().size() > 0)
                        loading = true;
                    if (smsAdapter == null) {
                        smsAdapter = new DealSMSAdapter(activity, dealSMSList, index -> {
                            DealSMS sms = dealSMSList.get(index);
                            showSmsDetailsPopup(sms);
                        });
                        rvData.setAdapter(smsAdapter);
                    }
                    if (rvData.getAdapter() instanceof DealSMSAdapter)
                        smsAdapter.updateData(dealSMSList);
                    else
                        rvData.setAdapter(smsAdapter);
                    handleData(dealSMSList.size() > 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
                loading = true;
                smsSkip = Math.max(0, smsSkip - 20);
                llLoadMoreView.setVisibility(View.GONE);
                if (swipeParent.isRefreshing())
                    swipeParent.setRefreshing(false);
            }
        });
    }

    /**
     * Requests 20 notes of the deal from noteSkip onward. Each note is converted to HTML before it
     * is added to the shared list.
     */
    private void fetchNotes(boolean showLoader) {
        UserData userData = CommonData.getUserData();
        CommonParams.Builder builder = new CommonParams.Builder(this.activity)
                .add("access_token", userData.getAccessToken())
                .add("role", userData.getRole())
                .add("user_id", userData.getUserId())
                .add("deal_id", dealId);
        DealDetailsActivity activity = (DealDetailsActivity) this.activity;
        builder.add("limit", 20);
        builder.add("skip", noteSkip);
        builder.add("device_type", "1");
        CommonParams params = builder.build();
        RestClient.getApiInterface(this.activity).getDealNotes(params.getMap()).enqueue(new ResponseResolver<BaseModel>(this.activity, showLoader, true) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    if (swipeParent.isRefreshing())
                        swipeParent.setRefreshing(false);
                    llLoadMoreView.setVisibility(View.GONE);
                    dealNotesResponse = baseModel.toResponseModel(DealNotesResponse.class);
                    if (noteSkip == 0)
                        notes.clear();
                    // Notes are added after formatting, so the adapter and NotesActivity both
                    // receive the HTML form.
                    notes.addAll(getHtmlFormattedNotes(dealNotesResponse.getData()));
                    setNotes();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
                loading = true;
                noteSkip = Math.max(0, noteSkip - 20);
                llLoadMoreView.setVisibility(View.GONE);
                if (swipeParent.isRefreshing())
                    swipeParent.setRefreshing(false);
            }
        });
    }

    private void setNotes() {
        if (dealNotesResponse == null)
            dealNotesResponse = new DealNotesResponse();
        // Keeps paging on only while fewer notes are loaded than the response's count. A default
        // response, used before any fetch, supplies its default count.
        if (notes.size() < dealNotesResponse.getCount())
            loading = true;
        if (dealNotesAdapter == null) {
            dealNotesAdapter = new DealNotesAdapter(activity, notes, new DealNotesAdapter.OnNotesListener() {
                @Override
                public void onNoteClick(int pos) {
                    Intent intent = new Intent(activity, NotesActivity.class);
                    intent.putExtra("note_details", notes.get(pos).getNotes());
                    startActivity(intent);
                }
            });
            rvData.setAdapter(dealNotesAdapter);
        }
        if (rvData.getAdapter() instanceof DealNotesAdapter)
            dealNotesAdapter.notifyDataSetChanged();
        else
            rvData.setAdapter(dealNotesAdapter);
        handleData(notes.size() > 0);
    }

    /**
     * Rewrites each note's text in place in the given list and returns that same list.
     */
    private ArrayList<DealNote> getHtmlFormattedNotes(ArrayList<DealNote> arrayList) {
        for (int i = 0; i < arrayList.size(); i++) {
            String note = arrayList.get(i).getNotes();
            // Newlines are turned into <br /> first. This also lets the next pattern match head
            // and style blocks that spanned several lines, since "." in the pattern does not match
            // a newline.
            note = note.replace("\n", "<br />");
            // Removes head and style elements together with their content. \2 makes the closing
            // tag match the opening name. For example, "<style>p{}</style>Hi<br />there" becomes
            // "Hi<br />there".
            note = note.replaceAll("(<(head|style)\\b[^>]*>).*?(<\\/\\2>)", "");

            arrayList.get(i).setNotes(note);
        }
        return arrayList;
    }

    private void setTimeline() {
        // The history comes from the deal details, not from a request, so the adapter is built on
        // the first list it receives and later only notified.
        if (dealHistoryAdapter == null) {
            dealHistoryAdapter = new DealHistoryAdapter(activity, dealHistory);
            rvData.setAdapter(dealHistoryAdapter);
        }
        if (rvData.getAdapter() instanceof DealHistoryAdapter)
            dealHistoryAdapter.notifyDataSetChanged();
        else
            rvData.setAdapter(dealHistoryAdapter);
        handleData(dealHistory.size() > 0);
    }

    private void setFiles() {
        // Same pattern as setTimeline, for the files from the deal details. The empty state
        // follows the size of the files field.
        if (fileAdapter == null) {
            fileAdapter = new FileAdapter(activity, files);
            rvData.setAdapter(fileAdapter);
        }
        if (rvData.getAdapter() instanceof FileAdapter)
            fileAdapter.notifyDataSetChanged();
        else
            rvData.setAdapter(fileAdapter);
        handleData(files.size() > 0);
    }
}
