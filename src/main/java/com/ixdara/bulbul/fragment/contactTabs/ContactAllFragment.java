/*
 * Shows one contact's combined timeline as a paged, sectioned list, plus an SMS thread dialog and
 * recording downloads. After the view is created, the contact is read from the host
 * ContactDetailsActivity and fetchAll requests the first page; each later page is requested on
 * scroll, using the last row's sorted date as the from_date cursor. Every successful page is
 * merged into the shared list all, which setAllData regroups into scheduled and past sections
 * before binding it to a single AllAdapter. Row callbacks either open other screens or pass the
 * work to the host activity. The loading flag links the scroll listener and the response handlers
 * so that only one page request is pending at a time.
 */
package com.ixdara.bulbul.fragment.contactTabs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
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
import com.ixdara.bulbul.activity.ContactDetailsActivity;
import com.ixdara.bulbul.activity.EmailDetailsActivity;
import com.ixdara.bulbul.activity.NewTaskActivity;
import com.ixdara.bulbul.activity.NotesActivity;
import com.ixdara.bulbul.adapter.AllAdapter;
import com.ixdara.bulbul.adapter.DealSMSDetailsAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.models.AllData;
import com.ixdara.bulbul.models.AllModel;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.contacts.ContactModel;
import com.ixdara.bulbul.models.dealActivity.ActivityModel;
import com.ixdara.bulbul.models.dealSMS.DealSMS;
import com.ixdara.bulbul.models.dealSMS.DealSMSResponse;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolverArray;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.DateUtils;
import com.ixdara.bulbul.utility.ModelConverter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import retrofit2.Call;

public class ContactAllFragment extends BaseContactFragment {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    /**
     * Holds the from_date of the last page that loaded; it is set back to 0 when an activity is
     * cancelled.
     */
    private long skip = 0;

    /**
     * Cached in onAttach and later cast to ContactDetailsActivity, so this fragment works only
     * inside that host.
     */
    private FragmentActivity activity;
    private SwipeRefreshLayout swipeParent;
    private LinearLayout llLoadMoreView;
    private RecyclerView rvData;
    private TextView tvError;
    private AllAdapter allAdapter;

