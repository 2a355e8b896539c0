/*
 * Shows the activities for one day, passed as a Calendar argument, in two lists: scheduled ones
 * (schedule 2) and overdue ones (schedule 3). refresh sends both requests with the same day range;
 * each response fills its list, shows or hides its section and marks its BooleanListener loaded.
 * The nothing-planned view appears only once both lists are loaded and both are empty. Overdue
 * rows can be completed through the API, which drops them locally. Any row opens NewTaskActivity
 * in view mode, and the add button opens it for this day, after which the lists reload.
 */
package com.ixdara.bulbul.fragment.home.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.BaseActivity;
import com.ixdara.bulbul.activity.NewTaskActivity;
import com.ixdara.bulbul.adapter.ActivityTabListAdapter;
import com.ixdara.bulbul.adapter.ActivityTabOverdueAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.fragment.BaseFragment;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.dealActivity.ActivityModel;
import com.ixdara.bulbul.models.getTasks.TaskData;
import com.ixdara.bulbul.models.getTasks.TaskModel;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.BooleanListener;
import com.ixdara.bulbul.utility.DateUtils;
import com.ixdara.bulbul.utility.Utils;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class CalendarActivityFragment extends BaseFragment {

    /**
     * Page size sent as the limit with each task request; refresh always starts at skip 0.
     */
    private final static int LIMIT = 50;
    private int skip = 0;
    private boolean loading = true;
    private int pastVisiblesItems, visibleItemCount, totalItemCount;
    private FragmentActivity activity;
    private ActivityTabListAdapter adapter;
    private ActivityTabOverdueAdapter overdueAdapter;
    private Calendar calendar;
    private RecyclerView rvData, rvDataOverdue;
    private TextView tvError, tvOverdue;
    private ImageView ivAdd;
    private TextView tvCreate, tvEmpty;
    private LinearLayout llNothingPlanned, llOverdue, llTasks;
    private SwipeRefreshLayout swipeParent;

    /**
     * Stores the position and the day's Calendar in the arguments. onCreateView reads the Calendar
     * back, so the fragment must be created through this method.
     */
    public static Fragment getInstance(int position, Calendar calendar) {
        Bundle bundle = new Bundle();
        bundle.putInt("pos", position);
        bundle.putSerializable("calendar", calendar);
        Fragment fragment = new CalendarActivityFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (BaseActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        calendar = (Calendar) getArguments().getSerializable("calendar");
        return inflater.inflate(R.layout.fragment_activity_inner, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        Utils.setOnClickListener(view1 -> {
            if (view1.getId() == R.id.ivAdd) {
                addActivity();
            }
        }, ivAdd);

        swipeParent.setOnRefreshListener(() -> {
            refresh();
        });

        // Loads on every view creation; swipe-to-refresh repeats the same two requests.
        refresh();

    }

    /**
     * Fires the scheduled and the overdue request independently and without a progress dialog.
     * Their responses can arrive in either order, which is why completion is tracked per list.
     */
    private void refresh() {
        getTasks(false, 0, 2);
        getTasks(false, 0, 3);
    }

    private void addActivity() {
        Intent intent = new Intent(activity, NewTaskActivity.class);
        // Passes this day's timestamp in milliseconds to the new-task screen.
        intent.putExtra("selected_milliseconds", calendar.getTimeInMillis());
        startActivityForResult(intent, Constants.RequestCodes.REQUEST_NEW_TASK);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the new-task screen reloads, after a 400 ms delay.
        if (requestCode == Constants.RequestCodes.REQUEST_NEW_TASK && resultCode == Activity.RESULT_OK) {
            new Handler().postDelayed(() -> {
                refresh();
            }, 400L);
        }
    }

    /**
     * The adapters receive these same list instances, so both lists are refilled in place rather
     * than replaced.
     */
    private ArrayList<TaskModel> tasks = new ArrayList<>(), overdueTasks = new ArrayList<>();
    private void initViews(View view) {
        rvData = view.findViewById(R.id.rvData);
        llNothingPlanned = view.findViewById(R.id.llNothingPlanned);
        ivAdd = view.findViewById(R.id.ivAdd);
        tvCreate = view.findViewById(R.id.tvCreate);
        tvEmpty = view.findViewById(R.id.tvEmpty);
        tvError = view.findViewById(R.id.tvError);
        tvOverdue = view.findViewById(R.id.tvOverdue);
        rvDataOverdue = view.findViewById(R.id.rvDataOverdue);
        llOverdue = view.findViewById(R.id.llOverdue);
        llTasks = view.findViewById(R.id.llTasks);
        swipeParent = view.findViewById(R.id.swipeParent);

        rvData.setNestedScrollingEnabled(false);
        rvDataOverdue.setNestedScrollingEnabled(false);

        // The list fields outlive the view, so entries from a previous view are dropped before the
        // new adapters bind them.
        tasks.clear();
        overdueTasks.clear();

        LinearLayoutManager manager = new LinearLayoutManager(activity);
        manager = new LinearLayoutManager(activity);
        rvData.setLayoutManager(manager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rvData.getContext(), manager.getOrientation());
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.recyclerview_divider));
        rvData.addItemDecoration(dividerItemDecoration);
        // A row tap copies the task into an ActivityModel and opens NewTaskActivity with
        // view_activity set.
        adapter = new ActivityTabListAdapter(activity, tasks, pos -> {
            Intent intent = new Intent(activity, NewTaskActivity.class);
            intent.putExtra("activity", generateActivityFromTask(tasks.get(pos)));
            intent.putExtra("view_activity", true);
            startActivity(intent);
        });
        rvData.setAdapter(adapter);

        rvDataOverdue.setLayoutManager(new LinearLayoutManager(activity));
        // A status toggle completes the overdue task at that position through the API; a row tap
        // opens it as in the scheduled list.
        overdueAdapter = new ActivityTabOverdueAdapter(activity, overdueTasks, new ActivityTabOverdueAdapter.OnStatusChangeListener() {
            @Override
            public void onStatusChange(int pos) {
                completeActivity(pos);
            }

            @Override
            public void onRowClick(int pos) {
                Intent intent = new Intent(activity, NewTaskActivity.class);
                intent.putExtra("activity", generateActivityFromTask(overdueTasks.get(pos)));
                intent.putExtra("view_activity", true);
                startActivity(intent);
            }
        });
        rvDataOverdue.setAdapter(overdueAdapter);

        tvOverdue.setText(getString(R.string.overdue) + " " + CommonData.getModuleSettings().getActivity().getPrural());

        // Creation is allowed for today and for later times. A day held at midnight is already
        // earlier than now on that same day, so isToday is tested first and only past days reach
        // the disabled branch.
        if (DateUtils.isToday(calendar)) {
            enableActivityCreation(true);
        } else {
            if (calendar.getTimeInMillis() >= Calendar.getInstance().getTimeInMillis()) {
                enableActivityCreation(true);
            } else {
                enableActivityCreation(false);
            }
        }

        // Each listener calls checkTasks when it receives true, and checkTasks acts only once both
        // report loaded.
        taskCompletionListener = new BooleanListener();
        taskCompletionListener.setListener(aBoolean -> {
            if (aBoolean) {
                checkTasks();
            }
        });

        overdueCompletionListener = new BooleanListener();
        overdueCompletionListener.setListener(aBoolean -> {
            if (aBoolean) {
                checkTasks();
            }
        });
    }

    /**
     * Copies the fields NewTaskActivity receives as the activity extra; other ActivityModel fields
     * are not set.
     */
    private ActivityModel generateActivityFromTask(TaskModel taskModel) {
        ActivityModel activityModel = new ActivityModel();
        activityModel.setActivityId(taskModel.getActivityId());
        activityModel.setAssignTo(taskModel.getAssign_to());
        activityModel.setAssignToName(taskModel.getAssignToName());
        activityModel.setDealId(taskModel.getDealId());
        activityModel.setActivityTitle(taskModel.getTitle());
        activityModel.setActivityNotes(taskModel.getNotes());
        activityModel.setDate(taskModel.getDate());
        activityModel.setTime(taskModel.getTime());
        activityModel.setActivityLabel(taskModel.getLabel());
        activityModel.setNotificationType(taskModel.getNotificationType());
        activityModel.setNotificationSent(taskModel.getNotificationSent());
        activityModel.setNotificationTimeSet(taskModel.getNotificationTimeSet());
        activityModel.setDealName(taskModel.getDealName());

        return activityModel;
    }

    private BooleanListener taskCompletionListener;
    private BooleanListener overdueCompletionListener;

    /**
     * Sends status 1 with duration 10 for the overdue task at pos. The task object is captured
     * before the call, so success removes that object even if positions have shifted. On failure
     * nothing changes locally.
     */
    private void completeActivity(int pos) {
        TaskModel overdueTask = overdueTasks.get(pos);
        UserData data = CommonData.getUserData();
        CommonParams params = new CommonParams.Builder(activity)
                .add("access_token", data.getAccessToken())
                .add("user_id", data.getUserId())
                .add("role", data.getRole())
                .add("business_owner_id", data.getUserDetails().getBusinessOwnerId())
                .add("activity_id", overdueTask.getActivityId())
                .add("activity_label", overdueTask.getLabel())
                .add("activity_status", 1)
                .add("activity_title", overdueTask.getTitle())
                .add("duration", 10)
                .add("date", overdueTask.getDate())
                .add("device_type", "1")
                .build();

        RestClient.getApiInterface(activity).changeTaskStatus(params.getMap()).enqueue(new ResponseResolver<BaseModel>(activity, true, true) {
            @Override
            public void success(BaseModel baseModel) {
                overdueTasks.remove(overdueTask);
                overdueAdapter.setData(overdueTasks);
                // Hides the overdue section once its last task is completed, then checks whether
                // the day is now empty.
                if (overdueTasks.size() == 0) {
                    llOverdue.setVisibility(View.GONE);
                }
                checkIfNoTasks();
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * Acts only after both the scheduled and the overdue responses have been handled, so one empty
     * list cannot show the empty state while the other is pending.
     */
    private void checkTasks() {
        if (taskCompletionListener.isLoaded() && overdueCompletionListener.isLoaded()) {
            checkIfNoTasks();
        }
    }

    /**
     * Only ever shows the nothing-planned view; getTasks hides it again when a response contains
     * activities.
     */
    private void checkIfNoTasks() {
        if (tasks.size() == 0 && overdueTasks.size() == 0) {
            llNothingPlanned.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requests one page of tasks for this day. Schedule 2 fills the scheduled list and schedule 3
     * fills the overdue list; any other value touches only the shared views such as the spinner
     * and the empty state.
     */
    public void getTasks(boolean showProgress, int skip, int schedule) {
        UserData data = CommonData.getUserData();
        CommonParams params = new CommonParams.Builder(activity)
                .add("user_id", data.getUserId())
                .add("role", data.getRole())
                .add("access_token", data.getAccessToken())
                .add("limit", LIMIT)
                .add("skip", skip)
                .add("filter", getFilters(schedule))
                .add("device_type", "1")
                .build();

        RestClient.getApiInterface(activity).getTasks(params.getMap()).enqueue(new ResponseResolver<BaseModel>(activity, showProgress, true) {
            @Override
            public void success(BaseModel baseModel) {

                try {
                    // Either response stops the swipe spinner, so it stops when the first of the
                    // two arrives.
                    if (swipeParent.isRefreshing()) {
                        swipeParent.setRefreshing(false);
                    }
                    tvError.setVisibility(View.GONE);

                    TaskData taskData = baseModel.toResponseModel(TaskData.class);

                    // Any non-empty response hides the empty state, whichever list it belongs to.
                    if (taskData.getActivities() != null && taskData.getActivities().size() > 0) {
                        llNothingPlanned.setVisibility(View.GONE);
                    }

                    // Each list is cleared and refilled from the response, then its section is
                    // shown or hidden by size.
                    if (schedule == 2) {
                        tasks.clear();
                        tasks.addAll(taskData.getActivities());
                        adapter.setData(tasks);
                        if (tasks.size() == 0) {
                            llTasks.setVisibility(View.GONE);
                        } else {
                            llTasks.setVisibility(View.VISIBLE);
                        }
                        // If anything above throws, the catch skips this call, so checkTasks
                        // cannot see both lists loaded from this refresh.
                        taskCompletionListener.setLoaded(true);
                    } else if (schedule == 3) {
                        overdueTasks.clear();
                        overdueTasks.addAll(taskData.getActivities());
                        overdueAdapter.setData(overdueTasks);
                        if (overdueTasks.size() == 0) {
                            llOverdue.setVisibility(View.GONE);
                        } else {
                            llOverdue.setVisibility(View.VISIBLE);
                        }
                        // Replaces the initial header text with the lowercased plural and a count;
                        // three overdue tasks give the suffix (3).
                        tvOverdue.setText(getString(R.string.overdue) + " " + CommonData.getModuleSettings().getActivity().getPrural().toLowerCase() + " (" + overdueTasks.size() + ")");
                        overdueCompletionListener.setLoaded(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
                // On failure the lists and loaded flags keep their previous state; only the
                // spinner is stopped.
                if (swipeParent.isRefreshing()) {
                    swipeParent.setRefreshing(false);
                }
            }
        });
    }

    private void enableActivityCreation(boolean show) {
        if (show) {
            ivAdd.setVisibility(View.VISIBLE);
            tvCreate.setVisibility(View.VISIBLE);
        } else {
            // For past days the add icon becomes INVISIBLE and keeps its space, while the create
            // label is removed and the empty-state text is centered in its RelativeLayout parent.
            ivAdd.setVisibility(View.INVISIBLE);
            tvCreate.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvEmpty.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            tvEmpty.setLayoutParams(params);
        }
    }

    /**
     * json object for filter
     */
    private JSONObject getFilters(int schedule) {
        // Builds the request filter from the schedule and a day range in UTC milliseconds.
        JSONObject filters = new JSONObject();
        try {
            // end starts as the offset of 23:59:59 into a day: 82,800,000 + 3,540,000 + 59,000 =
            // 86,399,000 ms.
            long start = 0, end = 23 * 60 * 60 * 1000 + 59 * 60 * 1000 + 59 * 1000;

            long startMillis = calendar.getTimeInMillis();
            // The day's local timestamp is converted to UTC. end is that converted start plus the
            // offset, passed through the same conversion.
            start = DateUtils.getUTCMillisFromLocalMillis(startMillis);
            end = DateUtils.getUTCMillisFromLocalMillis(start + end);

            filters.putOpt("label", "");
            filters.putOpt("user", "");
            filters.putOpt("schedule", schedule);
            filters.putOpt("start", start);
            filters.putOpt("end", end);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filters;
    }
}
