/*
 * Shows a paged, filterable list of tasks fetched from the server in one of three views: the main
 * list (tab 2), overdue (tab 3) or completed (tab 4). Each load sends limit, skip and a filter
 * JSON built from the saved user or team choices and the date range chosen in CommonData.
 * Scrolling to the end requests the next page, and pull-to-refresh, view switches and edits
 * restart from skip 0. The fields skip, loading, selectedTab and tasks are shared by the scroll
 * listener, the response callbacks and the refresh paths. Responses that arrive after the view has
 * changed are dropped, and a long press lets the user edit a task or mark it done, which posts
 * status 1 and reloads.
 */
package com.ixdara.bulbul.fragment.tasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.HomeActivity;
import com.ixdara.bulbul.activity.NewTaskActivity;
import com.ixdara.bulbul.adapter.TasksAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.fragment.BaseFragment;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.Generic;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.dealActivity.ActivityModel;
import com.ixdara.bulbul.models.getTasks.TaskData;
import com.ixdara.bulbul.models.getTasks.TaskModel;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.DateUtils;
import com.ixdara.bulbul.utility.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment created through getInstance, so its arguments always hold "pos", which onCreate reads
 * into position.
 */
public class TaskSubFragment extends BaseFragment
{

	private LinearLayout llLoadMoreView;
	private LinearLayoutManager layoutManager;
	private TextView tvNoTasks;
	private TextView tvAddNewTask;
	private LinearLayout placeholder;

	/**
	 * True while another page may exist and no page request is pending; the scroll listener sets
	 * it false before asking, and each response sets it again.
	 */
	private boolean loading = true;
	private int pastVisiblesItems;
	private int visibleItemCount;
	private int totalItemCount;

	private static final int LIMIT = 20;
	/**
	 * Row offset of the next request; it grows by LIMIT per page, is reset to 0 by every reload,
	 * and is wound back on a failed page load.
	 */
	private int skip = 0;
	private TextView tvCount;
	private TextView tvOverdueCount;
	/**
	 * Total from the server's count field, shown in the overdue and completed headers and bumped
	 * locally by addAnotherTask.
	 */
	private long totalCount;
	private TextView tvOverdueHeader;
	private LinearLayout llOverdue;

	/**
	 * Current view, sent as the schedule filter: 2 is the main list, 3 overdue, 4 completed.
	 */
	private int selectedTab = 2;

	private ImageView ivBack;
	private Button btnCompleted;
	private Button btnOverdue;
	private TextView tvCompletedCount;

