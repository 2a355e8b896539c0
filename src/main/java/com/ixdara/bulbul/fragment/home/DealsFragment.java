/*
 * Fetches the user's pipelines from the server and picks the saved one, or the first one. It then
 * shows that pipeline's stages as tabs tied to a ViewPager, whose pages are DealStageFragments
 * that load the deals for their stage. A pipeline can be picked from an inline list, from a popup,
 * or from PipelinesActivity through onActivityResult. Every one of these paths ends in
 * setViewPager, which rebuilds the tabs, the adapter and the page listener from selectedPipeline.
 * The host is cast to HomeActivity each time it is told about a selection or asked to expand, so
 * any other host throws ClassCastException.
 */
package com.ixdara.bulbul.fragment.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.HomeActivity;
import com.ixdara.bulbul.activity.PipelinesActivity;
import com.ixdara.bulbul.adapter.DealStageAdapter;
import com.ixdara.bulbul.adapter.PipelineAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.fragment.BaseFragment;
import com.ixdara.bulbul.models.DealsResponse;
import com.ixdara.bulbul.models.Generic;
import com.ixdara.bulbul.models.PipelineListModel;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.deal.Pipeline;
import com.ixdara.bulbul.models.deal.PipelineResponse;
import com.ixdara.bulbul.models.deal.Stage;
import com.ixdara.bulbul.models.deal.ViewDeal;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolverArray;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DealsFragment extends BaseFragment {

    private RecyclerView rvPipelines;
    private LinearLayout pipelinesList;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Server list of pipelines, null until the first response arrives. showPipelines turns null
     * into an empty list, and openPipelines does nothing while it is null.
     */
    private ArrayList<Pipeline> pipelines;
    private TextView tvStage, tvDeals;
    /**
     * Pipeline whose stages currently drive the tabs and pages. The page listener reads it on
     * every page change, so it must be replaced together with the adapter.
     */
    private Pipeline selectedPipeline;
    /**
     * Request parameters that getFilters writes getFollowersData and filter_everyone into.
     */
    private HashMap<String, String> dealsParams;
    private ArrayList<ViewDeal> deals;
    private int position;
    /**
     * Set in onAttach. Used as the context for views and requests and as the source of the support
     * fragment manager.
     */
    private FragmentActivity activity;
    /**
     * Kept so setViewPager can remove the previous listener before adding a new one. Without it,
     * each pipeline switch would stack another listener that loads deals again.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * Packs the position into the arguments under the key "pos", so it survives fragment
     * recreation.
     */
    public static Fragment getInstance(int position) {
        Bundle args = new Bundle();
        args.putInt("pos", position);

        DealsFragment f = new DealsFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a FragmentActivity, because its support fragment manager later backs
        // every DealStageAdapter.
        this.activity = (FragmentActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_deals, container, false);
    }

    /**
     * Shows the locally saved pipeline straight away, so tabs appear before the network list
     * arrives. If nothing is saved it does nothing, and the pipelines response decides what is
     * shown.
     */
    private void prefillData() {
        Pipeline pipeline = CommonData.getSavedPipeline();
        if (pipeline == null) return;

        ((HomeActivity) activity).setPipeline(pipeline);
        setViewPager(pipeline);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run first, because every later step uses the fields it assigns.
        initViews(view);
        rvPipelines.setLayoutManager(new LinearLayoutManager(activity));
        // Sets the tab strip's minimum width to 40% of the screen width, for example 1080 px gives
        // 432 px.
        int width = (getResources().getDisplayMetrics().widthPixels * 40) / 100;
        tabLayout.setMinimumWidth(width);
        // The saved pipeline is shown first. The network request that follows may rebuild the
        // pager once the fresh list arrives.
        prefillData();
        viewPipelines();
        // Tapping either the pipeline view or the rlPipelines area collapses the inline list.
        view.findViewById(R.id.pipelineView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPipelinesVisibility(View.GONE);
            }
        });
        view.findViewById(R.id.rlPipelines).setOnClickListener(v -> setPipelinesVisibility(View.GONE));
    }

    /**
     * Adds one tab per stage in stage order. selectedPipeline must be non-null, which setViewPager
     * ensures by assigning it first. A failure in removeAllTabs is logged and does not stop the
     * new tabs from being added.
     */
    private void tabSetup() {
        try {
            tabLayout.removeAllTabs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (Stage stage : selectedPipeline.getStages()) {
            tabLayout.addTab(tabLayout.newTab().setText(stage.getTitle()));
        }
    }

    private void initViews(View view) {
        pipelinesList = view.findViewById(R.id.pipelinesList);
        rvPipelines = view.findViewById(R.id.rvPipelines);
        tabLayout = view.findViewById(R.id.tabs);
        viewPager = view.findViewById(R.id.viewpager);
        tvStage = view.findViewById(R.id.tvStage);
        tvDeals = view.findViewById(R.id.tvDeals);
    }

    /**
     * Keeps the list visibility and the host's expand state in step. VISIBLE expands the host, and
     * any other value (GONE or INVISIBLE) collapses it.
     */
    private void setPipelinesVisibility(int visibility) {
        pipelinesList.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            ((HomeActivity) activity).expand(true);
        } else {
            ((HomeActivity) activity).expand(false);
        }
    }

    /**
     * Works as a toggle: a call while the list is visible only hides it. Each opening builds a new
     * adapter from the current list, which may be empty if the server has not answered yet.
     */
    public void showPipelines() {
        if (pipelinesList.getVisibility() == View.VISIBLE) {
            setPipelinesVisibility(View.GONE);
            return;
        }

        if (pipelines == null)
            pipelines = new ArrayList<>();

        setPipelinesVisibility(View.VISIBLE);
        PipelineAdapter pipelineAdapter = new PipelineAdapter(pipelines, new PipelineAdapter.PipelineListener() {
            @Override
            public void onPipelineSelected(int position) {
                setPipelinesVisibility(View.GONE);
                ((HomeActivity) activity).setPipeline(pipelines.get(position));
                selectedPipeline = pipelines.get(position);
                setViewPager(pipelines.get(position));
            }
        });

        rvPipelines.setAdapter(pipelineAdapter);
    }

    /**
     * Sends the whole list to PipelinesActivity, wrapped in a PipelineListModel under EXTRA_TEXT.
     * The choice comes back through onActivityResult with REQUEST_PIPELINE.
     */
    public void openPipelines() {
        if (pipelines == null)
            return;

        Intent intent = new Intent(activity, PipelinesActivity.class);
        PipelineListModel model = new PipelineListModel();
        model.setPipelines(pipelines);

        intent.putExtra(Intent.EXTRA_TEXT, model);
        startActivityForResult(intent, Constants.RequestCodes.REQUEST_PIPELINE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for this request code is handled. A cancelled pick leaves the current
        // pipeline and the flags unchanged.
        if (requestCode == Constants.RequestCodes.REQUEST_PIPELINE && resultCode == Activity.RESULT_OK) {
            selectedPipeline = (Pipeline) data.getExtras().getSerializable("selected_pipeline");
            ((HomeActivity) activity).setPipeline(selectedPipeline);
            setViewPager(selectedPipeline);
            // The returned pipeline is a deserialized object, so the list is matched by id,
            // ignoring case. Every flag is cleared first, then each entry with a matching id is
            // marked.
            for (int i = 0; i < pipelines.size(); i++) {
                pipelines.get(i).setSelected(false);
                if (pipelines.get(i).getPipelineId().equalsIgnoreCase(selectedPipeline.getPipelineId())) {
                    pipelines.get(i).setSelected(true);
                }
            }
        }
    }

    /**
     * The UI the user sees is a PopupWindow inflated from layout_pipelines and shown at the
     * centre. Touching outside it dismisses it.
     */
    public void showPipelinesToSelect() {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setCancelable(true);
        dialog.setContentView(R.layout.layout_pipelines);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        View view = getLayoutInflater().inflate(R.layout.layout_pipelines, null, false);
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        EditText etSearchData = view.findViewById(R.id.etSearchData);
        RecyclerView rvData = view.findViewById(R.id.rvData);
        PipelineAdapter pipelineAdapter = new PipelineAdapter(pipelines, new PipelineAdapter.PipelineListener() {
            @Override
            public void onPipelineSelected(int position) {
                // Dismisses the popup before the selection is applied, then follows the same steps
                // as the inline list.
                popupWindow.dismiss();
                setPipelinesVisibility(View.GONE);
                ((HomeActivity) activity).setPipeline(pipelines.get(position));
                selectedPipeline = pipelines.get(position);
                setViewPager(pipelines.get(position));
            }
        });
        rvData.setLayoutManager(new LinearLayoutManager(activity));
        rvData.setAdapter(pipelineAdapter);

        etSearchData.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    /**
     * Asks the adapter for the fragment registered at the current page. The pager must already
     * have a DealStageAdapter, set by setViewPager, or getAdapter returns null and the call
     * throws.
     */
    public Fragment getCurrentFragment() {
        DealStageAdapter adapter = ((DealStageAdapter) viewPager.getAdapter());
        return adapter.getRegisteredFragment(viewPager.getCurrentItem());
    }

    /**
     * Same lookup, but for an explicit page index instead of the current one.
     */
    public Fragment getCurrentFragment(int position) {
        DealStageAdapter adapter = ((DealStageAdapter) viewPager.getAdapter());
        return adapter.getRegisteredFragment(position);
    }

    /**
     * Public entry point that rebuilds the pager for the given pipeline.
     */
    public void viewDeals(Pipeline pipeline) {
        setViewPager(pipeline);
    }

    /**
     * Returns epoch milliseconds: the first calendar gives "start" and the second gives "end".
     */
    private JSONObject getDateRange(ArrayList<Calendar> range) {
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.putOpt("start", range.get(0).getTimeInMillis());
            // MILLIS_1_DAY is one second short of a full day, so the end bound covers the
            // whole last day. The range must hold at least two entries; otherwise the exception is
            // caught and whatever keys were already set are returned.
            long dateTo = range.get(1).getTimeInMillis() + Constants.MILLIS_1_DAY; // end of day, 23:59:59
            jsonObject.putOpt("end", dateTo);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Builds the deal filter object. user_ids always holds the current user's id. Each saved
     * filter then becomes a JSON array string of its values.
     */
    private JSONObject getFilters() {
        final JSONObject filters = new JSONObject();

        try {
            UserData data = CommonData.getUserData();
            JsonArray array = new JsonArray();
            array.add(data.getUserId());
            filters.putOpt("user_ids", array);

            HashMap<String, ArrayList<Generic>> map = CommonData.getDealFilters();

            Iterator<Map.Entry<String, ArrayList<Generic>>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ArrayList<Generic>> entry = iterator.next();
                String filterName = String.valueOf(entry.getKey());
                ArrayList<Generic> values = entry.getValue();

                // Converting the arraylist to jsonarray
                JSONArray jsonArray = new JSONArray();
                for (Generic option : values) {
                    if (option.getId() == null)
                        jsonArray.put("" + option.getName());
                    else {
                        String id;
                        try {
                            // Ids are parsed as floats and truncated, so "12.0" becomes "12". An
                            // id that is not numeric is logged and sent as its raw text.
                            id = "" + ((int) Float.parseFloat(option.getId()));
                        } catch (Exception e) {
                            e.printStackTrace();
                            id = "" + option.getId();
                        }
                        jsonArray.put(id);
                    }
                }
                // An empty filter also skips the entry after it
                if (jsonArray.length() == 0) {
                    iterator.next();
                }
                // Now we have the filters that are applied, add this json to the jsonobject
                if (filterName.contains(",")) {
                    String[] filterKey = filterName.split(",");
                    String userType = filterKey[0];
                    if (filterKey[1].equalsIgnoreCase("users")) {
                        dealsParams.put("getFollowersData", "0");
                    } else {
                        dealsParams.put("getFollowersData", "1");
                    }
                    if (jsonArray.length() > 0) {
                        // If the first value is "everyone" (in any case), filter_everyone is set
                        // and the key is removed, so no id list is sent for that type.
                        if (jsonArray.get(0).toString().equalsIgnoreCase("everyone")) {
                            dealsParams.put("filter_everyone", "1");
                            filters.remove(userType);
                        } else {
                            if (jsonArray.length() > 0) {
                                filters.putOpt(userType, jsonArray.toString());
                            }
                        }
                    }
                } else {
                    if (jsonArray.length() > 0) {
                        filters.putOpt(filterName, jsonArray.toString());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filters;
    }

    /**
     * Example: a count of 5 with the plural label "Deals" shows "5 deals".
     */
    public void updateDealCount(int count) {
        tvDeals.setText(count + " " + CommonData.getModuleSettings().getDeal().getPrural().toLowerCase());
    }

    public void clearDealCount() {
        tvDeals.setText("");
    }

    /**
     * A null pipeline returns at once and leaves the current pager in place. Clearing the adapter
     * first drops the old stage pages before the tabs and the new adapter are built.
     */
    private void setViewPager(Pipeline pipeline) {
        if (pipeline == null) return;
        viewPager.setAdapter(null);
        selectedPipeline = pipeline;
        tabSetup();
        DealStageAdapter dealStageAdapter = new DealStageAdapter(activity.getSupportFragmentManager(), selectedPipeline);
        try {
            viewPager.setAdapter(dealStageAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // setupWithViewPager refills the tabs from the adapter. The loop at the end then
        // overwrites each tab's text with the stage title, and it expects at least as many stages
        // as tabs.
        tabLayout.setupWithViewPager(viewPager);
        if (pageChangeListener != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab scroll and the stage label in step, then asks the page's fragment
                // to load deals for that stage index. Errors such as a fragment that is not a
                // DealStageFragment are logged and swallowed.
                try {
                    tabLayout.setScrollPosition(position, 0f, true);
                    tvStage.setText(selectedPipeline.getStages().get(position).getTitle());
                    Fragment fragment = getCurrentFragment(position);
                    if (fragment != null) {
                        ((DealStageFragment) fragment).loadDeals(selectedPipeline, position);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);
        try {
            // No page-selected event fires for the first page, so the label is set to the first
            // stage here. A pipeline with no stages throws, and the error is logged.
            tvStage.setText(selectedPipeline.getStages().get(0).getTitle());
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setText(selectedPipeline.getStages().get(i).getTitle());
        }
    }

    /**
     * Builds the pager from the given pipeline, but only when the deals response has data. Labels
     * take the first entry's title and count. This listener is not kept in pageChangeListener, so
     * setViewPager does not remove it. Failures change nothing on screen.
     */
    private ResponseResolverArray<DealsResponse> viewDealsResponseResolver(Pipeline pipeline) {

        return new ResponseResolverArray<DealsResponse>(activity, true, true) {
            @Override
            public void success(DealsResponse viewDealsResponse) {
                deals = viewDealsResponse.getData();
                if (deals.size() > 0) {
                    DealStageAdapter dealStageAdapter = new DealStageAdapter(activity.getSupportFragmentManager(), pipeline);
                    tvStage.setText(deals.get(0).getTitle());
                    tvDeals.setText(deals.get(0).getDealCount() + " " + CommonData.getModuleSettings().getDeal().getPrural().toLowerCase());
                    viewPager.setAdapter(dealStageAdapter);
                    dealStageAdapter.notifyDataSetChanged();
                    tabLayout.setupWithViewPager(viewPager);
                    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        }

                        @Override
                        public void onPageSelected(int position) {
                            tabLayout.setScrollPosition(position, 0f, true);
                            // Uses the page position as an index into the deals list, so the pages
                            // and the deals entries must line up one to one.
                            tvStage.setText(deals.get(position).getTitle());
                            tvDeals.setText(deals.get(position).getDealCount() + " " + CommonData.getModuleSettings().getDeal().getPrural().toLowerCase());
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }
                    });
                }
            }

            @Override
            public void failure(APIError error) {

            }
        };
    }

    /**
     * Returns the label text, so it reflects whichever of setViewPager or the page listener last
     * wrote it.
     */
    public String getSelectedStage() {
        return tvStage.getText().toString();
    }

    private void viewPipelines() {
        UserData config = CommonData.getUserData();
        // Builds the request from the stored user session with device_type "1". The call runs
        // asynchronously, and the resolver handles the result.
        CommonParams commonParams = new CommonParams.Builder(activity)
                .add("user_id", config.getUserId())
                .add("domain", config.getDomain())
                .add("role", config.getRole())
                .add("access_token", config.getAccessToken())
                .add("device_type", "1")
                .build();
        RestClient.getApiInterface(activity).viewPipelines(commonParams.getMap())
                .enqueue(viewPipelinesResponseResolver());
    }

    private ResponseResolverArray<PipelineResponse> viewPipelinesResponseResolver() {
        return new ResponseResolverArray<PipelineResponse>(activity, true, true) {
            @Override
            public void success(PipelineResponse pipelinesResponse) {
                // Replaces the list and resets the selection. An empty response leaves the pager
                // as it was.
                pipelines = pipelinesResponse.getData();
                selectedPipeline = null;
                if (pipelines.size() > 0) {
                    String pipelineId = CommonData.getSavedPipelineId();
                    // When a saved id matches, that pipeline is marked and shown. When nothing
                    // matches, selectedPipeline stays null, setViewPager returns early, and the
                    // pager built by prefillData stays on screen.
                    if (!pipelineId.isEmpty()) {
                        for (int i = 0; i < pipelines.size(); i++) {
                            if (pipelines.get(i).getPipelineId().equalsIgnoreCase(pipelineId)) {
                                ((HomeActivity) activity).setPipeline(pipelines.get(i));
                                pipelines.get(i).setSelected(true);
                                selectedPipeline = pipelines.get(i);
                                break;
                            }
                        }

                    } else {
                        // With no saved id, the first pipeline becomes the selection and is
                        // reported to the host.
                        pipelines.get(0).setSelected(true);
                        selectedPipeline = pipelines.get(0);
                        ((HomeActivity) activity).setPipeline(pipelines.get(0));
                        pipelines.get(0).getPipelineId();
                    }
                    setViewPager(selectedPipeline);
                }
            }

            @Override
            public void failure(APIError error) {

            }
        };
    }
}
