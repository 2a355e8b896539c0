/*
 * Lists the email messages for the contact held by the host activity, paged 10 at a time with
 * pull-to-refresh and load-more on scroll. onViewCreated reads the contact and requests offset 0,
 * and the refresh and scroll listeners also call fetchEmails. fetchEmails skips the request and
 * shows an empty list when the contact has no email addresses. A successful page is merged into
 * the emails list. setEmails then binds DealEmailAdapter, sets the loading flag again while fewer
 * messages than the reported count are held, and passes the empty-state text to the inherited
 * handleNoData.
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
import com.ixdara.bulbul.activity.EmailDetailsActivity;
import com.ixdara.bulbul.adapter.DealEmailAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.Email;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.contacts.ContactModel;
import com.ixdara.bulbul.models.dealMessages.MessageData;
import com.ixdara.bulbul.models.dealMessages.MessageModel;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;

import java.util.ArrayList;

public class ContactEmailFragment extends BaseContactFragment {

    private static final int REQUEST_PERMISSIONS = 1;
    private FragmentActivity activity;
    private SwipeRefreshLayout swipeParent;
    private LinearLayout llLoadMoreView;
    private RecyclerView rvData;
    private TextView tvError;
    private DealEmailAdapter dealEmailAdapter;
    /**
     * Offset of the last page that loaded successfully; only the success callback writes it.
     */
    private int skip = 0;
    private ContactModel data;
    /**
     * Cleared when the scroll listener schedules a page and set again by a failure or by setEmails
     * while more messages remain.
     */
    private boolean loading = true;
    private int pastVisiblesItems, visibleItemCount, totalItemCount;
    /**
     * Last parsed response; setEmails reads its count and substitutes a new MessageData when none
     * has arrived yet.
     */
    private MessageData messageData;
    private ArrayList<Email> contactEmails = new ArrayList<>();
    /**
     * Shared with DealEmailAdapter and mutated in place by the success callback, so
     * notifyDataSetChanged sees each page.
     */
    private ArrayList<MessageModel> emails = new ArrayList<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (FragmentActivity) activity;
    }

    public static Fragment getInstance(int pos) {
        Bundle bundle = new Bundle();
        bundle.putInt("pos", pos);
        Fragment fragment = new ContactEmailFragment();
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
     * The step of 10 matches the limit sent with each request, e.g. offset 10 leads to 20.
     */
    private int getIncrementedSkipValue() {
        return skip + 10;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host must be a ContactDetailsActivity, whose data field supplies the contact.
        data = ((ContactDetailsActivity) activity).data;

        initViews(view);
        if (data != null) {
            fetchEmails(true, 0);
        }
        // No contact check is needed here because fetchEmails returns at once when data is null.
        swipeParent.setOnRefreshListener(() -> fetchEmails(false, 0));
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
                        // plus 5 children against 10 items. Clearing loading first keeps further
                        // scroll events from queueing duplicate requests.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            loading = false;
                            llLoadMoreView.setVisibility(View.VISIBLE);
                            // The page is requested 100 ms later, with the offset read when the
                            // Runnable runs.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    fetchEmails(false, getIncrementedSkipValue());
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

    private void fetchEmails(boolean showProgress, int skip) {
        // Without a contact nothing is requested and no state changes.
        if(data==null)
            return;

        ArrayList<Email> contactEmails = data.getEmails();
        // A null or empty address list means there is nothing to query, so no request is made and
        // the empty state is shown.
        if (contactEmails != null) {
            if (contactEmails.size() != 0) {
                UserData userData = CommonData.getUserData();
                // The limit of 10 pairs with the step in getIncrementedSkipValue; next_page_token
                // is always sent as "0".
                CommonParams params = new CommonParams.Builder(activity)
                        .add("contact_id", data.getId())
                        .add("user_id", userData.getUserId())
                        .add("role", userData.getRole())
                        .add("access_token", userData.getAccessToken())
                        .add("next_page_token", "0")
                        .add("limit", 10)
                        .add("skip", skip)
                        .add("device_type", "1")
                        .build();
                RestClient.getApiInterface(activity).getDealEmails(params.getMap())
                        .enqueue(new ResponseResolver<BaseModel>(activity, showProgress, true) {
                            @Override
                            public void success(BaseModel baseModel) {
                                try {
                                    if (swipeParent.isRefreshing()) {
                                        swipeParent.setRefreshing(false);
                                    }
                                    llLoadMoreView.setVisibility(View.GONE);
                                    // Because the offset is stored only on success, a failed page
                                    // keeps the old offset and the next scroll asks for it again.
                                    ContactEmailFragment.this.skip = skip;
                                    messageData = baseModel.toResponseModel(MessageData.class);
                                    // Offset 0, from the first load or a refresh, replaces the
                                    // list; any other offset appends to it.
                                    if (skip == 0) {
                                        emails.clear();
                                    }
                                    emails.addAll(messageData.getMessages());
                                    setEmails();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void failure(APIError error) {
                                // Paging is re-armed so scrolling to the end can retry the
                                // request.
                                loading = true;
                                llLoadMoreView.setVisibility(View.GONE);
                                if (swipeParent.isRefreshing()) {
                                    swipeParent.setRefreshing(false);
                                }
                            }
                        });
            } else {
                swipeParent.setRefreshing(false);
                this.emails = new ArrayList<>();
                setEmails();
            }
        } else {
            swipeParent.setRefreshing(false);
            this.emails = new ArrayList<>();
            setEmails();
        }
    }

    private void setEmails() {
        // A fresh MessageData lets the count check below run before any response has been parsed.
        if (messageData == null) {
            messageData = new MessageData();
        }
        // E.g. with count 25 and 20 held, loading becomes true; with 25 held it stays as the
        // scroll listener left it.
        if (emails.size() < messageData.getCount()) {
            loading = true;
        }
        if (dealEmailAdapter == null) {
            // Built once over the shared emails list. A click opens the thread, passing the thread
            // id from the adapter plus the message id and user id of the item at pos.
            dealEmailAdapter = new DealEmailAdapter(activity,
                    emails, new DealEmailAdapter.OnEmailClickListener() {
                @Override
                public void onEmailClick(int pos, String threadId) {
                    Intent intent = new Intent(activity, EmailDetailsActivity.class);
                    intent.putExtra("thread_id", threadId);
                    intent.putExtra("messageId", emails.get(pos).getMessageId());
                    intent.putExtra("user_id", emails.get(pos).getUserId());
                    startActivityForResult(intent, Constants.RequestCodes.REQUEST_THREAD_DETAILS);
                }
            });
            rvData.setAdapter(dealEmailAdapter);
        }
        // This also runs right after creation. If another adapter has since replaced it on the
        // RecyclerView, it is reattached instead of notified.
        if (rvData.getAdapter() instanceof DealEmailAdapter) {
            dealEmailAdapter.notifyDataSetChanged();
        } else {
            rvData.setAdapter(dealEmailAdapter);
        }
        String noEmailToShow = getString(R.string.no_email_to_display);
        // The inherited handleNoData receives whether any email is held, the view to show or hide,
        // and the message text.
        handleNoData(emails.size() > 0,
                tvError,
                noEmailToShow);
    }
}