	/**
	 * Backing list handed to TasksAdapter; each change below is followed by notifyDataSetChanged
	 * so the rows match it.
	 */
	private ArrayList<TaskModel> tasks = new ArrayList<>();
	private TasksAdapter adapter;
	private TextView tvDate;
	private RecyclerView rvTasks;
	private SwipeRefreshLayout swipeParent;
	private TaskData taskData;
	private FragmentActivity activity;
	private boolean isVisible = false;
	private LinearLayout llAll;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Kept as the Context for requests, dialogs and intents; a host that is not a
		// FragmentActivity fails this cast.
		this.activity = (FragmentActivity) activity;
	}

	/**
	 * Only resets paging, so the next getTasks starts at the first page; it does not load anything
	 * itself.
	 */
	public void setSelectedTab(int selectedTab)
	{
		this.selectedTab = selectedTab;
		skip = 0;
	}

	public static TaskSubFragment getInstance(int position)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("pos", position);
		TaskSubFragment weekFragment = new TaskSubFragment();
		weekFragment.setArguments(bundle);
		return weekFragment;
	}


	/**
	 * Page index from the "pos" argument; only index 0 loads on start and accepts tasks through
	 * addAnotherTask.
	 */
	private int position;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		position = getArguments().getInt("pos");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tasks_inner, container, false);
	}

	private void initViews(View view) {

		rvTasks = (RecyclerView) view.findViewById(R.id.rvTasks);
		llLoadMoreView = (LinearLayout) view.findViewById(R.id.llLoadMoreView);
		tvNoTasks = (TextView) view.findViewById(R.id.tvNoTasks);
		tvAddNewTask = (TextView) view.findViewById(R.id.tvAddNewTask);
		placeholder = (LinearLayout) view.findViewById(R.id.placeholder);
		swipeParent = (SwipeRefreshLayout) view.findViewById(R.id.swipeParent);
		tvCount = (TextView) view.findViewById(R.id.tvCount);
		tvOverdueCount = (TextView) view.findViewById(R.id.tvOverdueCount);
		tvDate = (TextView) view.findViewById(R.id.tvDate);
		tvOverdueHeader = (TextView) view.findViewById(R.id.tvOverdueHeader);
		llAll = (LinearLayout) view.findViewById(R.id.llAll);
		llOverdue = (LinearLayout) view.findViewById(R.id.llOverdue);
		ivBack = (ImageView) view.findViewById(R.id.ivBack);
		tvCompletedCount = (TextView) view.findViewById(R.id.tvCompletedCount);
		btnCompleted = (Button) view.findViewById(R.id.btnCompleted);
		btnOverdue = (Button) view.findViewById(R.id.btnOverdue);

		// Date label is set before any data arrives, then again after each successful load.
		tvDate.setText(getSelectedDate());

		tvCount.setText(getString(R.string.planned));

		layoutManager = new LinearLayoutManager(activity);
		rvTasks.setLayoutManager(layoutManager);

		DividerItemDecoration itemDecoration = new DividerItemDecoration(rvTasks.getContext(), layoutManager
				.getOrientation());
		itemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.recyclerview_divider));

		// Row callbacks index into the same tasks list the adapter shows, so the positions they
		// pass are valid for it.
		adapter = new TasksAdapter(activity, tasks, new TasksAdapter.OnTaskChangeListener()
		{
			@Override
			public void onTaskChange(int position, TaskModel task)
			{
				changeTaskStatus(task, position);
			}

			@Override
			public void onClick(int position)
			{
			}

			@Override
			public void onCall(String number)
			{
				// An empty number does nothing; a non-empty one is dialed by the host, which must
				// be a HomeActivity for this cast to work.
				if (!number.isEmpty())
				{
					HomeActivity homeActivity = (HomeActivity) activity;
					homeActivity.call(number);
				}
			}

			@Override
			public void onLongPress(int position)
			{
				// Tasks with status 1 (the status changeTaskStatus sends) get no options menu.
				if (tasks.get(position).getStatus() == 1)
					return;
				showMenu(position);
			}

			@Override
			public void onViewActivity(int position)
			{
				// Opens the same screen as the edit option, with view_activity set; the result
				// comes back to onActivityResult and triggers a reload.
				Intent intent = new Intent(activity, NewTaskActivity.class);
				intent.putExtra("activity", generateActivityFromTask(tasks.get(position)));
				intent.putExtra("view_activity", true);
				startActivityForResult(intent, Constants.RequestCodes.REQUEST_EDIT_ACTIVITY);
			}
		});
		rvTasks.setAdapter(adapter);
		// The word "task" in the string is replaced, case-sensitively, by the module's activity
		// label; for example "Add new task" with a label of "Call" becomes "Add new Call".
		String txt = getString(R.string.add_new_task).replace("task",CommonData.getModuleSettings().getActivity().getValue());
		tvAddNewTask.setText(txt);
	}

	private void attachSwipeGestures()
	{
		ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT)
		{
			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
								  RecyclerView.ViewHolder target)
			{
				return false;
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
			{
			}

			@Override
			public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
									int actionState, boolean isCurrentlyActive)
			{
			}
		};

		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
		itemTouchHelper.attachToRecyclerView(rvTasks);
	}

	/**
	 * Catches the NullPointerException when it is called before onViewCreated has set rvTasks.
	 */
	public void moveToTop()
	{
		try
		{
			rvTasks.scrollToPosition(0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Shows a new task at once at the top, then reloads page 0 from the server shortly after to
	 * get the server's order and count.
	 */
	public void addAnotherTask(TaskModel task)
	{
		if (task == null)
			return;
		// Pages other than index 0 ignore added tasks.
		if (position > 0)
		{
			return;
		}
		totalCount += 1;
		// Moves the offset past the inserted row, though the delayed reload resets it to 0 anyway.
		skip += 1;
		try
		{
			tasks.add(0, task);
			rvTasks.getAdapter().notifyDataSetChanged();
			rvTasks.scrollToPosition(0);
			placeholder.setVisibility(View.GONE);
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// Resetting to 0 makes the reload's success handler clear the list, so the
					// locally added row is replaced by the server copy instead of duplicated.
					skip = 0;
					getTasks(false, selectedTab);
				}
			}, 300);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
		rvTasks.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				super.onScrolled(recyclerView, dx, dy);

				// Only downward scrolls can trigger paging; upward ones and layout passes with dy
				// 0 are ignored.
				if (dy > 0)
				{
					visibleItemCount = layoutManager.getChildCount();
					totalItemCount = layoutManager.getItemCount();
					pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

					// load the next page once the end of the list is reached
					if (loading && ((visibleItemCount + pastVisiblesItems) >= totalItemCount))
					{
						// Clearing the flag first stops later scroll events from queuing more
						// pages; the success or failure callback sets it again. Example: 20 rows
						// loaded with the last one visible raises skip from 0 to 20.
						loading = false;
						skip += LIMIT;
						llLoadMoreView.setVisibility(View.VISIBLE);
						new Handler().postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								getTasks(false, selectedTab);
							}
						}, 100);
					}
				}
			}
		});

		// Only the page at index 0 loads with a progress indicator on start; others wait for a
		// refresh.
		if (position == 0)
			getTasks(true, selectedTab);

		swipeParent.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// Pull-to-refresh keeps the old rows on screen; the success handler still clears
				// them because skip is 0.
				refresh(false);
			}
		});

		btnOverdue.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The view switch needs a completed load first; until then taskData is null and
				// the tap is ignored.
				if (taskData == null)
				{
					return;
				}
				taskData.getOverdueCount();
				// Tab 3 goes out as schedule 3 in getFilters, and refresh clears the list and
				// reloads from page 0.
				selectedTab = 3;

				llAll.setVisibility(View.GONE);
				llOverdue.setVisibility(View.VISIBLE);
				tvOverdueHeader.setText(getString(R.string.overdue) + " " + CommonData.getModuleSettings().getActivity().getValue());
				refresh();
			}
		});

		btnCompleted.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (taskData == null)
				{
					return;
				}
				taskData.getOverdueCount();
				// Tab 4 marks every loaded row as checked in setData.
				selectedTab = 4;

				llAll.setVisibility(View.GONE);
				llOverdue.setVisibility(View.VISIBLE);

				tvOverdueHeader.setText(getString(R.string.completed) + " " + CommonData.getModuleSettings().getActivity().getValue());
				refresh();
			}
		});

		ivBack.setOnClickListener((view1) ->
		{
			onOverdueBackPressed();
		});
	}

	/**
	 * Returns false when the main list is showing; otherwise it switches back to the main list,
	 * reloads it, and returns true to say the call was handled.
	 */
	public boolean overDueTasksVisible()
	{
		if (llAll.getVisibility() == View.VISIBLE)
		{
			return false;
		}
		else
		{
			onOverdueBackPressed();
			return true;
		}
	}

	/**
	 * Back from overdue or completed to tab 2, with the header layout hidden and the list cleared
	 * and reloaded.
	 */
	private void onOverdueBackPressed()
	{
		selectedTab = 2;
		llAll.setVisibility(View.VISIBLE);
		llOverdue.setVisibility(View.GONE);
		refresh();
	}


	public void refresh()
	{
		refresh(true);
	}

	/**
	 * With clearList the rows vanish at once; without it they stay until the response arrives, and
	 * either way paging restarts at skip 0.
	 */
	public void refresh(boolean clearList)
	{
		if (clearList)
		{
			tasks.clear();
			rvTasks.getAdapter().notifyDataSetChanged();
		}
		skip = 0;
		getTasks(false, selectedTab);
	}

	/**
	 * myTab is the tab at request time; the response is applied only if the same tab is still
	 * selected, which drops the answer to a request made before a view switch.
	 */
	public void getTasks(final boolean isProgressVisible, final int myTab)
	{
		final UserData userData = CommonData.getUserData();

		CommonParams commonParams = new CommonParams.Builder(activity)
				.add("user_id", userData.getUserId())
				.add("role", userData.getRole())
				.add("access_token", userData.getAccessToken())
				.add("limit", LIMIT)
				.add("skip", skip)
				.add("filter", getFilters())
				.add("overdue_count", 1)
				.add("device_type", "1")
				.build();

		// Captured so failure knows which page failed, since skip may have moved while the request
		// was pending.
		final int requestSkip = skip;
		ResponseResolver<BaseModel> callback = new ResponseResolver<BaseModel>(activity, isProgressVisible, true)
		{
			@Override
			public void success(BaseModel baseModel)
			{
				if (selectedTab != myTab)
				{
					return;
				}
				try
				{
					if (swipeParent.isRefreshing())
					{
						swipeParent.setRefreshing(false);
					}
					llLoadMoreView.setVisibility(View.GONE);

					// Uses skip as it is now: 0 means the first page, whose rows replace the list;
					// higher values append a page.
					if (skip == 0)
					{
						tasks.clear();
					}

					// Kept for the view-switch buttons, which do nothing until this is set.
					taskData = baseModel.toResponseModel(TaskData.class);
					totalCount = taskData.getCount();
					tasks.addAll(taskData.getActivities());

					// A page shorter than 20 (LIMIT) is the last, so paging stops; a full page of
					// 20 re-enables it, and the next scroll asks for skip 40, and so on.
					if (taskData.getActivities().size() == 0)
					{
						loading = false;
					}
					else if (taskData.getActivities().size() < 20)
					{
						loading = false;
					}
					else
					{
						loading = true;
					}
					setData();
					tvCount.setText(taskData.getCount() + " " + getString(R.string.planned));
					tvOverdueCount.setText(getString(R.string.overdue));
					tvDate.setText(getSelectedDate());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public void failure(APIError error)
			{
				// Stops any spinner and allows paging again so the user can retry by scrolling.
				if (swipeParent.isRefreshing())
				{
					swipeParent.setRefreshing(false);
				}
				loading = true;
				// Undoes the scroll listener's increment for a failed later page; with requestSkip
				// 20 and skip still 20, skip returns to 0 and the next scroll asks for 20 again.
				// First-page failures (requestSkip 0) leave skip alone.
				if (requestSkip >= LIMIT && skip >= requestSkip)
				{
					skip -= LIMIT;
				}
				llLoadMoreView.setVisibility(View.GONE);
			}
		};

		RestClient.getApiInterface(activity).getTasks(commonParams.getMap()).enqueue(callback);
	}

	/**
	 * Runs after each successful load: sets row check marks, redraws, stores the list, updates the
	 * placeholder and, in the overdue or completed view, the header.
	 */
	private void setData()
	{
		for (int i = 0; i < tasks.size(); i++)
		{
			// Rows show as checked only in the completed view; the loop covers every row,
			// including ones kept from earlier pages.
			if (selectedTab == 4)
			{
				tasks.get(i).setChecked(true);
			}
			else
			{
				tasks.get(i).setChecked(false);
			}
		}
		rvTasks.getAdapter().notifyDataSetChanged();
		saveTasks();
		setPlaceholders();
		if (llOverdue.getVisibility() == View.VISIBLE)
		{
			switch (selectedTab)
			{
				case 3:
					// Example: 1 overdue task gives "Overdue" + singular label + ": 1"; 0 or 5 use
					// the plural label.
					String txt = getString(R.string.overdue) + " " + getActivityTextAsPerCount(totalCount) + ": " + totalCount;
					tvOverdueHeader.setText(txt);
					break;

				case 4:
					txt = getString(R.string.completed) + " " + getActivityTextAsPerCount(totalCount) + ": " + totalCount;
					tvOverdueHeader.setText(txt);
					break;
			}
		}
	}

	/**
	 * Only a count of exactly 1 uses the singular label; every other count, 0 included, uses the
	 * plural.
	 */
	private String getActivityTextAsPerCount(long totalCount)
	{
		if (totalCount == 1)
			return CommonData.getModuleSettings().getActivity().getValue();
		else
			return CommonData.getModuleSettings().getActivity().getPrural();
	}

	/**
	 * The empty-state text depends on the tab, and only the main list offers the add-new-task
	 * link.
	 */
	private void setPlaceholders()
	{
		if (tasks.size() == 0)
		{
			placeholder.setVisibility(View.VISIBLE);
			switch (selectedTab)
			{
				case 2:
					tvAddNewTask.setVisibility(View.VISIBLE);
					tvNoTasks.setText(getString(R.string.no_upcoming) + " " + CommonData.getModuleSettings().getActivity().getValue());
					break;

				case 3:
					tvAddNewTask.setVisibility(View.GONE);
					tvNoTasks.setText(getString(R.string.no_overdue) + " " + CommonData.getModuleSettings().getActivity().getValue());
					break;
				case 4:
					tvAddNewTask.setVisibility(View.GONE);
					tvNoTasks.setText(getString(R.string.no_completed) + " " + CommonData.getModuleSettings().getActivity().getValue());
					break;
			}
		}
		else
		{
			placeholder.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends status 1 with a fixed duration of 10 and the current time as the date. position is the
	 * index at call time; on success the task itself is removed from the list.
	 */
	private void changeTaskStatus(TaskModel task, final int position)
	{
		UserData userData = CommonData.getUserData();
		CommonParams commonParams = new CommonParams.Builder(activity)
				.add("access_token", userData.getAccessToken())
				.add("user_id", userData.getUserId())
				.add("role", userData.getRole())
				.add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
				.add("activity_id", task.getActivityId())
				.add("activity_label", task.getLabel())
				.add("activity_status", 1)
				.add("activity_title", task.getTitle())
				.add("duration", 10)
				.add("date", Calendar.getInstance().getTimeInMillis())
				.add("notes", task.getNotes())
				.add("device_type", "1")
				.build();

		// Shows progress while the status change is sent; on failure nothing changes on screen.
		ResponseResolver<BaseModel> callback = new ResponseResolver<BaseModel>(activity, true, true)
		{
			@Override
			public void success(BaseModel baseModel)
			{
				// Removes by object rather than by index, since the list may have changed while
				// the request was pending.
				tasks.remove(task);
				rvTasks.getAdapter().notifyDataSetChanged();
				saveTasks();
				// Reloads page 0 so counts and order come from the server after the change.
				refresh();
			}

			@Override
			public void failure(APIError error)
			{
			}
		};

		RestClient.getApiInterface(activity).changeTaskStatus(commonParams.getMap()).enqueue(callback);
	}
	/**
	 * Stores the current list under the selectedTab key, keeping entries stored for other tabs
	 * already in the map.
	 */
	private void saveTasks()
	{

		HashMap<Integer, ArrayList<TaskModel>> hashMap = CommonData.getActivities();
		if (hashMap == null)
		{
			hashMap = new HashMap<>();
		}
		hashMap.put(selectedTab, tasks);

		CommonData.saveActivities(hashMap);
	}

	/**
	 * Builds the request filter: user_ids or team_ids, schedule, and start and end from the date
	 * range; an exception at any step is caught and the filter built so far is returned.
	 */
	private JSONObject getFilters()
	{
		JSONObject filters = new JSONObject();

		try
		{
			HashMap<Integer, ArrayList<Generic>> map = CommonData.getTaskFilters();

			ArrayList<Generic> selectedUsers = new ArrayList<>();

			ArrayList<Generic> selectedTeams = new ArrayList<>();

			// Entry key 2 holds the chosen users and key 3 the chosen teams; other keys are
			// ignored.
			for (Map.Entry<Integer, ArrayList<Generic>> entry : map.entrySet())
			{
				int tabType = entry.getKey();
				ArrayList<Generic> values = entry.getValue();
				if (tabType == 2)
					selectedUsers = values;
				else if (tabType == 3)
					selectedTeams = values;
			}

			if (selectedUsers == null)
			{
				selectedUsers = new ArrayList<>();
			}

			if (selectedTeams == null)
			{
				selectedTeams = new ArrayList<>();
			}


			// Teams take priority: if any team is chosen only team_ids is sent, otherwise
			// user_ids.
			if (selectedTeams.size() == 0)
			{
				filters.putOpt("user_ids", getSelectedTaskUsers(selectedUsers));
			}
			else
			{
				filters.putOpt("team_ids", getSelectedTaskTeams(selectedTeams));
			}

			String[] timings = getStartEndTime().split(",");

			// Tab 0 is sent as schedule 2; every other tab is sent as its own number.
			if (selectedTab == 0)
			{
				filters.putOpt("schedule", 2);
			}
			else
			{
				filters.putOpt("schedule", selectedTab);
			}
			filters.putOpt("start", timings[0]);
			filters.putOpt("end", timings[1]);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return filters;
	}

	/**
	 * An empty array means no user restriction; it is returned for null, empty, or a list whose
	 * first id is "everyone", whatever follows that entry.
	 */
	private JSONArray getSelectedTaskUsers(ArrayList<Generic> selectedUsers)
	{
		JSONArray ids = new JSONArray();
		if (selectedUsers == null)
		{
			return ids;
		}
		if (selectedUsers.size() == 0)
		{
			return ids;
		}
		else if (selectedUsers.get(0).getId().equalsIgnoreCase("everyone"))
		{
			return ids;
		}
		else
		{
			for (Generic generic : selectedUsers)
			{
				ids.put(generic.getId());
			}
		}
		return ids;
	}

	/**
	 * Every chosen team id is sent; null or empty gives an empty array.
	 */
	private JSONArray getSelectedTaskTeams(ArrayList<Generic> selectedTeams)
	{
		JSONArray ids = new JSONArray();
		if (selectedTeams == null)
		{
			return ids;
		}
		if (selectedTeams.size() == 0)
		{
			return ids;
		}
		else
		{
			for (Generic team : selectedTeams)
			{
				ids.put(team.getId());
			}
		}
		return ids;
	}

	/**
	 * Text for the date label; filter 0 formats the two stored dates as "dd MMM yy" with
	 * DateUtils.getUTCDateFromMillis and shows one date if both format the same.
	 */
	private String getSelectedDate()
	{
		int activityFilter = CommonData.getActivityFilter();
		switch (activityFilter)
		{
			case 0://get both date here
				ArrayList<Calendar> dateFilters = CommonData.getActivityDateFilter();
				if (dateFilters == null || dateFilters.size() == 0)
				{
					return "";
				}
				// Needs at least two entries; the check above only catches null or empty.
				String start = DateUtils.getUTCDateFromMillis(dateFilters.get(0).getTimeInMillis(), "dd MMM yy");
				String end = DateUtils.getUTCDateFromMillis(dateFilters.get(1).getTimeInMillis(), "dd MMM yy");
				if (start.equalsIgnoreCase(end))
				{
					return start;
				}
				else
				{
					return start + " - " + end;
				}

			case 1:
				return getString(R.string.today);

			case 2:
				return getString(R.string.tomorrow);

			case 3:
				return getString(R.string.this_week);

			case 4:
				return getString(R.string.next_week);

			default:
				return getCustom();
		}
	}

	/**
	 * Returns "start,end" in milliseconds for the chosen filter; filter 0 with no stored dates
	 * gives just ",".
	 */
	private String getStartEndTime()
	{
		int activityFilter = CommonData.getActivityFilter();
		ArrayList<Calendar> dateFilter = CommonData.getActivityDateFilter();

		if (dateFilter == null)
		{
			dateFilter = new ArrayList<>();
		}

		if (activityFilter == 0 && dateFilter.size() == 0)
		{
			return ",";
		}

		switch (activityFilter)
		{
			case 0:
				return getCustom();

			case 1:
				return getToday();

			case 2:
				return getTomorrow();

			case 3:
				return getThisWeek();

			case 4:
				return getNextWeek();

			default:
				return getCustom();
		}
	}


	/**
	 * Start is local midnight today passed through DateUtils.getUTCMillisFromLocalMillis; the end
	 * adds 86,399,000 ms (one day less one second) to that and passes the sum through the same
	 * call.
	 */
	private String getToday()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		long startTime = DateUtils.getUTCMillisFromLocalMillis(calendar.getTimeInMillis());

		return startTime + "," + DateUtils.getUTCMillisFromLocalMillis(startTime + 24 * 60 * 60 * 1000 - 1000);
	}


	private String getTomorrow()
	{
		Calendar calendar = Calendar.getInstance();
		// Moves to tomorrow before the time is zeroed, so the range covers the next day.
		calendar.add(Calendar.DATE, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		long startTime = DateUtils.getUTCMillisFromLocalMillis(calendar.getTimeInMillis());

		return startTime + "," + DateUtils.getUTCMillisFromLocalMillis(startTime + 24 * 60 * 60 * 1000 - 1000);
	}

	/**
	 * Uses the first two stored dates as the range; end gets 86,399,000 ms added before
	 * conversion, so the range runs to one second before the end of that day.
	 */
	private String getCustom()
	{
		ArrayList<Calendar> dateFilters = CommonData.getActivityDateFilter();

		Calendar start = getCustomCalendar(dateFilters.get(0));
		Calendar end = getCustomCalendar(dateFilters.get(1));

		long startTime = DateUtils.getUTCMillisFromLocalMillis(start.getTimeInMillis());
		long endTime = DateUtils.getUTCMillisFromLocalMillis(end.getTimeInMillis() + (24 * 3600 * 1000 - 1000));
		return startTime + "," + endTime;
	}

	private String getThisWeek()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		// Calendar.MONDAY is 2, so with Monday as first day this gives Monday of the current week.
		calendar.set(Calendar.DAY_OF_WEEK, 2);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		long startTime = DateUtils.getUTCMillisFromLocalMillis(calendar.getTimeInMillis());

		// End is start plus 604,800,000 ms (seven days) minus 7,000 ms, then passed through the
		// same conversion.
		return startTime + "," + DateUtils.getUTCMillisFromLocalMillis(startTime + 7 * 24 * 3600 * 1000L - 7000);
	}

	private String getNextWeek()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		calendar.set(Calendar.DAY_OF_WEEK, 2);
		// Adding seven days to this week's Monday gives next week's Monday.
		calendar.add(Calendar.DATE, 7);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		long startTime = DateUtils.getUTCMillisFromLocalMillis(calendar.getTimeInMillis());

		return startTime + "," + DateUtils.getUTCMillisFromLocalMillis(startTime + 7 * 24 * 3600 * 1000L - 7000);
	}

	/**
	 * Sets the given Calendar itself to midnight and returns that same instance.
	 */
	private Calendar getCustomCalendar(Calendar calendar)
	{
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/**
	 * Options dialog for a long-pressed row: option 1 edits the task, option 2 marks it done.
	 */
	private void showMenu(final int position)
	{
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.layout_option_menu);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setGravity(Gravity.CENTER);

		LinearLayout llOption1 = (LinearLayout) dialog.findViewById(R.id.llOption1);
		LinearLayout llOption2 = (LinearLayout) dialog.findViewById(R.id.llOption2);
		View view = dialog.findViewById(R.id.view);

		// Marking done is offered only when the task is assigned to the logged-in user; otherwise
		// option 2 and its separator are hidden.
		if (!tasks.get(position).getAssign_to().equalsIgnoreCase(CommonData.getUserData().getUserId()))
		{
			view.setVisibility(View.GONE);
			llOption2.setVisibility(View.GONE);
		}
		// position is the index at long press and is read again on tap, so it must still be valid
		// when the option is chosen.
		llOption1.setOnClickListener((view1) ->
		{
			Intent intent = new Intent(activity, NewTaskActivity.class);
			intent.putExtra("activity", generateActivityFromTask(tasks.get(position)));
			startActivityForResult(intent, Constants.RequestCodes.REQUEST_EDIT_ACTIVITY);
			dialog.dismiss();

		});

		llOption2.setOnClickListener((view1) ->
		{
			changeTaskStatus(tasks.get(position), position);
			dialog.dismiss();
		});


		// A 100 ms vibration marks the long press as the dialog opens.
		Utils.vibrate(activity, 100L);
		dialog.show();

	}

	/**
	 * Copies the task's fields into the ActivityModel that NewTaskActivity receives as the
	 * "activity" extra.
	 */
	private ActivityModel generateActivityFromTask(TaskModel taskModel)
	{
		ActivityModel activity = new ActivityModel();
		activity.setActivityId(taskModel.getActivityId());
		activity.setAssignTo(taskModel.getAssign_to());
		activity.setAssignToName(taskModel.getAssignToName());
		activity.setDealId(taskModel.getDealId());
		activity.setActivityTitle(taskModel.getTitle());
		activity.setActivityNotes(taskModel.getNotes());
		activity.setActivityStatus(taskModel.getStatus());
		activity.setDate(taskModel.getDate());
		activity.setTime(taskModel.getTime());
		activity.setActivityLabel(taskModel.getLabel());
		activity.setNotificationType(taskModel.getNotificationType());
		activity.setNotificationSent(taskModel.getNotificationSent());
		activity.setNotificationTimeSet(taskModel.getNotificationTimeSet());
		activity.setDealName(taskModel.getDealName());
		activity.setAddress(taskModel.getAddress());
		return activity;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads after the edit or view screen returns, whatever its result code.
		if (requestCode == Constants.RequestCodes.REQUEST_EDIT_ACTIVITY)
		{
			refresh();
		}
	}
}
