/*
 * Shows the options of one filter, taken from the shared CommonData store, and reports the user's
 * choices back to the host ActivityFilterNewActivity. When the arguments say filters exist, a
 * worker thread reads the selected filter, its options and the saved selection, then branches on
 * the filter id. Id 1 shows five period rows plus a start/end date picker, all of which call the
 * host's setPeriod. Ids 2 and 3 show a searchable checkable list whose taps update selectedData
 * and call updateFilterHeaderData. Search text goes to ListSearchService, and setSearchResults
 * takes lists back in and re-marks chosen items from the selectedFilters keys; view changes from
 * the worker thread are posted to the main thread.
 */
package com.ixdara.bulbul.fragment.filters.activityFilters;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.ActivityFilterNewActivity;
import com.ixdara.bulbul.adapter.FilterOptionsAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.fragment.BaseFragment;
import com.ixdara.bulbul.models.Filter;
import com.ixdara.bulbul.models.Generic;
import com.ixdara.bulbul.models.users.UserModel;
import com.ixdara.bulbul.service.ListSearchService;
import com.ixdara.bulbul.utility.DateUtils;
import com.ixdara.bulbul.utility.Utils;

import java.util.ArrayList;
import java.util.Calendar;

public class TaskFilterOptionsFragment extends BaseFragment {
	/**
	 * data is the list bound to the adapter and sent to search; initialData is the full option
	 * list loaded from CommonData; selectedData holds the picked items that are reported to the
	 * host header.
	 */
	private ArrayList<Generic> data = new ArrayList<>(),
			initialData = new ArrayList<>(),
			selectedData = new ArrayList<>();
	/**
	 * Match keys for the selection: each item's id, or its name when the id is null.
	 * setSelectedFilters rebuilds them and setFilters turns them into chosen flags.
	 */
	private ArrayList<String> selectedFilters = new ArrayList<>();
	private RecyclerView rvFilters;
	private LinearLayout llTimeSelection, llSearch, llFilters, filter1, filter2, filter3, filter4, filter5,
			llSearchType;
	EditText etSearch;
	private TextView tvPeriod, tvFilter1, tvFilter2, tvFilter3, tvFilter4, tvFilter5, tvError, tvUsers, tvTeams;
	private ImageView ivChecked1, ivChecked2, ivChecked3, ivChecked4, ivChecked5;
	private FilterOptionsAdapter adapter;
	private Filter filter;
	/**
	 * Start and end of a custom period. onCreateView overwrites both with the argument values,
	 * which are null when no calendars were passed.
	 */
	private Calendar cal1 = Calendar.getInstance();
	private Calendar cal2 = Calendar.getInstance();
	/**
	 * Index of the period row that was active when the fragment opened; 0 is the custom date row.
	 */
	private int filterCode = 0;
	/**
	 * Set only by a tap on the first row, so the handleUI(0) call made while loading marks the row
	 * without opening the picker.
	 */
	private boolean showDateChooser = false;
	/**
	 * Captured from the layout before any row is made bold, so switching between BOLD and NORMAL
	 * keeps the same font family.
	 */
	private Typeface defaultTypeface;
	private int skip = 0;
	private int visibleItemCount, totalItemCount, pastVisiblesItems;
	private boolean loading = true;
	private boolean hasFilters = false;
	/**
	 * Bound to the main looper so code on the worker thread can hand view and adapter work to the
	 * UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Result of checkSystemthemevalue; when it is 1 the date pickers are built with the
	 * my_calander_dialog_theme style.
	 */
	private int val;
	FragmentActivity activity;

	/**
	 * Adds no period arguments, so onCreateView ends with filterCode 0 (the getInt default) and
	 * null calendars.
	 */
	public static TaskFilterOptionsFragment newInstance(boolean hasFilters) {
		TaskFilterOptionsFragment fragment = new TaskFilterOptionsFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("hasFilters", hasFilters);
		fragment.setArguments(bundle);
		return fragment;
	}

