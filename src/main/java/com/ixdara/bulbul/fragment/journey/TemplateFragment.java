/*
 * Shows business templates in a list, loads them in pages of LIMIT items as the user scrolls down,
 * and records the clicked template on the host JourneyTemplateActivity. skip holds the offset of
 * the page being requested and templates collects every page received. loading is a gate that is
 * true only while another page may be requested. The scroll listener closes the gate and advances
 * skip before it calls fetchTemplates. The success callback appends the page and reopens the gate
 * only while fewer than totalCount templates are held; the failure callback moves skip back and
 * reopens it.
 */
package com.ixdara.bulbul.fragment.journey;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.JourneyTemplateActivity;
import com.ixdara.bulbul.adapter.TemplateAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.fragment.BaseFragment;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.journeyTemplate.Template;
import com.ixdara.bulbul.models.journeyTemplate.TemplateData;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;

import java.util.ArrayList;

public class TemplateFragment extends BaseFragment {
    /**
     * Page size, sent as limit and used as the step by which skip grows.
     */
    private static final int LIMIT=100;
    private RecyclerView rvData;
    private LinearLayoutManager layoutManager;
    private LinearLayout llLoadMoreView;
    private TextView tvError;
    private FragmentActivity activity;
    private int skip=0;
    private ArrayList<Template> templates=new ArrayList<>();
    /**
     * Scroll measurements, refreshed on each downward scroll, plus the total reported by the
     * server, which decides whether paging continues.
     */
    private int pastVisiblesItems, visibleItemCount, totalItemCount, totalCount;
    /**
     * Starts true. The scroll listener closes it when it asks for a page, so further scroll events
     * cannot queue duplicate requests for the same offset.
     */
    private boolean loading = true;
    /**
     * Created on the first successful response and reused for every later page.
     */
    private TemplateAdapter adapter;

    public static Fragment getInstance(int pos) {
        Bundle bundle = new Bundle();
        bundle.putInt("pos", pos);
        TemplateFragment fragment = new TemplateFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (FragmentActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_journey, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // The first page is loaded with the progress indicator; pages requested from scrolling
        // pass false.
        fetchTemplates(true);
        rvData.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                //check for scroll down
                if (dy > 0) {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                    if (loading) {
                        // True once the last item is on screen, for example first visible position
                        // 95 plus 5 visible children against 100 items.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            loading = false;
                            // skip is advanced before the request so the fetch asks for the next
                            // page, for example from 0 to 100 with LIMIT 100.
                            skip = skip + LIMIT;
                            // The fetch runs 100 ms later through a Handler instead of directly
                            // inside the scroll callback.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    fetchTemplates(false);
                                }
                            }, 100L);
                        }
                    }
                }
            }
        });
    }

    private void initViews(View view) {
        rvData = view.findViewById(R.id.rvData);
        llLoadMoreView = view.findViewById(R.id.llLoadMoreView);
        tvError = view.findViewById(R.id.tvError);
        layoutManager = new LinearLayoutManager(activity);
        rvData.setLayoutManager(layoutManager);
    }

    private void fetchTemplates(boolean showProgress) {
        UserData userData = CommonData.getUserData();
        CommonParams params=new CommonParams.Builder(activity)
                .add("user_id", userData.getUserId())
                .add("access_token", userData.getAccessToken())
                .add("role", userData.getRole())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("limit",LIMIT)
                .add("skip",skip)
                .add("device_type","1")
                .build();
        RestClient.getApiInterface(activity).getTemplates(params.getMap()).enqueue(new ResponseResolver<BaseModel>(activity,showProgress,true) {
            @Override
            public void success(BaseModel model) {
                try{
                    llLoadMoreView.setVisibility(View.GONE);
                    TemplateData responseModel=model.toResponseModel(TemplateData.class);
                    totalCount=responseModel.getCount();
                    // A response for offset 0 replaces the list instead of adding to it.
                    if(skip==0)
                       templates.clear();
                    templates.addAll(responseModel.getTemplates());
                    // Paging reopens only while more templates remain. With totalCount 250, the
                    // pages at skip 0 and 100 leave 100 and then 200 held, so loading becomes true
                    // again. The page at skip 200 brings the total to 250 and leaves loading
                    // false, which ends the requests.
                    if(templates.size()<totalCount)
                        loading=true;
                    tvError.setText(activity.getString(R.string.no_templates));
                    if(templates.size()==0)
                        tvError.setVisibility(View.VISIBLE);
                    else
                        tvError.setVisibility(View.GONE);
                    // Later pages only notify the existing adapter, which was built around this
                    // same templates list.
                    if(adapter==null) {
                        adapter = new TemplateAdapter(activity, templates, new TemplateAdapter.AdapterCallback() {
                            @Override
                            public void onItemClick(final int pos) {
                                for(Template template:templates){
                                    if(template.isSelected()){
                                        ((JourneyTemplateActivity) activity).template = template;
                                        break;
                                    }
                                }
                            }
                        });
                        rvData.setAdapter(adapter);
                    }
                    else
                        adapter.notifyDataSetChanged();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
                // Re-enabling loading lets the next scroll to the end send another request.
                // skip is moved back so that the failed page is requested again.
                if (skip > 0)
                    skip = skip - LIMIT;
                loading = true;
                llLoadMoreView.setVisibility(View.GONE);

            }
        });
    }
}
