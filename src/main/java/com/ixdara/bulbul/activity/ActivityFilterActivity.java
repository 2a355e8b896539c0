/*
 * Screen for choosing an activity filter: one of four preset options (codes 1 to 4) or a custom
 * date range picked through two chained date pickers. Its state is filterCode together with the
 * visibility of the period row; the two are mutually exclusive, because picking a preset hides the
 * period and picking a period sets the code to 0. onCreate loads both from CommonData, and Reset
 * and Remove change only the screen. Apply saves the dates (only if the period row is visible) and
 * the code, then returns RESULT_OK.
 */
package com.ixdara.bulbul.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.utility.DateUtils;
import com.ixdara.bulbul.utility.Utils;

import java.util.ArrayList;
import java.util.Calendar;

public class ActivityFilterActivity extends BaseActivity implements View.OnClickListener {
    private ImageView ivCross;
    private TextView tvFilter1, tvFilter2, tvFilter3, tvFilter4, tvFilter5, tvApply, tvReset, tvRemovePeriod;
    /**
     * Start (cal1) and end (cal2) of the custom period. setDateFilters may replace them with the
     * saved Calendar objects, the date listeners change them in place, and Apply saves these same
     * objects.
     */
    private Calendar cal1 = Calendar.getInstance();
    private Calendar cal2 = Calendar.getInstance();
    /**
     * filterCode 0 means no preset, and 1 to 4 map to tvFilter2 to tvFilter5. When val from
     * checkSystemTheme is 1, every dialog uses the alternate theme: the calendar style or the
     * device-default dark alert theme.
     */
    private int filterCode = 0, val;
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_filters);
        // val must be read before any dialog can open, since each picker and the reset popup
        // branch on it.
        val=checkSystemTheme();
        initViews();
        // This order matters. setDateFilters may show the period row, and updateFilterSelection
        // then hides it for any saved code from 1 to 4. So a saved period and code 2 end with the
        // row hidden; a saved period shows only when the code is 0.
        setDateFilters();
        filterCode = CommonData.getActivityFilter();
        updateFilterSelection(filterCode);

        Utils.setOnClickListener(this, ivCross, tvFilter1, tvFilter2, tvFilter3, tvFilter4, tvFilter5, tvApply, tvReset, tvRemovePeriod);
        // Reset is offered only when something is active: a preset code above 0, or a visible
        // period row.
        if (filterCode > 0 || findViewById(R.id.rlPeriodSelection).getVisibility() == View.VISIBLE) {
            tvReset.setVisibility(View.VISIBLE);
        }
    }

    private void initViews() {
        ivCross = findViewById(R.id.ivCross);
        tvFilter1 = findViewById(R.id.tvFilter1);
        tvFilter2 = findViewById(R.id.tvFilter2);
        tvFilter3 = findViewById(R.id.tvFilter3);
        tvFilter4 = findViewById(R.id.tvFilter4);
        tvFilter5 = findViewById(R.id.tvFilter5);
        tvApply = findViewById(R.id.tvApply);
        tvReset = findViewById(R.id.tvReset);
        tvRemovePeriod = findViewById(R.id.tvRemovePeriod);
    }

    /**
     * First step of the period chain. It sets the start date (keeping cal1's time of day), then
     * opens the end picker on today with cal1 as its minimum, so the end cannot come before the
     * start.
     */
    private DatePickerDialog.OnDateSetListener date1 = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            cal1.set(Calendar.YEAR, year);
            cal1.set(Calendar.MONTH, monthOfYear);
            cal1.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            if (val == 1) {
                DatePickerDialog dpd = new DatePickerDialog(ActivityFilterActivity.this, R.style.my_calander_dialog_theme, date2, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                dpd.getDatePicker().setMinDate(cal1.getTimeInMillis());
                dpd.show();
            } else {
                DatePickerDialog dpd = new DatePickerDialog(ActivityFilterActivity.this, date2, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                dpd.getDatePicker().setMinDate(cal1.getTimeInMillis());
                dpd.show();
            }

        }

    };

    /**
     * Last step of the chain. It fills the period text as dd/MM/yy - dd/MM/yy, clears any preset
     * through the default branch, which leaves the row alone, and then shows the row and Apply.
     */
    private DatePickerDialog.OnDateSetListener date2 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            cal2.set(Calendar.YEAR, year);
            cal2.set(Calendar.MONTH, monthOfYear);
            cal2.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            TextView tvPeriod = findViewById(R.id.tvPeriod);
            tvPeriod.setText(DateUtils.getDateFromMillis(cal1.getTimeInMillis(), "dd/MM/yy") + " - " + DateUtils.getDateFromMillis(cal2.getTimeInMillis(), "dd/MM/yy"));
            updateFilterSelection(0);
            findViewById(R.id.rlPeriodSelection).setVisibility(View.VISIBLE);
            tvApply.setVisibility(View.VISIBLE);

        }

    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivCross:
                onBackPressed();
                break;
            // tvFilter1 does not set filterCode itself. The code becomes 0 only once the end date
            // is picked, and cancelling either picker leaves the selection as it was.
            case R.id.tvFilter1:
                if (val == 1) {
                    new DatePickerDialog(ActivityFilterActivity.this, R.style.my_calander_dialog_theme, date1, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).show();
                } else {
                    new DatePickerDialog(ActivityFilterActivity.this, date1, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).show();
                }


                break;
            // The four preset rows map to codes 1 to 4 in order.
            case R.id.tvFilter2:
                updateFilterSelection(1);
                break;
            case R.id.tvFilter3:
                updateFilterSelection(2);
                break;
            case R.id.tvFilter4:
                updateFilterSelection(3);
                break;
            case R.id.tvFilter5:
                updateFilterSelection(4);
                break;
            // Hides the period only. filterCode stays, and the next Apply saves an empty date
            // list.
            case R.id.tvRemovePeriod:
                removeCustomPeriod();
                break;
            case R.id.tvReset:
                resetConfirmationPopup();
                break;
            case R.id.tvApply:
                // The row's visibility is the only record of whether a custom period is active.
                if (findViewById(R.id.rlPeriodSelection).getVisibility() == View.VISIBLE) {
                    ArrayList<Calendar> dates = new ArrayList<>();
                    dates.add(cal1);
                    dates.add(cal2);
                    CommonData.saveActivityDateFilters(dates);
                } else {
                    CommonData.saveActivityDateFilters(new ArrayList<>());
                }
                CommonData.setActivityFilter(filterCode);
                // The intent that started this screen is returned unchanged. The caller has to
                // read the new filter from CommonData.
                setResult(RESULT_OK, getIntent());
                finish();
                break;
        }
    }

    private void removeCustomPeriod() {
        findViewById(R.id.rlPeriodSelection).setVisibility(View.GONE);
    }

    /**
     * Stores the code and moves the radio icon to the matching row. Codes 1 to 4 also hide the
     * period. Any other value, including 0, clears every icon but leaves the period row as it is,
     * which date2 and resetFilters rely on.
     */
    private void updateFilterSelection(int position) {
        filterCode = position;
        switch (position) {
            case 1:
                tvFilter2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_radio_selected, 0);
                tvFilter3.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                tvFilter4.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                tvFilter5.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                removeCustomPeriod();
                break;
            case 2:
                tvFilter2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                tvFilter3.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_radio_selected, 0);
                tvFilter4.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                tvFilter5.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                removeCustomPeriod();
                break;
            case 3:
                tvFilter2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                tvFilter3.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                tvFilter4.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_radio_selected, 0);
                tvFilter5.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                removeCustomPeriod();
                break;
            case 4:
                tvFilter2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                tvFilter3.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                tvFilter4.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                tvFilter5.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_radio_selected, 0);
                removeCustomPeriod();
                break;
            default:
                tvFilter2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                tvFilter3.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                tvFilter4.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                tvFilter5.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;
        }
    }

    /**
     * Only the positive button resets, and the negative button does nothing. Nothing is saved
     * until Apply.
     */
    private void resetConfirmationPopup() {
        if (val == 1) {
            alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                    .setTitle(getStrings(R.string.reset_filters))
                    .setMessage(getStrings(R.string.sure_reset))
                    .setPositiveButton(getStrings(R.string.ok_text), (dialogInterface, i) -> {
                        resetFilters();
                    })
                    .setNegativeButton(getStrings(R.string.places_cancel), (dialogInterface, i) -> {
                    })
                    .show();
        } else {
            alertDialog = new AlertDialog.Builder(this)
                    .setTitle(getStrings(R.string.reset_filters))
                    .setMessage(getStrings(R.string.sure_reset))
                    .setPositiveButton(getStrings(R.string.ok_text), (dialogInterface, i) -> {
                        resetFilters();
                    })
                    .setNegativeButton(getStrings(R.string.places_cancel), (dialogInterface, i) -> {
                    })
                    .show();
        }
    }

    /**
     * Clears the preset and the period on screen only. Apply is shown so the cleared state can be
     * saved.
     */
    private void resetFilters() {
        findViewById(R.id.rlPeriodSelection).setVisibility(View.GONE);
        updateFilterSelection(0);
        tvApply.setVisibility(View.VISIBLE);
    }

    /**
     * The saved list is used only when it holds exactly two calendars. Otherwise cal1 and cal2
     * keep the current time, and the row keeps its layout visibility.
     */
    private void setDateFilters() {
        ArrayList<Calendar> dateArray = CommonData.getActivityDateFilter();
        if (dateArray.size() == 2) {
            cal1 = dateArray.get(0);
            cal2 = dateArray.get(1);
            TextView tvPeriod = findViewById(R.id.tvPeriod);
            tvPeriod.setText(DateUtils.getDateFromMillis(cal1.getTimeInMillis(), "dd/MM/yy") + " - " + DateUtils.getDateFromMillis(cal2.getTimeInMillis(), "dd/MM/yy"));
            findViewById(R.id.rlPeriodSelection).setVisibility(View.VISIBLE);
        }
    }
}