    //Variables for pagination
    private int visibleItemCount, totalItemCount, pastVisiblesItems;
    private boolean loading = true;
    /**
     * The list the adapter shows. getAllProcessedData sorts this same object in place and returns
     * it, so the adapter and the row callbacks keep indexing the rows that are on screen.
     */
    private ArrayList<AllModel> all = new ArrayList<>();
    private ContactModel data;
    /**
     * Keeps the download URL from onDownload until the permission result arrives, because the
     * download may have to wait for the user to answer.
     */
    private String path;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host is not a FragmentActivity.
        this.activity = (FragmentActivity) activity;
    }

    /**
     * Builds a new instance and stores the tab position in its arguments under the key pos.
     */
    public static Fragment getInstance(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("pos", position);
        Fragment fragment = new ContactAllFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_general_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The contact comes from the host activity. If it is null, nothing is loaded here, and
        // fetchAll guards against null as well.
        data = ((ContactDetailsActivity) activity).data;
        initViews(view);
        // Only the first load shows the progress indicator; a pull-to-refresh loads page one again
        // without it.
        if (data != null) fetchAll(true, 0);
        swipeParent.setOnRefreshListener(() -> fetchAll(false, 0));


        rvData.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls can trigger paging.
                if (dy > 0) {
                    visibleItemCount = rvData.getLayoutManager().getChildCount();
                    totalItemCount = rvData.getLayoutManager().getItemCount();
                    pastVisiblesItems = ((LinearLayoutManager) rvData.getLayoutManager()).findFirstVisibleItemPosition();

                    //loading tells whether another page may be requested;
                    //it is set back to true when a non-empty page arrives or a request fails
                    if (loading) {
                        // Fires once the last row is in view. For example, with 10 rows visible,
                        // the first visible at position 40 and 50 rows in total, 10 + 40 >= 50, so
                        // the next page is requested.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            //block further requests until this page is fetched
                            loading = false;
                            llLoadMoreView.setVisibility(View.VISIBLE);
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The cursor is the sorted date of the last row after sections
                                    // are applied, so it comes from the end of the past section
                                    // whenever that section has rows.
                                    fetchAll(false, all.get(all.size() - 1).getSortedDate());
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
        // Reloads from the first page, which replaces the list instead of appending to it.
        fetchAll(false, 0);
    }

    private void initViews(View view) {
        swipeParent = view.findViewById(R.id.swipeParent);
        llLoadMoreView = view.findViewById(R.id.llLoadMoreView);
        rvData = view.findViewById(R.id.rvData);
        tvError = view.findViewById(R.id.tvError);
        rvData.setLayoutManager(new LinearLayoutManager(activity));

    }

    /**
     * A skipValue of 0 means a fresh load that replaces all; any other value is the from_date
     * cursor of a page to append. next_page_token is always sent as 0, so the server pages by
     * from_date alone.
     */
    private void fetchAll(boolean showProgress, long skipValue) {

        if (data == null)
            return;

        UserData userData = CommonData.getUserData();
        CommonParams params = new CommonParams.Builder(activity)
                .add("access_token", userData.getAccessToken())
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("contact_id", data.getId())
                .add("device_type", "1")
                .add("next_page_token", 0)
                .add("from_date", skipValue)
                .build();
        Call<AllData> call = RestClient.getApiInterface(activity).getContactAllData(params.getMap());
        call.enqueue(new ResponseResolverArray<AllData>(activity, showProgress, false) {
            @Override
            public void success(AllData data) {
                try {
                    // Stops the pull-to-refresh spinner if this response came from a swipe.
                    if (swipeParent.isRefreshing()) {
                        swipeParent.setRefreshing(false);
                    }
                    skip = skipValue;

                    // An empty page stops scroll paging. Only a later non-empty response, such as
                    // one from a refresh, or a failed request sets loading back to true.
                    if (data.getData().size() == 0) {
                        ContactAllFragment.this.loading = false;
                    } else {
                        ContactAllFragment.this.loading = true;
                    }
                    llLoadMoreView.setVisibility(View.GONE);

                    // A fresh load clears the old rows first, so a refresh does not duplicate
                    // them.
                    if (skipValue == 0) {
                        all.clear();
                    }
                    all.addAll(data.getData());

                    // The whole list is regrouped each time, not just the new page.
                    setAllData();


                } catch (Exception e) {
                    // Any exception thrown while handling the page is only printed, not rethrown.
                    e.printStackTrace();
                }
            }

            // After a failed request, the refresh spinner stops, the load-more view is hidden and
            // scroll paging is allowed again so the page can be requested once more.
            @Override
            public void failure(APIError error) {
                if (swipeParent.isRefreshing()) {
                    swipeParent.setRefreshing(false);
                }
                ContactAllFragment.this.loading = true;
                llLoadMoreView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds the adapter once and only notifies it on later calls. After onActivityCancelled sets
     * allAdapter to null, a new adapter is built on the new list.
     */
    private void setAllData() {
        all = getAllProcessedData(all);
        if (allAdapter == null) {
            // Each callback receives an adapter position and uses it directly as an index into
            // all, which holds because the adapter was built on that same list.
            allAdapter = new AllAdapter(activity, all, 0, new AllAdapter.OnDataRowClickListener() {
                @Override
                public void onRowClick(int adapterPosition) {
                    Intent intent = new Intent(activity, NewTaskActivity.class);
                    intent.putExtra("activity", ModelConverter.getInstance().getActivityFromAllTab(all.get(adapterPosition)));
                    intent.putExtra("contact_id", data.getId());
                    activity.startActivityForResult(intent, Constants.RequestCodes.REQUEST_EDIT_ACTIVITY);
                }

                @Override
                public void showActivity(int adapterPosition) {
                    ActivityModel activity = ModelConverter.getInstance().getActivityFromAllTab(all.get(adapterPosition));
                    // Rows whose activity label is 5 go to the host's getHippoConversation with
                    // the activity notes. All other rows open NewTaskActivity in view mode.
                    if (activity.getActivityLabel() == 5) {
                        ((ContactDetailsActivity) ContactAllFragment.this.activity).getHippoConversation(activity.getActivityNotes());
                    } else {
                        Intent intent = new Intent(ContactAllFragment.this.activity, NewTaskActivity.class);
                        intent.putExtra("activity", activity);
                        intent.putExtra("contact_id", data.getId());
                        intent.putExtra("view_activity", true);
                        ContactAllFragment.this.activity.startActivityForResult(intent, Constants.RequestCodes.REQUEST_EDIT_ACTIVITY);
                    }

                }

                @Override
                public void onMarkComplete(int adapterPosition) {
                    // Completion is handled by the host activity, which passes the position back
                    // through onActivityMarkCompleted.
                    ActivityModel activityFromAllTab = ModelConverter.getInstance().getActivityFromAllTab(all.get(adapterPosition));
                    ((ContactDetailsActivity) activity).markActivityComplete(activityFromAllTab, adapterPosition, true);
                }

                @Override
                public void onCancel(int adapterPosition) {
                    // Cancelling is handled by the host activity; onActivityCancelled then reloads
                    // the whole timeline.
                    ActivityModel activityFromAllTab = ModelConverter.getInstance().getActivityFromAllTab(all.get(adapterPosition));
                    ((ContactDetailsActivity) activity).cancelActivity(activityFromAllTab, adapterPosition, true);
                }

                @Override
                public void onEmailClick(int pos, String threadId) {
                    Intent intent = new Intent(activity, EmailDetailsActivity.class);
                    intent.putExtra("thread_id", threadId);
                    intent.putExtra("messageId", all.get(pos).getMessageId());
                    intent.putExtra("deal_id", 0);
                    intent.putExtra("user_id", all.get(pos).getUserId());
                    // Unlike the task edits, which start from the activity, this starts from the
                    // fragment, so the result comes back to the fragment's onActivityResult.
                    startActivityForResult(intent, Constants.RequestCodes.REQUEST_THREAD_DETAILS);
                }

                @Override
                public void onNoteClick(int pos) {
                    Intent intent = new Intent(activity, NotesActivity.class);
                    intent.putExtra("note_details", all.get(pos).getTitle());
                    startActivity(intent);
                }

                @Override
                public void onDownload(String s) {
                    // The URL is saved before checking the permission, so download can still use
                    // it from onRequestPermissionsResult.
                    path = s;
                    checkPermissions(path);
                }

                @Override
                public void onSMSClick(int position) {
                    showSmsDetailsPopup(generateDealSMS(all.get(position)));
                }
            });
            rvData.setAdapter(allAdapter);
        }
        // Sets the adapter again if the RecyclerView holds some other adapter. Otherwise a
        // data-change notice is enough.
        if (rvData.getAdapter() instanceof AllAdapter) {
            allAdapter.notifyDataSetChanged();
        } else {
            rvData.setAdapter(allAdapter);
        }

        // Shows or hides the no-timeline message depending on whether any rows remain.
        handleNoData(all.size() > 0, tvError, getString(R.string.no_timelines));

    }

    /**
     * Copies only the fields the SMS dialog needs: the title uses the direction and phone numbers,
     * and the thread fetch uses the channel id.
     */
    private DealSMS generateDealSMS(AllModel data) {
        DealSMS dealSMS = new DealSMS();
        dealSMS.setId(data.getId());
        dealSMS.setBody(data.getBody());
        dealSMS.setChannelId(data.getChannelId());
        dealSMS.setDirection(data.getDirection());
        dealSMS.setToPhoneNumber(data.getToPHoneNumber());
        dealSMS.setFromPhoneNumber(data.getFromPhoneNumber());

        return dealSMS;
    }

    /**
     * Splits rows into scheduled and past. A status of 1 always means past, whatever the date;
     * otherwise a date after now means scheduled. Each group keeps its incoming order, scheduled
     * rows come first, and a header is shown only where the section changes. For example,
     * scheduled, scheduled, past, past gives header flags true, false, true, false.
     */
    private ArrayList<AllModel> getAllProcessedData(ArrayList<AllModel> data) {
        ArrayList<AllModel> scheduled = new ArrayList<>();
        ArrayList<AllModel> past = new ArrayList<>();

        for (int i = 0; i < data.size(); i++) {

            AllModel allModel = data.get(i);

            long activityDate = allModel.getDate();
            // The current time is read again for each row, so rows near the boundary are compared
            // against the moment they are processed.
            long currentDate = Calendar.getInstance().getTimeInMillis();

            if (allModel.getActivityStatus() == 1) {
                allModel.setHeader(activity.getString(R.string.past));
                past.add(allModel);
            } else if (activityDate > currentDate) {
                allModel.setHeader(activity.getString(R.string.scheduled));
                scheduled.add(allModel);
            } else {
                allModel.setHeader(activity.getString(R.string.past));
                past.add(allModel);
            }

        }

        // The input list is rebuilt in place and returned, so callers that hold the same reference
        // see the new order.
        data.clear();
        data.addAll(scheduled);
        data.addAll(past);

        for (int i = 0; i < data.size(); i++) {
            if (i == 0) {
                data.get(i).setShowHeader(true);
            } else if (data.size() == 1) {
                data.get(i).setShowHeader(true);
            } else {

                if (!data.get(i).getHeader().equalsIgnoreCase(data.get(i - 1).getHeader())) {
                    data.get(i).setShowHeader(true);
                } else {
                    data.get(i).setShowHeader(false);
                }

            }
        }

        return data;
    }

    @Override
    public void onActivityMarkCompleted(int position) {
        super.onActivityMarkCompleted(position);
        // Only the status is changed and the rows are redrawn. The row moves into the past section
        // only when a later fetch regroups the list.
        all.get(position).setActivityStatus(1);
        allAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCancelled() {
        super.onActivityCancelled();
        // A new list and a null adapter make the next setAllData build a fresh adapter instead of
        // reusing one that points at the old list.
        skip = 0;
        all = new ArrayList<>();
        allAdapter = null;
        fetchAll(true, 0);
    }

    /**
     * The full-screen dialog opens at once. Its list is filled later by fetchSMSDetails, and stays
     * empty if the request fails or returns nothing.
     */
    private void showSmsDetailsPopup(DealSMS data) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.layout_deal_sms_details);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        ImageView ivClose = dialog.findViewById(R.id.ivClose);
        RecyclerView rvData = dialog.findViewById(R.id.rvData);

        ivClose.setOnClickListener(v -> dialog.dismiss());

        String title = getDealSMSDetailsTitle(data);
        tvTitle.setText(title);

        fetchSMSDetails(data.getChannelId(), rvData);
        dialog.show();

    }

    private String getDealSMSDetailsTitle(DealSMS data) {
        // For outbound messages the title is the recipient's number; for any other direction it is
        // the sender's.
        if (data.getDirection().equalsIgnoreCase("Outbound")) {
            return data.getToPhoneNumber();
        }
        return data.getFromPhoneNumber();
    }

    /**
     * Reverses the messages in the order received, adds date headers, and scrolls to the last
     * item. The adapter and layout manager are set only when at least one message came back.
     */
    private void fetchSMSDetails(String channelId, RecyclerView rvData) {
        UserData userData = CommonData.getUserData();
        CommonParams params = new CommonParams.Builder(activity)
                .add("access_token", userData.getAccessToken())
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("channel_id", channelId)
                .add("device_type", "1")
                .build();

        Call<DealSMSResponse> call = RestClient.getApiInterface(activity).fetchSMSDetails(params.getMap());
        call.enqueue(new ResponseResolverArray<DealSMSResponse>(activity, false, true) {
            @Override
            public void success(DealSMSResponse dealSMSResponse) {
                ArrayList<DealSMS> data = dealSMSResponse.getData();
                if (data.size() > 0) {
                    Collections.reverse(data);
                    ArrayList<DealSMS> processedData = attachHeadersToSMS(data);
                    rvData.setLayoutManager(new LinearLayoutManager(activity));
                    DealSMSDetailsAdapter dealSMSDetailsAdapter = new DealSMSDetailsAdapter(activity, processedData);
                    rvData.setAdapter(dealSMSDetailsAdapter);
                    rvData.scrollToPosition(processedData.size() - 1);
                }
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * Takes the date part of createdAt, the text before the first T, and compares it with today
     * and yesterday, both formatted as yyyy-MM-dd. A match is labelled Today or Yesterday; any
     * other date is shown as dd MMMM yyyy. A header is shown only on the first message and
     * wherever the label differs from the one before.
     */
    private ArrayList<DealSMS> attachHeadersToSMS(ArrayList<DealSMS> data) {
        String todayDate = DateUtils.getDateFromMillis(Calendar.getInstance().getTimeInMillis(), "yyyy-MM-dd");
        Calendar calendarYesterday = Calendar.getInstance();
        calendarYesterday.add(Calendar.DAY_OF_MONTH, -1);
        String yesterdayDate = DateUtils.getDateFromMillis(calendarYesterday.getTimeInMillis(), "yyyy-MM-dd");
        for (int i = 0; i < data.size(); i++) {
            String smsDate = data.get(i).getCreatedAt().split("T")[0];
            if (smsDate.equalsIgnoreCase(todayDate)) { //Today
                data.get(i).setHeader("Today");
            } else if (smsDate.equalsIgnoreCase(yesterdayDate)) { //Yesterday
                data.get(i).setHeader("Yesterday");
            } else {
                data.get(i).setHeader(DateUtils.getDate(smsDate, "yyyy-MM-dd", "dd MMMM yyyy"));
            }

            if (i == 0) {
                data.get(i).setShowHeader(true);
            } else {
                if (data.get(i).getHeader().equalsIgnoreCase(data.get(i - 1).getHeader())) {
                    data.get(i).setShowHeader(false);
                } else {
                    data.get(i).setShowHeader(true);
                }
            }
        }
        return data;
    }

    private void checkPermissions(String path) {
        // Below API 23 the permission is granted at install time, so the download starts at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            download(path);
        } else {
            int permissionCheck = PermissionChecker.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck == PermissionChecker.PERMISSION_GRANTED) {
                download(path);
            } else {
                // Requested through the fragment, so the answer is delivered to this fragment's
                // onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSIONS:
                // Only the first result is checked, because one permission was requested. If it is
                // denied, nothing happens.
                if (grantResults != null && grantResults.length > 0) {
                    boolean storage = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (storage) {
                        download(path);
                    }
                }
                break;
        }
    }

    /**
     * Hands the URL to the system DownloadManager. The download may use Wi-Fi or mobile data, and
     * it is saved in the public Downloads folder under one fixed file name for every recording.
     */
    private void download(String path) {
        Toast.makeText(activity, "Downloading...", Toast.LENGTH_LONG).show();
        DownloadManager downloadmanager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(path);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setTitle("Downloading...");
        request.setDescription("Downloading Bulbul recording");
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        String filename = "bulbul_recording.mp3";
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        request.setMimeType("*/*");
        downloadmanager.enqueue(request);
    }
}
