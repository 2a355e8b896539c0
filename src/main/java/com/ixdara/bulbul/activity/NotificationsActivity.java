/*
 * Loads the user's notifications from the server in pages of LIMIT items, lists them in a
 * RecyclerView and opens a screen chosen by a tapped item's numeric type. The scroll listener,
 * fetchNotifications and its failure callback share skip and loading: reaching the end advances
 * skip and clears loading, and each response decides whether loading is set again for another
 * page. setSeen updates the read state on the server and changes the local seen flags and the
 * mark-read icon only on success. initViews and the user data read must come before the first
 * fetch, since the request and its callback use both.
 */
package com.ixdara.bulbul.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.adapter.NotificationAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.notification.NotificationModel;
import com.ixdara.bulbul.models.notification.NotificationResponse;
import com.ixdara.bulbul.models.plivoMessaging.PlivoSmsModel;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.ResponseResolverArray;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.DateUtils;
import com.ixdara.bulbul.utility.Utils;

import java.util.ArrayList;
import java.util.Calendar;

public class NotificationsActivity extends BaseActivity {

    /**
     * Page size sent as limit and also the step by which skip moves, so skip always stays a
     * multiple of it.
     */
    private static final int LIMIT = 50;

    private ImageView ivBack, ivMarkRead;
    private TextView tvTitle, tvPlaceholder;
    private RecyclerView rvData;
    private NotificationAdapter adapter;
    /**
     * Backing list for the adapter; fetchNotifications replaces it with a new list on the first
     * page and appends to it on later pages, then hands it to the adapter again.
     */
    private ArrayList<NotificationModel> notifications = new ArrayList<>();
    private UserData userData;
    /**
     * skip is the offset of the next page to request; the other three hold the layout manager's
     * counts from the latest downward scroll.
     */
    private int skip = 0, visibleItemCount, totalItemCount, pastVisiblesItems;
    /**
     * Gate for pagination: true means another page may be requested. It starts true so the first
     * scroll to the end can load the second page, and it is cleared as soon as a request is
     * scheduled so repeated scroll events do not queue duplicates.
     */
    private boolean loading = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        initViews();
        // Read before fetchNotifications, which builds its request from this user's token, id,
        // role and business owner id.
        userData = CommonData.getUserData();

        fetchNotifications();

        Utils.setOnClickListener(view -> {
            switch (view.getId()) {
                case R.id.ivBack:
                    onBackPressed();
                    break;

                case R.id.ivMarkRead:
                    // Mark-all request; the position argument is ignored when markAll is true.
                    setSeen(0, true);
                    break;

                default:
                    break;
            }
        }, ivMarkRead, ivBack);

        // pagination
        rvData.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Upward scrolls (dy <= 0) are ignored, so only moving toward the end can trigger
                // a load.
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = rvData.getLayoutManager().getChildCount();
                    totalItemCount = rvData.getLayoutManager().getItemCount();
                    pastVisiblesItems = ((LinearLayoutManager) rvData.getLayoutManager()).findFirstVisibleItemPosition();