	public static TaskFilterOptionsFragment newInstance(boolean hasFilters, int selectionCode) {
		TaskFilterOptionsFragment fragment = new TaskFilterOptionsFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("hasFilters", hasFilters);
		bundle.putInt("selected_time_option", selectionCode);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Used when a custom period already exists; the calendars travel as Serializable extras and
	 * are read back in onCreateView.
	 */
	public static TaskFilterOptionsFragment newInstance(boolean hasFilters, Calendar calendar1, Calendar calendar2,
														int selectionCode) {
		TaskFilterOptionsFragment fragment = new TaskFilterOptionsFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("hasFilters", hasFilters);
		bundle.putInt("selected_time_option", selectionCode);
		bundle.putSerializable("selection_period_1", calendar1);
		bundle.putSerializable("selection_period_2", calendar2);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// The host must be ActivityFilterNewActivity, since setPeriod and updateFilterHeaderData
		// are later called on it through casts.
		activity = (ActivityFilterNewActivity) context;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_task_option_filters, container, false);
		val = checkSystemthemevalue();
		// If there are no arguments, the exception is printed and hasFilters keeps its false
		// default.
		try {
			hasFilters = getArguments().getBoolean("hasFilters");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A missing key yields null calendars here, and processPeriod treats two nulls as "no
		// custom period".
		try {
			cal1 = (Calendar) this.getArguments().getSerializable("selection_period_1");
			cal2 = (Calendar) this.getArguments().getSerializable("selection_period_2");
			filterCode = getArguments().getInt("selected_time_option");

		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
		// Without filters only the views are bound: no data is loaded and no listeners are set.
		if (!hasFilters)
			return;
		backgroundProcessing();
		// One listener serves all five period rows and maps each row to its index in handleUI;
		// only the first row arms the date picker.
		Utils.setOnClickListener(view1 -> {
					switch (view1.getId()) {
						case R.id.filter1:
							showDateChooser = true;
							handleUI(0);
							break;
						case R.id.filter2:
							handleUI(1);
							break;
						case R.id.filter3:
							handleUI(2);
							break;
						case R.id.filter4:
							handleUI(3);
							break;
						case R.id.filter5:
							handleUI(4);
							break;
					}
				},
				filter1, filter2, filter3, filter4, filter5);
		// Users is the default search type; these selected states decide the search_type extra in
		// searchData.
		tvUsers.setSelected(true);
		tvTeams.setSelected(false);

		tvUsers.setOnClickListener(view12 -> {
			tvUsers.setSelected(true);
			tvTeams.setSelected(false);
		});

		tvTeams.setOnClickListener(view14 -> {
			tvUsers.setSelected(false);
			tvTeams.setSelected(true);
		});
	}

	/**
	 * The CommonData reads run off the main thread. setSelectedFilters runs before the branch so
	 * the keys exist before the list is built. If filter is null, nothing more happens after the
	 * keys are built.
	 */
	private void backgroundProcessing() {
		new Thread(() -> {
			filter = CommonData.getSelectedFilter();
			try {
				initialData = CommonData.getInnerFilters();
				if (initialData == null) {
					initialData = new ArrayList<>();
				}
				selectedData = CommonData.getSelectedFilters();
				setSelectedFilters();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (filter == null) {
				return;
			}

			// Id 1 runs entirely on the UI thread. Ids 2 and 3 build the list on the worker thread
			// and post their view changes themselves.
			if (filter.getFilterId() == 1) {
				activity.runOnUiThread(() -> processPeriod());
			} else if (filter.getFilterId() == 2) {
				processUsers();
			} else if (filter.getFilterId() == 3) {
				processTeams();
			}
		}).start();
	}


	/**
	 * With no custom period, handleUI(filterCode) re-marks the stored row; for codes 2 to 4 this
	 * also reports that code to the host again. The else branch reads both calendars and shows
	 * them as "dd/MM/yy - dd/MM/yy".
	 */
	private void processPeriod() {
		llTimeSelection.setVisibility(View.VISIBLE);
		llFilters.setVisibility(View.GONE);
		llSearchType.setVisibility(View.GONE);
		if (cal1 == null && cal2 == null) {
			tvPeriod.setVisibility(View.GONE);
			handleUI(filterCode);
		} else {

			tvFilter1.setTypeface(defaultTypeface, Typeface.BOLD);
			ivChecked1.setImageDrawable(getColoredDrawable(R.drawable.ic_tick,
					ContextCompat.getColor(activity, R.color.baseColor)));
			tvPeriod.setText(DateUtils.getDateFromMillis(cal1.getTimeInMillis(),
					"dd/MM/yy") + " - " + DateUtils.getDateFromMillis(cal2.getTimeInMillis(), "dd/MM/yy"));
			tvPeriod.setVisibility(View.VISIBLE);
			enableSelectPeriod();
		}
	}

	/**
	 * The layout change is posted. Setting etSearch to "" happens before handleSearch posts the
	 * watcher, so clearing the box starts no search. data is made the same list as initialData, so
	 * chosen flags set through data also mark the full list.
	 */
	private void processUsers() {
		mHandler.post(() -> {
			llTimeSelection.setVisibility(View.GONE);
			llFilters.setVisibility(View.VISIBLE);
			handleSearchTypeUI();
			etSearch.setText("");
			llSearch.setVisibility(View.VISIBLE);
			handleSearch();
		});
		data = initialData;
		setSelectedFilters();
		setFilters();
		if (data.size() == 0) {
			setError(getString(R.string.err_no_users));
		} else {
			setError("");
		}
	}

	/**
	 * Same flow as processUsers, except the Users/Teams toggle stays hidden. The current-user
	 * default is applied after setFilters, on the shared Generic objects, by a case-insensitive id
	 * match that stops at the first hit.
	 */
	private void processTeams() {
		activity.runOnUiThread(() -> {
			llTimeSelection.setVisibility(View.GONE);
			llFilters.setVisibility(View.VISIBLE);
			llSearchType.setVisibility(View.GONE);
			etSearch.setText("");
			llSearch.setVisibility(View.VISIBLE);
			handleSearch();
		});

		data = initialData;
		setSelectedFilters();
		setFilters();
		UserModel userModel = CommonData.getUserData();

		// With nothing selected, the current user is checked by default
		if (selectedData.size() == 0) {
			for (int i = 0; i < initialData.size(); i++) {
				if (initialData.get(i).getId() != null && initialData.get(i).getId().equalsIgnoreCase(userModel.getUserId())) {
					initialData.get(i).setChosen(true);
					break;
				}
			}
		}
		if (data.size() == 0) {
			setError(getString(R.string.err_no_teams));
		} else {
			setError("");
		}
	}

	/**
	 * Each list is replaced only when the intent carries it. Chosen flags are then rebuilt from
	 * selectedFilters, so picks made before the search stay checked in the new list.
	 */
	public void setSearchResults(Intent intent) {
		mHandler.post(() -> {
			if (intent.hasExtra("data")) {
				data = intent.getParcelableArrayListExtra("data");
			}
			if (intent.hasExtra("initialData")) {
				initialData = intent.getParcelableArrayListExtra("initialData");
			}
			setSelectedFilters();
			setFilters();
		});
	}

	/**
	 * Posted so it can be called from the worker thread; an empty string hides the error text
	 * instead of showing a blank one.
	 */
	private void setError(String error) {
		mHandler.post(() -> {
			if (error.isEmpty()) {
				tvError.setVisibility(View.GONE);
			} else {
				tvError.setText(error);
				tvError.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Marks the custom-period row as active and greys the other four, matching the state after a
	 * date range is shown.
	 */
	private void enableSelectPeriod() {
		tvFilter1.setTypeface(defaultTypeface, Typeface.BOLD);
		tvFilter2.setTypeface(defaultTypeface, Typeface.NORMAL);
		tvFilter3.setTypeface(defaultTypeface, Typeface.NORMAL);
		tvFilter4.setTypeface(defaultTypeface, Typeface.NORMAL);
		tvFilter5.setTypeface(defaultTypeface, Typeface.NORMAL);
		ivChecked1.setImageDrawable(getColoredDrawable(R.drawable.ic_tick,
				ContextCompat.getColor(activity, R.color.baseColor)));
		ivChecked2.setImageDrawable(getColoredDrawable(R.drawable.ic_tick,
				ContextCompat.getColor(activity, R.color.light_grey)));
		ivChecked3.setImageDrawable(getColoredDrawable(R.drawable.ic_tick,
				ContextCompat.getColor(activity, R.color.light_grey)));
		ivChecked4.setImageDrawable(getColoredDrawable(R.drawable.ic_tick,
				ContextCompat.getColor(activity, R.color.light_grey)));
		ivChecked5.setImageDrawable(getColoredDrawable(R.drawable.ic_tick,
				ContextCompat.getColor(activity, R.color.light_grey)));
	}

	/**
	 * Resets all five rows to normal text with grey ticks and hides the period text, then
	 * highlights at most one row. For example, id 2 bolds the third row and calls setPeriod(null,
	 * null, 2). Ids 1 to 4 pass their own index as the code.
	 */
	private void handleUI(int id) {
		try {
			tvFilter1.setTypeface(defaultTypeface, Typeface.NORMAL);
			tvFilter2.setTypeface(defaultTypeface, Typeface.NORMAL);
			tvFilter3.setTypeface(defaultTypeface, Typeface.NORMAL);
			tvFilter4.setTypeface(defaultTypeface, Typeface.NORMAL);
			tvFilter5.setTypeface(defaultTypeface, Typeface.NORMAL);
			ivChecked1.setImageDrawable(getColoredDrawable(R.drawable.ic_tick,
					ContextCompat.getColor(activity, R.color.light_grey)));
			ivChecked2.setImageDrawable(getColoredDrawable(R.drawable.ic_tick,
					ContextCompat.getColor(activity, R.color.light_grey)));
			ivChecked3.setImageDrawable(getColoredDrawable(R.drawable.ic_tick,
					ContextCompat.getColor(activity, R.color.light_grey)));
			ivChecked4.setImageDrawable(getColoredDrawable(R.drawable.ic_tick,
					ContextCompat.getColor(activity, R.color.light_grey)));
			ivChecked5.setImageDrawable(getColoredDrawable(R.drawable.ic_tick,
					ContextCompat.getColor(activity, R.color.light_grey)));
			tvPeriod.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		switch (id) {
			case 0:
				// Row 0 stays highlighted only if it was the row active at start. Otherwise the
				// host gets code 1 and nothing is highlighted until date2 sets a full range.
				if (filterCode == id) {
					tvPeriod.setVisibility(View.VISIBLE);
					tvFilter1.setTypeface(defaultTypeface, Typeface.BOLD);
					ivChecked1.setImageDrawable(getColoredDrawable(R.drawable.ic_tick,
							ContextCompat.getColor(activity, R.color.baseColor)));
				} else {
					((ActivityFilterNewActivity) activity).setPeriod(null,
							null, 1);
				}
				if (showDateChooser)
					dateChooser();
				break;
			case 1:
				tvFilter2.setTypeface(defaultTypeface, Typeface.BOLD);
				ivChecked2.setImageDrawable(getColoredDrawable(R.drawable.ic_tick,
						ContextCompat.getColor(activity, R.color.baseColor)));
				((ActivityFilterNewActivity) activity).setPeriod(null,
						null, 1);
				break;
			case 2:
				tvFilter3.setTypeface(defaultTypeface, Typeface.BOLD);
				ivChecked3.setImageDrawable(getColoredDrawable(R.drawable.ic_tick,
						ContextCompat.getColor(activity, R.color.baseColor)));
				((ActivityFilterNewActivity) activity).setPeriod(null,
						null, 2);
				break;
			case 3:
				tvFilter4.setTypeface(defaultTypeface, Typeface.BOLD);
				ivChecked4.setImageDrawable(getColoredDrawable(R.drawable.ic_tick,
						ContextCompat.getColor(activity, R.color.baseColor)));
				((ActivityFilterNewActivity) activity).setPeriod(null,
						null, 3);
				break;
			case 4:

				tvFilter5.setTypeface(defaultTypeface, Typeface.BOLD);
				ivChecked5.setImageDrawable(getColoredDrawable(R.drawable.ic_tick,
						ContextCompat.getColor(activity, R.color.baseColor)));
				((ActivityFilterNewActivity) activity).setPeriod(null,
						null, 4);
				break;

		}
	}

	/**
	 * mutate gives this drawable its own state, so tinting it does not recolour other uses of the
	 * same ic_tick resource.
	 */
	private Drawable getColoredDrawable(int id, int color) {
		Drawable drawable = activity.getResources().getDrawable(id).mutate();
		DrawableCompat.setTint(DrawableCompat.wrap(drawable), color);
		return drawable;
	}

	/**
	 * Opens the start-date picker on today's date; val only chooses the dialog style.
	 */
	private void dateChooser() {

		if (val == 1) {
			new DatePickerDialog(activity, R.style.my_calander_dialog_theme, date1, Calendar.getInstance().get(Calendar.YEAR),
					Calendar.getInstance().get(Calendar.MONTH),
					Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).show();
		} else {

			new DatePickerDialog(activity, date1, Calendar.getInstance().get(Calendar.YEAR),
					Calendar.getInstance().get(Calendar.MONTH),
					Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).show();
		}
	}

	// Picks the start date, then opens the end date picker
	private DatePickerDialog.OnDateSetListener date1 = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker dp, int year, int month,
							  int day) {
			// cal1 is null when no period arguments were given, so it is created on first use. The
			// time fields are zeroed so the range starts at midnight of the chosen day.
			if (cal1 == null) {
				cal1 = Calendar.getInstance();
			}
			cal1.set(Calendar.YEAR, year);
			cal1.set(Calendar.MONTH, month);
			cal1.set(Calendar.DAY_OF_MONTH, day);
			cal1.set(Calendar.HOUR_OF_DAY, 0);
			cal1.set(Calendar.MINUTE, 0);
			cal1.set(Calendar.SECOND, 0);
			cal1.set(Calendar.MILLISECOND, 0);
			if (val == 1) {

				DatePickerDialog dialog = new DatePickerDialog(activity,
						R.style.my_calander_dialog_theme, date2, Calendar.getInstance().get(Calendar.YEAR),
						Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
				// The end picker cannot go below the start instant, so the end date is never
				// earlier than the start date.
				dialog.getDatePicker().setMinDate(cal1.getTimeInMillis());
				dialog.show();
			} else {
				DatePickerDialog dialog = new DatePickerDialog(activity,
						date2, Calendar.getInstance().get(Calendar.YEAR),
						Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
				dialog.getDatePicker().setMinDate(cal1.getTimeInMillis());
				dialog.show();
			}

		}
	};
	private DatePickerDialog.OnDateSetListener date2 = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// The end date is also set to midnight. Only after both dates are picked does the host
			// get the range, with code 0 for a custom period.
			if (cal2 == null) {
				cal2 = Calendar.getInstance();
			}
			cal2.set(Calendar.YEAR, year);
			cal2.set(Calendar.MONTH, month);
			cal2.set(Calendar.DAY_OF_MONTH, day);
			cal2.set(Calendar.HOUR_OF_DAY, 0);
			cal2.set(Calendar.MINUTE, 0);
			cal2.set(Calendar.SECOND, 0);
			cal2.set(Calendar.MILLISECOND, 0);


			tvPeriod.setText(DateUtils.getDateFromMillis(cal1.getTimeInMillis(),
					"dd/MM/yy") + " - " + DateUtils.getDateFromMillis(cal2.getTimeInMillis(), "dd/MM/yy"));
			tvPeriod.setVisibility(View.VISIBLE);
			((ActivityFilterNewActivity) activity).setPeriod(cal1, cal2, 0);
			tvFilter1.setTypeface(defaultTypeface, Typeface.BOLD);
			ivChecked1.setImageDrawable(getColoredDrawable(R.drawable.ic_tick,
					ContextCompat.getColor(activity, R.color.baseColor)));
		}
	};

	/**
	 * Only binds views and sets the list's layout manager; filling the list waits for
	 * backgroundProcessing.
	 */
	private void initViews(View view) {


		etSearch = view.findViewById(R.id.etSearch);
		rvFilters = view.findViewById(R.id.rvFilters);
		llTimeSelection = view.findViewById(R.id.llTimeSelection);
		llSearch = view.findViewById(R.id.llSearch);
		llFilters = view.findViewById(R.id.llFilters);
		tvPeriod = view.findViewById(R.id.tvPeriod);
		tvError = view.findViewById(R.id.tvError);
		filter1 = view.findViewById(R.id.filter1);
		filter2 = view.findViewById(R.id.filter2);
		filter3 = view.findViewById(R.id.filter3);
		filter4 = view.findViewById(R.id.filter4);
		filter5 = view.findViewById(R.id.filter5);
		tvFilter1 = view.findViewById(R.id.tvFilter1);
		tvFilter2 = view.findViewById(R.id.tvFilter2);
		tvFilter3 = view.findViewById(R.id.tvFilter3);
		tvFilter4 = view.findViewById(R.id.tvFilter4);
		tvFilter5 = view.findViewById(R.id.tvFilter5);
		ivChecked1 = view.findViewById(R.id.ivChecked1);
		ivChecked2 = view.findViewById(R.id.ivChecked2);
		ivChecked3 = view.findViewById(R.id.ivChecked3);
		ivChecked4 = view.findViewById(R.id.ivChecked4);
		ivChecked5 = view.findViewById(R.id.ivChecked5);
		llSearchType = view.findViewById(R.id.llSearchType);
		tvUsers = view.findViewById(R.id.tvUsers);
		tvTeams = view.findViewById(R.id.tvTeams);

		rvFilters.setLayoutManager(new LinearLayoutManager(activity));

		if (defaultTypeface == null) {
			defaultTypeface = tvFilter1.getTypeface();
		}
	}

	private void handleSearchTypeUI() {
		// Reads the first entry of the bo settings list, so that list must not be empty. The
		// toggle is hidden when teams are disabled or the user's role is MEMBER.
		if (CommonData.getUserData().getBoSettings().get(0).getTeamsEnabled() == 0 || CommonData.getUserData().getRole() == Constants.Roles.MEMBER) {
			llSearchType.setVisibility(View.GONE);
		} else {
			llSearchType.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A null option list becomes empty. Only the keys are rebuilt here; the adapter is refreshed
	 * by the next setFilters.
	 */
	public void setFilterOptions(ArrayList<Generic> selectedData,
								 ArrayList<Generic> initialData) {
		this.initialData = initialData;
		if (this.initialData == null) {
			this.initialData = new ArrayList<>();
		}
		this.selectedData = selectedData;
		setSelectedFilters();
	}


	/**
	 * Posted on etSearch so the listeners attach after the pending setText(""). The search action
	 * key only hides the keyboard, because every text change already runs a search.
	 */
	private void handleSearch() {
		etSearch.post(() -> {
			etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						Utils.hideSoftKeyboard(activity, etSearch);
						return true;
					}
					return false;
				}
			});
			etSearch.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					searchData(etSearch.getText().toString());
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
		});
	}

	/**
	 * Sends the shown list, the full list and the query. search_type is 1 for users and 2 for
	 * teams, and it is left out when neither tab is selected.
	 */
	final void searchData(String s) {
		Intent intent = new Intent(activity, ListSearchService.class);
		intent.putExtra("data", data);
		intent.putExtra("initialData", initialData);
		intent.putExtra("search_string", s);
		if (tvUsers.isSelected())
			intent.putExtra("search_type", 1);
		else if (tvTeams.isSelected())
			intent.putExtra("search_type", 2);
		activity.startService(intent);
	}

	/**
	 * An item's key is its id, or its name when the id is null. The item is chosen only if that
	 * key is in selectedFilters, an exact, case-sensitive match. For example, keys ["u7"] check
	 * the item with id "u7" and clear every other item.
	 */
	private void setFilters() {

		for (int i = 0; i < data.size(); i++) {
			data.get(i).setChosen(false);
			String id = "";
			if (data.get(i).getId() == null) {
				id = data.get(i).getName();
			} else {
				id = "" + data.get(i).getId();
			}
			if (selectedFilters.contains(id)) {
				data.get(i).setChosen(true);
			}
		}

		mHandler.post(() -> {
			// The first call builds the adapter with the filter's selection type; later calls only
			// swap in the new data.
			if (adapter == null) {
				adapter = new FilterOptionsAdapter(activity, data,
						new FilterOptionsAdapter.OnFilterOptionsClickListener() {
							@Override
							public void onFilterClick(int position, boolean isChecked) {
								// Selection changes run on the main thread. onFilterOptionClicked
								// posts the adapter update itself.
								onFilterOptionClicked(position, isChecked);
							}
						});
				adapter.setSelectionType(filter.getSelectionType());
				rvFilters.setAdapter(adapter);
			} else {
				mHandler.post(() -> {
					adapter.setData(data);
					adapter.notifyDataSetChanged();
				});
			}

			// An empty list with an empty query shows the filter's own message (users for id 2,
			// teams otherwise); an empty list with a query shows the no-search-results message.
			if (data.size() > 0) {
				setError("");
			} else {
				if (etSearch.getText().toString().isEmpty()) {
					if (filter.getFilterId() == 2) {
						setError(getString(R.string.err_no_users));
					} else {
						setError(getString(R.string.err_no_teams));
					}
				} else {
					setError(getString(R.string.error_no_search_results));
				}
			}
		});

	}

	/**
	 * There are three cases. The tapped item is "everyone"; "everyone" heads the shown list; or it
	 * does not (for example, when a search hides it). In the last case any "everyone" in
	 * selectedData is removed directly. For example, with selection [everyone] and data[0] =
	 * everyone, checking "u3" gives [u3]. Afterwards the keys are rebuilt and the host header is
	 * updated.
	 */
	final void onFilterOptionClicked(int position, boolean isChecked) {
		// "everyone" excludes every other selection
		if ("everyone".equalsIgnoreCase(data.get(position).getId())) {
			if (isChecked) {
				selectedData.clear();
				for (int i = 0; i < data.size(); i++) {
					data.get(i).setChosen(false);
				}
				data.get(position).setChosen(true);
				selectedData.add(data.get(position));
			} else {
				data.get(position).setChosen(false);
				selectedData.remove(data.get(position));
			}
		} else {
			if ("everyone".equalsIgnoreCase(data.get(0).getId())) {
				removeFromList(data.get(0));
				data.get(0).setChosen(false);
				if (isChecked) {
					insertSelectedValue(data.get(position));
					data.get(position).setChosen(true);
				} else {
					removeFromList(data.get(position));
					data.get(position).setChosen(false);
				}
			} else {
				for (int i = 0; i < selectedData.size(); i++) {
					if ("everyone".equalsIgnoreCase(selectedData.get(i).getId())) {
						selectedData.remove(i);
						break;
					}
				}

				if (isChecked) {
					data.get(position).setChosen(true);
					selectedData.add(data.get(position));
				} else {
					data.get(position).setChosen(false);
					removeFromList(data.get(position));
				}
			}
		}
		mHandler.post(() -> adapter.updateData(data));

		setSelectedFilters();
		updateFiltersHeaders();
	}

	private void updateFiltersHeaders() {
		((ActivityFilterNewActivity) activity).updateFilterHeaderData(filter, selectedData);
	}

	/**
	 * Adds the item unless an entry with the same id, or the same name when the id is null, is
	 * already selected; the comparison is case-sensitive.
	 */
	private ArrayList<Generic> insertSelectedValue(Generic item) {
		ArrayList<Object> listKeys = new ArrayList<>();
		for (Generic model : selectedData) {
			if (model.getId() == null) {
				listKeys.add(model.getName());
			} else {
				listKeys.add(model.getId());
			}
		}
		String id = item.getId();
		String name = item.getName();
		if (id == null) {
			if (!listKeys.contains(name)) {
				selectedData.add(item);
			}
		} else {
			if (!listKeys.contains(id)) {
				selectedData.add(item);
			}
		}
		return selectedData;
	}

	/**
	 * Removes only the first selected entry that matches, comparing ids (or names when the item
	 * has no id) without regard to case.
	 */
	private ArrayList<Generic> removeFromList(Generic item) {
		ArrayList<Object> listKeys = new ArrayList<>();
		for (Generic model : selectedData) {
			if (model.getId() == null) {
				listKeys.add(model.getName());
			} else {
				listKeys.add(model.getId());
			}
		}
		for (int i = 0; i < selectedData.size(); i++) {
			if (item.getId() == null) {
				if (selectedData.get(i).getName().equalsIgnoreCase(item.getName())) {
					selectedData.remove(i);
					break;
				}
			} else {
				if (item.getId().equalsIgnoreCase(selectedData.get(i).getId())) {
					selectedData.remove(i);
					break;
				}
			}
		}

		return selectedData;
	}

	/**
	 * Rebuilds selectedData from the chosen flags on the full option list.
	 */
	private ArrayList<Generic> getSelectedData() {
		selectedData.clear();
		for (Generic item : initialData) {
			if (item.isChosen())
				selectedData.add(item);
		}
		return selectedData;
	}

	private void clearDataSelection() {
		for (int i = 0; i < data.size(); i++) {
			data.get(i).setChosen(false);
		}
	}

	/**
	 * A null selection becomes an empty list so the loop below can run. Keys follow the same
	 * id-or-name rule as setFilters.
	 */
	private void setSelectedFilters() {
		if (selectedData == null) {
			selectedData = new ArrayList<>();
		}
		selectedFilters.clear();
		for (Generic item : selectedData) {
			if (item.getId() == null) {
				selectedFilters.add(item.getName());
			} else {
				selectedFilters.add(item.getId() + "");
			}
		}

		// Fall back to the filter's default selection
		if (selectedFilters.size() == 0 && filter.getDefaultCheck().size() > 0) {
			// Default items are added only when they appear in data. Example: defaultCheck
			// [everyone] plus a data entry with id "everyone" gives the key "everyone", so
			// setFilters checks it while selectedData stays empty.
			for (Generic item : filter.getDefaultCheck()) {
				for (int i = 0; i < data.size(); i++) {
					if (item.getId() == null) {
						if (data.get(i).getName().equalsIgnoreCase(item.getName())) {
							selectedFilters.add(item.getName());
						}
					} else {
						if (data.get(i).getId().equalsIgnoreCase(item.getId())) {
							selectedFilters.add(item.getId());
						}
					}
				}

			}
		}
	}

	/**
	 * Wraps the user's id and name in a Generic so it can be matched against option entries.
	 */
	private Generic getUser(UserModel userModel) {
		Generic user = new Generic();
		user.setId(userModel.getUserId());
		user.setName(userModel.getName());
		return user;
	}


}
