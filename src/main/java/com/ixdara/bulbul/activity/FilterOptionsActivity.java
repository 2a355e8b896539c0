/*
 * Lets the user pick options for one filter passed in the launching intent, then returns the
 * chosen options to the caller as an activity result. Options come either from the intent's
 * inner_filters list or, for filter id 7, are fetched page by page from the deal-filters endpoint,
 * with the comma-joined names of the passed countries as a parameter. Selection is kept in two
 * forms: the chosen flag on each Generic in data, and selectedFilters, a list of id-or-name keys
 * that setSelectedFilters rebuilds from selectedData. setFilters copies those keys back into the
 * flags before the list is shown. Scrolling to the end raises skip by FILTER_LIMIT and loads the
 * next page, and a search action restarts from skip 0.
 */
package com.ixdara.bulbul.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.adapter.FilterOptionsAdapter;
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
import com.ixdara.bulbul.utility.Utils;

import java.util.ArrayList;

import retrofit2.Call;

public class FilterOptionsActivity extends BaseActivity implements View.OnClickListener {

    private ImageView ivCross;
    private TextView tvApply;
    private EditText etSearch;
    private RecyclerView rvFilters;
    private LinearLayout llLoadMoreView,llToggle;
    private FilterOptionsAdapter adapter;
    private AlertDialog alertDialog;
    private TextView tvError;
    /**
     * data holds the rows shown in the list, and countries is only read for filter id 7.
     * selectedData starts as the selection carried in from the caller, is edited by taps, and is
     * rebuilt from the chosen flags on apply.
     */
    private ArrayList<Generic> data = new ArrayList<>(), countries = new ArrayList<>(), selectedData = new ArrayList<>();
    /**
     * Keys of the selected options: the id as text, or the name when the id is null. setFilters
     * matches rows against these keys.
     */
    private ArrayList<String> selectedFilters = new ArrayList<>();
    private Filter filter;
    /**
     * skip is the paging offset sent to the server and grows by FILTER_LIMIT for each extra page.
     * The three count fields are scratch values for the scroll listener.
     */
    private int visibleItemCount, totalItemCount, pastVisiblesItems, skip = 0, filterId, val;
    /**
     * When loading is true, more pages may be requested. It is cleared while a page is in flight
     * and once data reaches the filter's count.
     */
    private boolean loading = true, isUser= true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_options);
        initViews();
        val = checkSystemTheme();
        // The intent must carry a Filter under selected_filter, because every later step reads
        // from it.
        filter = (Filter) getIntent().getSerializableExtra("selected_filter");

        filterId = filter.getFilterId();
        if (filterId == 7) {
            skip = 0;
            // For filter id 7 the intent list is the country set used as a query parameter, not
            // the options. The options come from getData below.
            countries = getIntent().getParcelableArrayListExtra("inner_filters");
        } else {
            data = getIntent().getParcelableArrayListExtra("inner_filters");
            // A missing extra gives null, so an empty list keeps the later size checks and loops
            // working.
            if (data == null) {
                data = new ArrayList<>();
            }
        }
        if (filter.getIsSearchEnable() == 0) {
            etSearch.setVisibility(View.GONE);
        } else {
            etSearch.setVisibility(View.VISIBLE);
        }
        llToggle.setVisibility(View.GONE);
        if (getIntent().hasExtra("selected_filters")) {
            selectedData = getIntent().getParcelableArrayListExtra("selected_filters");
        }
        // Must run before setFilters so that the incoming keys decide which rows start ticked.
        setSelectedFilters();

        // When the passed list already holds every option the filter counts, paging is switched
        // off. For example, a count of 12 with 12 rows passed means no scroll requests.
        if (data.size() == filter.getCount()) {
            loading = false;
        }
        if (filterId == 7) {
            // Loads the first page with the loader shown. skip was reset to 0 above, so the
            // response replaces data instead of appending to it.
            getData(filterId, getCountries(), "", true);
        } else {
            setFilters();
        }
        Utils.setOnClickListener(this, ivCross, tvApply, findViewById(R.id.tvClearAll), findViewById(R.id.tvUsers), findViewById(R.id.tvFollowers));

        ((TextView) findViewById(R.id.tvFilterName)).setText(filter.getName());
        handleSearch();
        rvFilters.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls can reach the end of the list.
                if (dy > 0) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();
                    if (loading) {
                        // Fires once the last visible position reaches the end. For example, first
                        // visible 15 plus 6 children gives 21, which is >= 21 items, so the next
                        // page is requested.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            // Clearing loading before the request stops further scroll events from
                            // asking for the same page. Success or failure sets it again.
                            loading = false;
                            skip += Constants.FILTER_LIMIT;

                            llLoadMoreView.setVisibility(View.VISIBLE);
                            // The request runs 100 ms after the footer is shown. It reuses the
                            // current search text so that paging keeps the same query.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    getData(filterId, getCountries(), etSearch.getText().toString(), false);
                                }
                            }, 100);
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs a fresh search from skip 0 when the keyboard search action is pressed with non-empty
     * text. Empty text and other actions return false, so the editor handles them as usual.
     */
    private void handleSearch() {
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String searchString = etSearch.getText().toString();
                    if (!searchString.isEmpty()) {
                        skip = 0;
                        getData(filterId, getCountries(), searchString, true);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Rebuilds selectedFilters from selectedData, using the same id-or-name key as setFilters.
     * When nothing is selected, the filter's default checks are added, but only those that match a
     * row in data.
     */
    private void setSelectedFilters() {
        // The intent extra may be absent, so an empty list keeps the loop and the later add calls
        // working.
        if (selectedData == null) {
            selectedData = new ArrayList<>();
        }
        selectedFilters.clear();
        for (Generic generic : selectedData) {
            if (generic.getId() == null)
                selectedFilters.add(generic.getName());
            else
                selectedFilters.add("" + generic.getId());
        }
        if (selectedFilters.size() == 0 && filter.getDefaultCheck().size() > 0) {
            for (Generic generic : filter.getDefaultCheck()) {
                for (int i = 0; i < data.size(); i++) {
                    // A default with no id is matched to rows by name, otherwise by id, both
                    // ignoring case.
                    if (generic.getId() == null) {
                        if (data.get(i).getName().equalsIgnoreCase(generic.getName())) {
                            selectedFilters.add(generic.getName());
                        }
                    } else {
                        if (data.get(i).getId().equalsIgnoreCase(generic.getId())) {
                            selectedFilters.add(generic.getId());
                        }
                    }
                }
            }
        }
    }

    private void initViews() {
        ivCross = (ImageView) findViewById(R.id.ivCross);
        tvApply = (TextView) findViewById(R.id.tvApply);
        etSearch = (EditText) findViewById(R.id.etSearch);
        rvFilters = (RecyclerView) findViewById(R.id.rvFilters);
        llLoadMoreView = (LinearLayout) findViewById(R.id.llLoadMoreView);
        llToggle = (LinearLayout) findViewById(R.id.llToggle);
        tvError = (TextView) findViewById(R.id.tvError);
        tvApply.setText(getStrings(R.string.done));
        rvFilters.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onClick(View v) {
        // ivCross leaves without a result, the two tab views switch isUser, tvClearAll unticks
        // everything, and tvApply returns the chosen rows in selected_filters.
        switch (v.getId()) {
            case R.id.ivCross:
                onBackPressed();
                break;

            case R.id.tvUsers: {
                enableUsers(true);
                break;
            }

            case R.id.tvFollowers: {
                enableUsers(false);
                break;
            }

            case R.id.tvClearAll:
                clearSelection();
                break;
            case R.id.tvApply:
                // For filter ids 8 and 9 the result also carries is_user: true for 8 and false for
                // 9.
                if(filter.getFilterId() == 8 || filter.getFilterId() == 9){
                    Intent intent1 = getIntent();
                    intent1.putExtra("selected_filters", getSelectedData());
                    if(filterId == 8){
                        intent1.putExtra("is_user", true);
                    }
                    else if(filter.getFilterId()==9){
                        intent1.putExtra("is_user", false);
                    }
                    setResult(Activity.RESULT_OK, intent1);
                    finish();

                }
                else {
                    // getIntent() is reused as the result intent, so the extras that launched this
                    // screen go back along with selected_filters.
                    Intent intent = getIntent();
                    intent.putExtra("selected_filters", getSelectedData());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }

    /**
     * Asks for confirmation, and on OK returns the same result that the apply button builds for
     * filters 8 and 9. The message text depends on whether the filter id is 8.
     */
    private void showAlert() {
        String message = "";
        if(filter.getFilterId() == 8){
            message = "This will remove selected followers!";
        }
        else {
            message = "This will remove selected users!";
        }
        // When val from checkSystemTheme is 1 the dialog uses the dark device theme; any other
        // value uses the default builder.
        if (val == 1) {

            alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                    .setMessage(message)
                    .setNegativeButton(getStrings(R.string.places_cancel), (dialog, which) -> alertDialog.dismiss())
                    .setPositiveButton(getStrings(R.string.ok_text), (dialog, which) -> {
                        Intent intent1 = getIntent();
                        intent1.putExtra("selected_filters", getSelectedData());
                        if(filterId == 8){
                            intent1.putExtra("is_user", true);
                        }
                        else if(filter.getFilterId()==9){
                            intent1.putExtra("is_user", false);
                        }
                        setResult(Activity.RESULT_OK, intent1);
                        finish();
                    }).show();
        } else {
            alertDialog = new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setNegativeButton(getStrings(R.string.places_cancel), (dialog, which) -> alertDialog.dismiss())
                    .setPositiveButton(getStrings(R.string.ok_text), (dialog, which) -> {
                        Intent intent1 = getIntent();
                        intent1.putExtra("selected_filters", getSelectedData());
                        if(filterId == 8){
                            intent1.putExtra("is_user", true);
                        }
                        else if(filter.getFilterId()==9){
                            intent1.putExtra("is_user", false);
                        }
                        setResult(Activity.RESULT_OK, intent1);
                        finish();
                    }).show();
        }
    }
    /**
     * Records which tab is active in isUser and swaps the green and light grey backgrounds between
     * the two tabs.
     */
    private void enableUsers(boolean isUsers)
    {
        if(isUsers) {
            isUser = true;
            ((TextView) findViewById(R.id.tvUsers)).setBackgroundColor(ContextCompat.getColor(this,R.color.green));
            ((TextView) findViewById(R.id.tvFollowers)).setBackgroundColor(ContextCompat.getColor(this,R.color.light_grey));
        }
        else {
            isUser = false;
            ((TextView) findViewById(R.id.tvUsers)).setBackgroundColor(ContextCompat.getColor(this,R.color.light_grey));
            ((TextView) findViewById(R.id.tvFollowers)).setBackgroundColor(ContextCompat.getColor(this,R.color.green));
        }
    }
    /**
     * Clears the chosen flags and the stored selection, so later page loads do not tick the
     * options again. Apply reads these flags through getSelectedData().
     */
    private void clearSelection() {
        for (int i = 0; i < data.size(); i++) {
            data.get(i).setChosen(false);
        }
        selectedData.clear();
        selectedFilters.clear();
        // The adapter is only attached once setFilters has run, which for filter id 7 waits for
        // the first response, so it can still be null here.
        if (rvFilters.getAdapter() != null) {
            rvFilters.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds selectedData from the chosen flags of the rows in data. The returned list therefore
     * reflects what is ticked rather than the history of taps.
     */
    private ArrayList<Generic> getSelectedData() {
        selectedData.clear();
        for (Generic generic : data) {
            if (generic.isChosen()) {
                selectedData.add(generic);
            }
        }
        return selectedData;
    }

    /**
     * Sets each row's chosen flag from selectedFilters, keyed by the id as text or by the name
     * when the id is null. It then creates the adapter on the first call and only refreshes it on
     * later calls.
     */
    private void setFilters() {
        for (int i = 0; i < data.size(); i++) {
            data.get(i).setChosen(false);
            String key;
            if (data.get(i).getId() == null)
                key = data.get(i).getName();
            else
                key = "" + data.get(i).getId();
            if (selectedFilters.contains(key)) {
                data.get(i).setChosen(true);
            }
        }
        if (selectedFilters.size() == 0) {
            if(filter.getFilterId()==8){
            }
            else if(filter.getFilterId()==9){

            }
        }
        if (adapter == null) {
            // The click callback keeps selectedData in step with taps and then rebuilds
            // selectedFilters, so later page loads tick the same rows.
            adapter = new FilterOptionsAdapter(this, data, new FilterOptionsAdapter.OnFilterOptionsClickListener() {
                @Override
                public void onFilterClick(int position, boolean clicked) {
                    // Rows without an id are simply added or removed as objects, with no special
                    // cases.
                    if (data.get(position).getId() == null) {
                        if (clicked) {
                            selectedData.add(data.get(position));
                        } else {
                            selectedData.remove(data.get(position));
                        }
                    } else {
                        // Choosing the everyone row clears every other selection so that it stands
                        // alone. Unticking it leaves nothing selected.
                        if (data.get(position).getId().equalsIgnoreCase("everyone")) {
                            selectedData.clear();
                            clearDataSelection();
                            if (clicked) {
                                selectedData.add(data.get(position));
                                data.get(position).setChosen(true);
                            } else {
                                selectedData.remove(data.get(position));
                                data.get(position).setChosen(false);
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            if (clicked) {
                                selectedData.add(data.get(position));
                            } else {
                                // Removes by id, ignoring case, so it also drops entries carried
                                // in from the intent that are different objects with the same id.
                                selectedData.removeIf(generic -> data.get(position).getId().equalsIgnoreCase(generic.getId()));
                            }
                            // Picking any other row unticks an everyone row, which is only looked
                            // for at position 0.
                            if (data.get(0).getId().equalsIgnoreCase("everyone")) {
                                selectedData.remove(data.get(0));
                                data.get(0).setChosen(false);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    setSelectedFilters();
                }
            });
            adapter.setSelectionType(filter.getSelectionType());
            rvFilters.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void clearDataSelection() {
        for (int i = 0; i < data.size(); i++) {
            data.get(i).setChosen(false);
        }
    }

    /**
     * Posts the deal-filters request for one page of FILTER_LIMIT rows starting at skip. The
     * country and search_string params are left out when empty. Scroll paging passes false for
     * isLoaderVisible, while the first load and search pass true.
     */
    private void getData(int filterId, String country, String searchString, boolean isLoaderVisible) {
        // Needs a logged-in session: the token and ids come from CommonData, and getUserDetails()
        // is read directly.
        UserData userData = CommonData.getUserData();
        CommonParams.Builder builder = new CommonParams.Builder(this).add("user_id", userData.getUserId())
                .add("role", userData.getRole()).add("access_token", userData.getAccessToken())
                .add("domain", userData.getDomain()).add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("data_required", "1").add("device_type", "1")
                .add("filter_id", filterId).add("limit", Constants.FILTER_LIMIT).add("skip", skip);

        if (!country.isEmpty()) {
            builder.add("country", country);
        }

        if (!searchString.isEmpty()) {
            builder.add("search_string", searchString);
        }
        Call<BaseModel> apiGetData = RestClient.getApiInterface(this).getDealFilters(builder.build().getMap());
        apiGetData.enqueue(new ResponseResolver<BaseModel>(this, isLoaderVisible, true) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    llLoadMoreView.setVisibility(View.GONE);
                    FilterData data = baseModel.toResponseModel(FilterData.class);
                    // skip 0 means a first load or a new search, so the old rows are replaced
                    // instead of appended.
                    if (skip == 0) {
                        FilterOptionsActivity.this.data.clear();
                    }
                    // The response can hold several filters. Only the one with the requested id is
                    // used, and the loop returns after it; if none matches, the list is left as it
                    // was.
                    for (Filter filter : data.getFilters()) {
                        if (filter.getFilterId() == filterId) {
                            FilterOptionsActivity.this.data.addAll(filter.getData());
                            // More pages remain while the loaded count is below the server count.
                            // For example, 40 rows of 55 keep paging on.
                            if (FilterOptionsActivity.this.data.size() < filter.getCount()) {
                                loading = true;
                            } else {
                                loading = false;
                            }
                            // setSelectedFilters runs first so that default checks can match the
                            // new rows, then setFilters ticks them and refreshes the list.
                            setSelectedFilters();
                            setFilters();
                            if (FilterOptionsActivity.this.data.size() == 0) {
                                tvError.setVisibility(View.VISIBLE);
                            } else {
                                tvError.setVisibility(View.GONE);
                            }
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void failure(APIError error) {
                // Re-enables paging after a failure. A failed scroll page rolls skip back one page
                // so the next scroll retries the same offset; for example, skip 40 with a limit of
                // 20 returns to 20. Failures on the first load or a search leave skip alone.
                loading = true;
                if (!isLoaderVisible && skip >= Constants.FILTER_LIMIT) {
                    skip -= Constants.FILTER_LIMIT;
                }
                llLoadMoreView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Joins the passed country names with commas, so A and B become "A,B". It returns an empty
     * string for any filter other than 7 or when no list was passed, and getData then omits the
     * country param.
     */
    private String getCountries() {
        if (filterId != 7) {
            return "";
        }
        if (countries == null) {
            return "";
        }
        String countryIds = "";
        for (Generic country : countries) {
            if (countryIds.isEmpty()) {
                countryIds = country.getName();
            } else {
                countryIds += "," + country.getName();
            }
        }
        return countryIds;
    }
}