                    if (loading) {
                        // The end is reached when the first visible position plus the number of
                        // visible rows covers the whole list, e.g. 42 + 8 >= 50 for a list of 50
                        // rows.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            loading = false;
                            // skip advances before the request is made; on failure the callback
                            // steps it back by LIMIT. The fetch is posted with a 100 ms delay
                            // rather than run inside the scroll callback.
                            skip += LIMIT;
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    fetchNotifications();
                                }
                            }, 100);
                        }
                    }
                }
            }
        });
    }

    private void initViews() {
        ivBack = (ImageView) findViewById(R.id.ivBack);
        ivMarkRead = (ImageView) findViewById(R.id.ivMarkRead);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvPlaceholder = (TextView) findViewById(R.id.tvPlaceholder);
        rvData = (RecyclerView) findViewById(R.id.rvData);

        tvTitle.setText(getStrings(R.string.notifications));

        rvData.setLayoutManager(new LinearLayoutManager(this));
        // Tap handler: sends the seen request for the tapped notification, then builds an intent
        // from its type and starts it without waiting for that request to finish.
        adapter = new NotificationAdapter(this, notifications, position -> {
            Intent intent = null;
            setSeen(position, false);
            // Types 3, 4 and 7 open the deal by id, types 5, 6 and 8 go through
            // getIntentForDealAndContact, type 1 opens the dialer and type 2 a message thread.
            switch (notifications.get(position).getType()) {
                case 1:
                    intent = new Intent(this, DialerFragmentActivity.class);
                    intent.putExtra(Intent.EXTRA_TEXT, 1);
                    break;

                case 2:
                    intent = new Intent(this, MessageDetailsActivity.class);
                    // create plivo SMS model
                    PlivoSmsModel model = generateMessageModel(notifications.get(position)
                            .getFromPhoneNumber());
                    intent.putExtra(Intent.EXTRA_TEXT, model);
                    break;

                case 3:
                    intent = new Intent(this, DealDetailsActivity.class);
                    intent.putExtra("deal_id", notifications.get(position).getDealId());
                    break;

                case 4:
                    intent = new Intent(this, DealDetailsActivity.class);
                    intent.putExtra("deal_id", notifications.get(position).getDealId());
                    break;

                case 5:
                    intent = getIntentForDealAndContact(notifications.get(position));
                    break;

                case 6:
                    intent = getIntentForDealAndContact(notifications.get(position));
                    break;

                case 7:
                    intent = new Intent(this, DealDetailsActivity.class);
                    intent.putExtra("deal_id", notifications.get(position).getDealId());
                    break;

                case 8:
                    intent = getIntentForDealAndContact(notifications.get(position));
                    break;

                case 9:
                    // Type 9 navigates only when a deal id is set; with a deal id of 0 the intent
                    // stays null and nothing is started.
                    if (notifications.get(position).getDealId() != 0) {
                        intent = new Intent(this, DealDetailsActivity.class);
                        intent.putExtra("deal_id", notifications.get(position).getDealId());
                    }
                    break;

                // Any type outside 1 to 9 opens the splash screen.
                default:
                    intent = new Intent(this, SplashActivity.class);
                    break;
            }
            if(intent != null) startActivity(intent);
        });
        rvData.setAdapter(adapter);
    }

    /**
     * Builds a minimal message model carrying only the sender number and an inbound direction,
     * which the message details screen receives as its EXTRA_TEXT extra.
     */
    private PlivoSmsModel generateMessageModel(String phoneNumber) {
        PlivoSmsModel model = new PlivoSmsModel();
        model.setFromPhoneNumber(phoneNumber);
        model.setDirection("Inbound");
        return model;
    }

    /**
     * Falls back in order: a non-zero deal id opens the deal, otherwise a non-null contact id
     * opens the contact, otherwise the splash screen. A notification with both ids set opens the
     * deal.
     */
    private Intent getIntentForDealAndContact(NotificationModel model) {
        Intent intent;
        if (model.getDealId() != 0) {
            intent = new Intent(this, DealDetailsActivity.class);
            intent.putExtra("deal_id", model.getDealId());
        } else {
            if (model.getContactId() != null) {
                intent = new Intent(this, ContactDetailsActivity.class);
                intent.putExtra("contact_id", model.getContactId());
            } else {
                intent = new Intent(this, SplashActivity.class);
            }
        }
        return intent;
    }

    /**
     * Sends is_seen = 1 for a single notification, identified by the id at position, or for all
     * notifications when markAll is true. position must be a valid index into notifications when
     * markAll is false.
     */
    private void setSeen(int position, boolean markAll) {
        UserData userData = CommonData.getUserData();
        CommonParams.Builder builder = new CommonParams.Builder(this)
                .add("access_token", userData.getAccessToken())
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("is_seen", 1)
                .add("device_type", "1");
        if (markAll) {
            builder.add("mark_all_as_read", true);
        } else {
            builder.add("notification_id", notifications.get(position).getId());
        }
        CommonParams params = builder.build();

        RestClient.getApiInterface(this)
                .updateNotificationStatus(params.getMap()).enqueue(new ResponseResolver<BaseModel>(this, false, false) {
            @Override
            public void success(BaseModel baseModel) {
                // Mirrors the server change locally, on every item when markAll is true and
                // otherwise only on the item at position, then redraws the list and re-checks the
                // icon.
                if (markAll) {
                    for (int i = 0; i < notifications.size(); i++) {
                        notifications.get(i).setSeen(1);
                    }
                } else {
                    notifications.get(position).setSeen(1);
                }
                adapter.notifyDataSetChanged();
                handleMarkReadIcon();
            }

            // A failed request leaves the local seen flags and the icon unchanged.
            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * Hides the mark-read icon, then shows it again as soon as one item has seen == 0; with an
     * empty list it stays hidden.
     */
    private void handleMarkReadIcon() {
        ivMarkRead.setVisibility(View.GONE);
        for (NotificationModel notification : notifications) {
            if (notification.getSeen() == 0) {
                ivMarkRead.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Requests one page of LIMIT items starting at skip. The success callback resets or extends
     * the list and sets the loading gate; the failure callback rolls skip back.
     */
    private void fetchNotifications() {
        CommonParams params = new CommonParams.Builder(this)
                .add("access_token", userData.getAccessToken())
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("limit", LIMIT)
                .add("skip", skip)
                .add("device_type", "1")
                .build();
        RestClient.getApiInterface(this)
                .fetchNotifications(params.getMap())
                .enqueue(new ResponseResolverArray<NotificationResponse>(this, true, true) {
                    @Override
                    public void success(NotificationResponse response) {
                        // Each successful response, on any page, cancels all status-bar
                        // notifications this app has posted.
                        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancelAll();
                        // On the first page the list is replaced by a new object rather than
                        // cleared, which is why the adapter is handed the list again through
                        // setData below.
                        if (skip == 0) {
                            notifications = new ArrayList<>();
                        }
                        notifications.addAll(response.getData());

                        // A full page keeps loading true so the next scroll to the end asks for
                        // more; an empty or short page stops paging, e.g. 37 items with LIMIT 50
                        // means there is nothing further.
                        if (response.getData().size() == 0) {
                            loading = false;
                        } else if (response.getData().size() < LIMIT) {
                            loading = false;
                        } else {
                            loading = true;
                        }

                        handleMarkReadIcon();

                        // The adapter update and placeholder toggle are posted to the UI thread;
                        // the placeholder shows only when no notifications are loaded at all.
                        runOnUiThread(() -> {
                            adapter.setData(notifications);
                            adapter.notifyDataSetChanged();
                            if (notifications.size() == 0) {
                                tvPlaceholder.setVisibility(View.VISIBLE);
                            } else {
                                tvPlaceholder.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void failure(APIError error) {
                        // A failed request re-arms the scroll trigger, so the next scroll to the
                        // end requests the same page again.
                        if (skip > 0) {
                            skip -= LIMIT;
                        }
                        loading = true;
                    }
                });
    }

    /**
     * Decorates each item in place with a display date, seen-dependent background and text colours
     * and a type icon, then returns the same list object.
     */
    private ArrayList<NotificationModel> getProcessedData(ArrayList<NotificationModel> notifications) {
        for (int i = 0; i < notifications.size(); i++) {
            NotificationModel model = notifications.get(i);

            // set date
            String date = getDate(model.getCreatedAt());
            notifications.get(i).setDate(date);

            // set colors
            if (model.getSeen() == 0) {
                // Unseen items get the highlighted colours; the else branch covers every other
                // seen value.
                notifications.get(i).setBackgroundColor(ContextCompat.getColor(this, R.color.view_color));
                notifications.get(i).setTextColor(ContextCompat.getColor(this, R.color.baseColor));
            } else {
                notifications.get(i).setBackgroundColor(ContextCompat.getColor(this, R.color.white));
                notifications.get(i).setTextColor(ContextCompat.getColor(this, R.color.textColorLight));
            }

            // Types 1 to 9 map to icons, with 3 and 4 sharing the deal icon and 5 and 6 the note
            // icon; other types leave the image resource unchanged.
            switch (model.getType()) {
                case 1:
                    notifications.get(i).setImageResource(R.drawable.ic_notif_missed_call);
                    break;

                case 2:
                    notifications.get(i).setImageResource(R.drawable.ic_notif_message);
                    break;

                case 3:
                    notifications.get(i).setImageResource(R.drawable.ic_notif_deal);
                    break;

                case 4:
                    notifications.get(i).setImageResource(R.drawable.ic_notif_deal);
                    break;

                case 5:
                    notifications.get(i).setImageResource(R.drawable.ic_notif_note);
                    break;

                case 6:
                    notifications.get(i).setImageResource(R.drawable.ic_notif_note);
                    break;

                case 7:
                    notifications.get(i).setImageResource(R.drawable.ic_notif_follower);
                    break;
                case 8:
                    notifications.get(i).setImageResource(R.drawable.ic_notif_reminder);
                    break;

                case 9:
                    notifications.get(i).setImageResource(R.drawable.ic_notif_email);
                    break;
            }
        }
        return notifications;
    }

    /**
     * Formats a server timestamp for display: only the time for today, a yesterday label plus the
     * time for yesterday, otherwise the day, month name and year plus the time.
     */
    private String getDate(String timestamp) {
        String todayDate = DateUtils.getDateFromMillis(Calendar.getInstance().getTimeInMillis(), "yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        String yesterdayDate = DateUtils.getDateFromMillis(calendar.getTimeInMillis(), "yyyy-MM-dd");
        // The date part is the text before the first T, compared as yyyy-MM-dd with today and
        // yesterday taken from the device clock; a timestamp without a T is compared whole.
        String messageDate = timestamp.split("T")[0];
        String time = DateUtils.getFormattedDateFromTimestamp(timestamp, "hh:mm aa");
        String date;

        if (messageDate.equalsIgnoreCase(todayDate)) {
            date = time;
        } else if (messageDate.equalsIgnoreCase(yesterdayDate)) {
            date = getString(R.string.yesterday) + " " + getString(R.string.at) + " " + time;
        } else {
            String tempDate = DateUtils.getDate(messageDate, "yyyy-MM-dd", "dd MMMM yyyy");
            date = tempDate + " " + getString(R.string.at) + " " + time;
        }
        return date;
    }
}
