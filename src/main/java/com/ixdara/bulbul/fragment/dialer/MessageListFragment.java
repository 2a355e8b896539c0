/*
 * Shows the server's SMS message list in pages of LIMIT (20) entries. skip holds the offset of the
 * page most recently requested. getMessageList sends that offset, and on success it appends the
 * page, or replaces the list when skip is 0, re-sorts newest first and updates the adapter.
 * Scrolling to the bottom moves skip forward and fetches the next page, but only while loading is
 * true. loading is cleared when a page is requested and set again when the response shows more
 * messages remain. A pull-to-refresh, or a RESULT_OK from MessageDetailsActivity, resets skip to
 * 0, and callbacks compare the offset they captured with the current skip so that stale responses
 * are ignored.
 */
package com.ixdara.bulbul.fragment.dialer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.DialerFragmentActivity;
import com.ixdara.bulbul.activity.MessageDetailsActivity;
import com.ixdara.bulbul.adapter.MessageListAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.fragment.BaseFragment;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.plivoMessaging.PlivoSmsListResponse;
import com.ixdara.bulbul.models.plivoMessaging.PlivoSmsModel;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.DateUtils;

import java.util.ArrayList;
import java.util.Collections;

public class MessageListFragment extends BaseFragment {
	private Activity activity;
	private TextView tvError;
	private SwipeRefreshLayout swipeLayout;
	private RecyclerView rvData;
	private RelativeLayout rlNewMsg;
	/**
	 * Given to the adapter; success builds a new list for the first page, which is why setData is
	 * called on each response.
	 */
	private ArrayList<PlivoSmsModel> messages = new ArrayList<>();

	private int skip = 0;
	private static final int LIMIT = 20;
	/**
	 * True means another page may be requested; it starts true so the first bottom scroll can
	 * page.
	 */
	private boolean loading = true;
	private int pastVisiblesItems, visibleItemCount, totalItemCount;

	public static Fragment getInstance(int pos) {
		Bundle bundle = new Bundle();
		bundle.putInt("pos", pos);
		Fragment fragment = new MessageListFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast requires the host to be a DialerFragmentActivity.
		this.activity = (DialerFragmentActivity) context;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_message_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);

		// Opens the details screen without a message, for composing; a RESULT_OK return reloads
		// from the first page.
		rlNewMsg.setOnClickListener(v -> startActivityForResult(new Intent(activity, MessageDetailsActivity.class), Constants.RequestCodes.REQUEST_MESSAGE_DETAILS));

		getMessageList();
		swipeLayout.setOnRefreshListener(() -> refresh());

		rvData.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				if (dy > 0) //check for scroll down
				{
					visibleItemCount = rvData.getLayoutManager().getChildCount();
					totalItemCount = rvData.getLayoutManager().getItemCount();
					pastVisiblesItems = ((LinearLayoutManager) rvData.getLayoutManager()).findFirstVisibleItemPosition();

					if (loading) {
						// Example: with 20 items, the first visible at 12 and 8 on screen, 12+8 >=
						// 20, so skip moves from 0 to 20.
						if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
							// Cleared at once so further scroll events can't request the same page
							// again before the response arrives.
							loading = false;
							skip = skip + LIMIT;
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									getMessageList();
								}
							}, 100);
						}
					}
				}
			}
		});
	}

	private void refresh() {
		skip = 0;
		getMessageList();
	}

	private void initViews(View view) {
		tvError = view.findViewById(R.id.tvError);
		swipeLayout = view.findViewById(R.id.swipeLayout);
		rvData = view.findViewById(R.id.rvData);
		rlNewMsg = view.findViewById(R.id.rlNewMsg);
		rvData.setLayoutManager(new LinearLayoutManager(activity));
		// A tap opens the details screen for the message at that position in the current list,
		// sent as EXTRA_TEXT.
		rvData.setAdapter(new MessageListAdapter(activity, messages, position -> {
			PlivoSmsModel model = messages.get(position);
			Intent intent = new Intent(activity, MessageDetailsActivity.class);
			intent.putExtra(Intent.EXTRA_TEXT, model);
			startActivityForResult(intent, Constants.RequestCodes.REQUEST_MESSAGE_DETAILS);
		}));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Constants.RequestCodes.REQUEST_MESSAGE_DETAILS
				&&
				resultCode == Activity.RESULT_OK
		) {
			refresh();
		}
	}

	private void getMessageList() {
		// Captured so that the callbacks can tell whether skip has moved on while the request was
		// in flight.
		final int requestSkip = skip;
		UserData userData = CommonData.getUserData();
		CommonParams params = new CommonParams.Builder(activity)
				.add("access_token", userData.getAccessToken())
				.add("user_id", userData.getUserId())
				.add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
				.add("role", userData.getRole())
				.add("limit", LIMIT)
				.add("skip", skip)
				.add("device_type", "1")
				.build();
		RestClient.getApiInterface(activity).
				getMessageList(params.getMap()).enqueue(new ResponseResolver<BaseModel>(activity, true, true) {
			@Override
			public void success(BaseModel baseModel) {
				// If a refresh sets skip to 0 while the page at 20 is still pending, that response
				// sees 20 != 0 and returns without touching the list or the spinner.
				try {
					// A response for an offset that is no longer current is ignored.
					if (requestSkip != skip) return;
					handleSwipeParent();
					PlivoSmsListResponse response = baseModel.toResponseModel(PlivoSmsListResponse.class);
					// The first page replaces the list and drops any pages loaded earlier.
					if (skip == 0) {
						messages = new ArrayList<>();
					}
					messages.addAll(response.getMessages());
					// All loaded pages are re-sorted together, newest createdAt first, with the
					// timestamps parsed as UTC.
					Collections.sort(messages, (model1, model2) ->
							DateUtils.getUTCMillisFromDate(model1.getCreatedAt(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") > DateUtils
									.getUTCMillisFromDate(model2.getCreatedAt(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") ? -1 : 1);
					((MessageListAdapter) rvData.getAdapter()).setData(messages);
					rvData.getAdapter().notifyDataSetChanged();
					// count is the server's total. With 45 messages and 40 loaded, paging stays
					// on; once 45 are loaded, it stops.
					if (messages.size() < response.getCount()) {
						loading = true;
					} else {
						loading = false;
					}
					if (messages.size() == 0) {
						tvError.setVisibility(View.VISIBLE);
					} else {
						tvError.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void failure(APIError error) {
				// Re-enables paging so a later scroll can request the same page again.
				if (requestSkip > 0 && skip == requestSkip) {
					// Example: if the request at 40 fails while skip is still 40, skip goes back
					// to 20, so the next bottom scroll asks for 40 again; a failed first page
					// leaves skip at 0.
					skip = requestSkip - LIMIT;
				}
				loading = true;
				handleSwipeParent();
			}
		});
	}

	/**
	 * Stops the pull-to-refresh spinner only when it is showing.
	 */
	private void handleSwipeParent() {
		if (swipeLayout.isRefreshing()) swipeLayout.setRefreshing(false);
	}

}
