/*
 * Edits the deal list filters before they are saved. onCreate loads the saved selections from
 * CommonData into allFilters and the saved date period into cal1 and cal2, then getFilters fetches
 * the filter definitions and lists them. Tapping a filter either opens two chained date pickers
 * (filter id 1) or starts FilterOptionsActivity with the current selections. onActivityResult
 * writes the returned selections back into allFilters. Whether the period row is visible serves as
 * the flag that a period is set. Apply saves allFilters and the period, or an empty period, to
 * CommonData and finishes with RESULT_OK; Reset clears both after confirmation.
 */
package com.ixdara.bulbul.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.adapter.FiltersAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.Filter;
import com.ixdara.bulbul.models.FilterData;
import com.ixdara.bulbul.models.Generic;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.DateUtils;
import com.ixdara.bulbul.utility.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class FilterActivity extends BaseActivity implements View.OnClickListener {
    private ImageView ivCross;
    private TextView tvApply;
    private TextView tvReset;
    private AlertDialog alertDialog;
    private RecyclerView rvFilters;
    /**
     * Compared with 1 to choose between the dark or custom-styled dialogs and the default ones.
     */
    private int systemTheme;
    /**
     * Maps a filter key to its selected entries; for filter ids 8 and 9 the key is suffixed with
     * ",users" or ",followers". onCreate replaces this empty map with the saved filters.
     */
    private HashMap<String, ArrayList<Generic>> allFilters = new HashMap<>();
    /**
     * Start and end of the period, each set to midnight of the picked day; until then they hold
     * the time of creation.
     */
    private Calendar cal1 = Calendar.getInstance();
    private Calendar cal2 = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        initViews();
        systemTheme = checkSystemTheme();
        Utils.setOnClickListener(this, ivCross, tvApply, findViewById(R.id.tvRemovePeriod), tvReset);
        allFilters = CommonData.getDealFilters();
        setDateFilters();
        getFilters();
    }

    private void setDateFilters() {
        ArrayList<Calendar> dateFilters = CommonData.getDealDateFilter();
        // Only a saved list of exactly two calendars counts as a period. Apply saves an empty list
        // when no period is set, and that leaves the period row untouched here.
        if (dateFilters.size() == 2) {
            cal1 = dateFilters.get(0);
            cal2 = dateFilters.get(1);
            TextView tvPeriod = findViewById(R.id.tvPeriod);
            tvPeriod.setText(DateUtils.getDateFromMillis(cal1.getTimeInMillis(), "dd/MM/yy") + " - " +
                    DateUtils.getDateFromMillis(cal2.getTimeInMillis(), "dd/MM/yy"));
            findViewById(R.id.rlPeriodSelection).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the extra entry with id "everyone" that is put first in the option lists of filters 8
     * and 9.
     */
    private Generic getEveryone() {
        Generic generic = new Generic();
        generic.setId("everyone");
        generic.setName(getStrings(R.string.everyone));
        return generic;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Apply is hidden, keeping its space, when there is neither a visible period nor any
        // filter entry. Android calls onActivityResult before onResume, so this check also sees
        // selections just returned from FilterOptionsActivity.
        if (!(findViewById(R.id.rlPeriodSelection).getVisibility() == View.VISIBLE) && allFilters.size() <= 0) {
            tvApply.setVisibility(View.INVISIBLE);
        } else {
            tvApply.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requests the first page of filter definitions (skip 0, at most Constants.FILTER_LIMIT) with
     * data_required set to 1. The reset button appears only after that request succeeds.
     */
    private void getFilters() {
        UserData userData = CommonData.getUserData();
        CommonParams commonParams = new CommonParams.Builder(this)
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("access_token", userData.getAccessToken())
                .add("domain", userData.getDomain())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("data_required", "1")
                .add("device_type", "1")
                .add("limit", Constants.FILTER_LIMIT)
                .add("skip", 0)
                .build();

        RestClient.getApiInterface(this).getDealFilters(commonParams.getMap())
                .enqueue(new ResponseResolver<BaseModel>(this, true, true) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    tvReset.setVisibility(View.VISIBLE);
                    // Matches are collected and removed after the loop, because removing inside an
                    // index loop would shift the list and skip the next filter.
                    ArrayList<Filter> toRemove = new ArrayList<>();
                    FilterData filterData = baseModel.toResponseModel(FilterData.class);
                    for (int i = 0; i < filterData.getFilters().size(); i++) {
                        if (filterData.getFilters().get(i).getFilterId() == 8 || filterData.getFilters().get(i).getFilterId() == 9) {
                            filterData.getFilters().get(i).getData().add(0, getEveryone());
                        }
                        if (filterData.getFilters().get(i).getFilterId() == 3 || filterData.getFilters().get(i).getFilterId() == 4) {
                            toRemove.add(filterData.getFilters().get(i));
                        }
                    }
                    // After removal the adapter and the click handler read the same list, so a
                    // clicked position maps to the right Filter.
                    filterData.getFilters().removeAll(toRemove);
                    FiltersAdapter filtersAdapter = new FiltersAdapter(FilterActivity.this,
                            filterData.getFilters(), new FiltersAdapter.OnFilterClickListener() {
                        @Override
                        public void onClick(int position) {
                            Filter filter = filterData.getFilters().get(position);
                            // Filter id 1 opens the start-date picker instead of the options
                            // screen; both pickers open on today's date.
                            if (filter.getFilterId() == 1) {
                                if (systemTheme == 1) {
                                    DatePickerDialog datePickerDialog;
                                    datePickerDialog = new DatePickerDialog(FilterActivity.this, R.style.my_calander_dialog_theme,
                                            date1, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH),
                                            Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                                    datePickerDialog.show();
                                } else {
                                    DatePickerDialog datePickerDialog;
                                    datePickerDialog = new DatePickerDialog(FilterActivity.this, date1, Calendar.getInstance().get(Calendar.YEAR),
                                            Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                                    datePickerDialog.show();
                                }
                                return;
                            }
                            Intent intent = new Intent(FilterActivity.this, FilterOptionsActivity.class);
                            // For ids 8 and 9 the filter's value records which list is being
                            // edited. The current selection is read from the matching suffixed
                            // key, for example "k,users" for key k.
                            if (filter.getFilterId() == 8) {
                                filter.setValue("users");
                                intent.putExtra("selected_filters",
                                        allFilters.get(filter.getFilterKey() + ",users"));
                            } else if (filter.getFilterId() == 9) {
                                filter.setValue("followers");
                                intent.putExtra("selected_filters",
                                        allFilters.get(filter.getFilterKey() + ",followers"));
                            } else {
                                // Other filters pass selections only when some exist, so with
                                // nothing chosen the extra is absent.
                                if (allFilters.get(filter.getFilterKey()) != null) {
                                    intent.putExtra("selected_filters",
                                            allFilters.get(filter.getFilterKey()));
                                }
                            }
                            // Filter 7 takes its options from the entries currently selected under
                            // filter 6's key rather than from its own data. If no filter 6 is
                            // listed, the lookup uses the empty key.
                            if (filter.getFilterId() == 7) {
                                intent.putExtra("inner_filters",
                                        allFilters.get(getFilterKeyFromId(6, filterData.getFilters())));
                            } else {
                                intent.putExtra("inner_filters", filter.getData());
                            }
                            intent.putExtra("selected_filter", filter);
                            startActivityForResult(intent, Constants.RequestCodes.REQUEST_FILTER_OPTIONS);

                        }
                    });
                    rvFilters.setLayoutManager(new LinearLayoutManager(FilterActivity.this));
                    rvFilters.setAdapter(filtersAdapter);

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
     * Returns the key of the first filter with the given id, or an empty string when none has it.
     */
    private String getFilterKeyFromId(int id, ArrayList<Filter> filters) {
        for (Filter filter : filters) {
            if (filter.getFilterId() == id) {
                return filter.getFilterKey();
            }
        }
        return "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.RequestCodes.REQUEST_FILTER_OPTIONS) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                // The returned selected_filter tells which allFilters entry the selections belong
                // to.
                String filterKey = ((Filter) bundle.getSerializable("selected_filter")).getFilterKey();
                int filterId = ((Filter) bundle.getSerializable("selected_filter")).getFilterId();
                // Only one of the users and followers entries is kept per key. With is_user true,
                // "k,users" is stored and "k,followers" removed, and the reverse happens when it
                // is false.
                if (filterId == 8 || filterId == 9) {
                    boolean isUser = bundle.getBoolean("is_user", false);
                    if (isUser) {
                        allFilters.put(filterKey + ",users", bundle.getParcelableArrayList("selected_filters"));
                        allFilters.remove(filterKey + ",followers");
                    } else {
                        allFilters.put(filterKey + ",followers", bundle.getParcelableArrayList("selected_filters"));
                        allFilters.remove(filterKey + ",users");
                    }
                } else {
                    // Any other filter's entry is replaced wholesale by the returned list.
                    allFilters.put(filterKey,
                            bundle.getParcelableArrayList("selected_filters"));
                }
            }
        }
    }

    private void initViews() {
        ivCross = findViewById(R.id.ivCross);
        tvApply = findViewById(R.id.tvApply);
        rvFilters = findViewById(R.id.rvFilters);
        tvReset = findViewById(R.id.tvReset);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivCross:
                onBackPressed();
                break;
            case R.id.tvApply:
                // Filters are saved first. The period is saved as two calendars only while the
                // period row is visible, otherwise as an empty list, which setDateFilters reads as
                // no period.
                CommonData.saveDealFilters(allFilters);
                if (findViewById(R.id.rlPeriodSelection).getVisibility() == View.VISIBLE) {
                    ArrayList<Calendar> dateFilter = new ArrayList<>();
                    dateFilter.add(cal1);
                    dateFilter.add(cal2);
                    CommonData.saveDealDateFilters(dateFilter);
                } else {
                    CommonData.saveDealDateFilters(new ArrayList<Calendar>());
                }
                setResult(RESULT_OK, getIntent());
                finish();
                break;
            // Only hides the row. cal1 and cal2 keep their values, but Apply saves an empty period
            // unless a new range is picked and shows the row again.
            case R.id.tvRemovePeriod:
                findViewById(R.id.rlPeriodSelection).setVisibility(View.GONE);
                break;
            case R.id.tvReset:
                resetConfirmationPopup();
                break;
        }
    }

    /**
     * Clears selections and the period in memory only. Nothing reaches CommonData until Apply,
     * which is made visible so the empty state can be saved.
     */
    private void resetFilters() {
        allFilters.clear();
        findViewById(R.id.rlPeriodSelection).setVisibility(View.GONE);
        tvApply.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the dark device theme when systemTheme is 1. OK runs resetFilters and cancel only
     * dismisses the dialog.
     */
    private void resetConfirmationPopup() {
        if (systemTheme == 1) {
            alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                    .setTitle(getStrings(R.string.reset_filters))
                    .setMessage(getStrings(R.string.sure_reset))
                    .setPositiveButton(getStrings(R.string.ok_text), (dialog, which) -> resetFilters())
                    .setNegativeButton(getStrings(R.string.places_cancel), (dialog, id) -> {

                    })
                    .show();
        } else {
            alertDialog = new AlertDialog.Builder(this)
                    .setTitle(getStrings(R.string.reset_filters))
                    .setMessage(getStrings(R.string.sure_reset))
                    .setPositiveButton(getStrings(R.string.ok_text), (dialog, which) -> resetFilters())
                    .setNegativeButton(getStrings(R.string.places_cancel), (dialog, id) -> {

                    })
                    .show();
        }
    }

    /**
     * First step of the range: sets cal1 to midnight of the picked day, then opens the end-date
     * picker with that as its minimum so the end cannot come before the start. monthOfYear is
     * zero-based like Calendar.MONTH, so day 5 of month index 2 sets cal1 to the fifth day of the
     * third month at 00:00:00.000.
     */
    private DatePickerDialog.OnDateSetListener date1 = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {
            cal1.set(Calendar.YEAR, year);
            cal1.set(Calendar.MONTH, monthOfYear);
            cal1.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            cal1.set(Calendar.HOUR_OF_DAY, 0);
            cal1.set(Calendar.MINUTE, 0);
            cal1.set(Calendar.SECOND, 0);
            cal1.set(Calendar.MILLISECOND, 0);
            if (systemTheme == 1) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(FilterActivity.this, R.style.my_calander_dialog_theme,
                        date2, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH),
                        Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                datePickerDialog.getDatePicker().setMinDate(cal1.getTimeInMillis());
                datePickerDialog.show();
            } else {
                DatePickerDialog datePickerDialog = new DatePickerDialog(FilterActivity.this, date2, Calendar.getInstance().get(Calendar.YEAR),
                        Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                datePickerDialog.getDatePicker().setMinDate(cal1.getTimeInMillis());
                datePickerDialog.show();
            }
        }
    };

    /**
     * Second step: sets cal2 to midnight of the end day, so any later hours of that day fall after
     * cal2. It then shows the period as dd/MM/yy text and makes the period row and Apply visible.
     * Cancelling this picker leaves cal1 changed but the row as it was.
     */
    private DatePickerDialog.OnDateSetListener date2 = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {
            cal2.set(Calendar.YEAR, year);
            cal2.set(Calendar.MONTH, monthOfYear);
            cal2.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            cal2.set(Calendar.HOUR_OF_DAY, 0);
            cal2.set(Calendar.MINUTE, 0);
            cal2.set(Calendar.SECOND, 0);
            cal2.set(Calendar.MILLISECOND, 0);
            TextView tvPeriod = findViewById(R.id.tvPeriod);
            tvPeriod.setText(DateUtils.getDateFromMillis(cal1.getTimeInMillis(), "dd/MM/yy") + " - " +
                    DateUtils.getDateFromMillis(cal2.getTimeInMillis(), "dd/MM/yy"));
            findViewById(R.id.rlPeriodSelection).setVisibility(View.VISIBLE);
            tvApply.setVisibility(View.VISIBLE);
        }
    };
}
