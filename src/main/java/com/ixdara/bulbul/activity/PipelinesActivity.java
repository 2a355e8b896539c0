/*
 * Shows the pipelines passed in through the EXTRA_TEXT extra as a PipelineListModel, filters them
 * by title while the user types and hands the tapped one back to the caller. searchPipeline swaps
 * the adapter's data between the full list and a filtered copy, and the selection callback reads
 * back whatever list the adapter currently holds. The status bar colour is set from the stored
 * theme mode before the layout is inflated.
 */
package com.ixdara.bulbul.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.adapter.PipelineAdapter;
import com.ixdara.bulbul.fragment.home.SettingsFragment;
import com.ixdara.bulbul.models.PipelineListModel;
import com.ixdara.bulbul.models.deal.Pipeline;
import com.ixdara.bulbul.utility.Utils;

import java.util.ArrayList;

public class PipelinesActivity extends BaseActivity {

    private ImageView ivBack;
    private EditText etSearchData;
    private RecyclerView rvData;
    private PipelineAdapter pipelineAdapter;
    private ArrayList<Pipeline> pipelines;
    private ArrayList<Pipeline> searchedPipelines;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateStatusBar();
        setContentView(R.layout.activity_pipelines);
        initViews();
        handleSearch();
        // pipelines is assigned only from this extra; the adapter and the size check below read
        // it, so callers are expected to pass it.
        if (getIntent().hasExtra(Intent.EXTRA_TEXT))
            pipelines = ((PipelineListModel) getIntent().getSerializableExtra(Intent.EXTRA_TEXT)).getPipelines();

        // adapter
        pipelineAdapter = new PipelineAdapter(pipelines, new PipelineAdapter.PipelineListener() {
            @Override
            public void onPipelineSelected(int position) {
                // Reads the adapter's current list rather than the full one, so the position
                // points at the right item while a filter is applied; e.g. with two matches
                // showing, position 1 is the second match.
                ArrayList<Pipeline> pipelines = pipelineAdapter.getPipelines();
                // The launching intent is reused as the result data, so any extras the caller sent
                // come back alongside selected_pipeline.
                Intent intent = getIntent();
                intent.putExtra("selected_pipeline", pipelines.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        rvData.setLayoutManager(new LinearLayoutManager(this));
        rvData.setAdapter(pipelineAdapter);
        handleData(pipelines.size() > 0);

        Utils.setOnClickListener(view -> {
            switch (view.getId()) {
                case R.id.ivBack:
                    onBackPressed();
                    break;

                default:
                    break;
            }
        }, ivBack);
    }

    private void initViews() {
        ivBack = (ImageView) findViewById(R.id.ivBack);
        etSearchData = (EditText) findViewById(R.id.etSearchData);
        rvData = (RecyclerView) findViewById(R.id.rvData);
    }

    private void handleSearch() {
        etSearchData.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Filtering runs on every change to the text, including deletions back to an empty
                // field.
                String str = charSequence.toString();
                searchPipeline(str);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * An empty query restores the full list; otherwise a fresh list collects the pipelines whose
     * title contains the query ignoring case, e.g. "sal" matches "Sales". Each call filters the
     * full list again, not the previous result.
     */
    private void searchPipeline(String str) {
        if (str.isEmpty()) {
            pipelineAdapter.updateData(pipelines);
            handleData(pipelines.size() > 0);
        } else {
            searchedPipelines = new ArrayList<>();
            for (Pipeline pipeline : pipelines) {
                if (pipeline.getTitle().toLowerCase().contains(str.toLowerCase())) {
                    searchedPipelines.add(pipeline);
                }
            }
            pipelineAdapter.updateData(searchedPipelines);
            handleData(searchedPipelines.size() > 0);
        }
    }

    /**
     * Shows the error text when the list being displayed is empty and hides it otherwise.
     */
    private void handleData(boolean isData) {
        if (isData) {
            findViewById(R.id.tvError).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tvError).setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("NewApi")
    private void updateStatusBar() {
        SharedPreferences sharedPreferences;
        int themeMode;
        sharedPreferences = getSharedPreferences(SettingsFragment.sharedpreTheme, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // A theme mode of 1 selects the dark status bar colour; any other value, including -1 when
        // nothing is stored, uses colorPrimaryDark.
        themeMode = sharedPreferences.getInt(SettingsFragment.thememode, -1);
        Window window = getWindow();
        // Translucent status is cleared and system bar backgrounds are enabled so that
        // setStatusBarColor takes effect; that call exists only from Lollipop on, hence the
        // version checks.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (themeMode == 1) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.background_color_dark));
            }
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            }

        }
    }
}
