/*
 * Runs a text query against whichever search page is showing and re-runs it when the user switches
 * pages. The query is stored in searchStr when the keyboard's search or done action fires, and
 * searchData passes it with searchType to the current page's fragment. EXTRA_TEXT picks the
 * starting page by name, and select_phone_number sets a public flag.
 */
package com.ixdara.bulbul.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.adapter.SearchPagerAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.fragment.home.SearchFragment;
import com.ixdara.bulbul.models.boSettings.ModuleSettings;
import com.ixdara.bulbul.utility.Utils;
import com.google.android.material.tabs.TabLayout;

/**
 * <h>SearchActivity.java</h> <p>
 * SearchActivity: search screen with tabs for deals and contacts.</p>
 * <p>Each tab is a {@link SearchFragment} hosted in a ViewPager; the deals tab
 * is left out when the "hide_deals" extra is present.</p>
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener {

    public static final int PAGE_SIZE = 30;
    /**
     * Set from the select_phone_number extra; false when the extra is absent.
     */
    public boolean selectPhoneNumber = false;
    //toolbar
    private ImageView ivBack;
    private EditText etSearch;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private SearchPagerAdapter searchPagerAdapter;
    private int searchType = 0; // 0 for deals and 1 for contact data
    /**
     * Starting page name from EXTRA_TEXT: "deal" selects page 0 and "contact" page 1, ignoring
     * case, and the empty default leaves the pager where it starts.
     */
    private String type = "";
    /**
     * Last accepted query; it stays empty until a search is submitted, so a page change before
     * that sends an empty string.
     */
    private String searchStr = "";
    private FragmentActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        activity = this;

        if (getIntent().hasExtra(Intent.EXTRA_TEXT)) {
            type = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        }
        if (getIntent().hasExtra("select_phone_number")) {
            selectPhoneNumber = getIntent().getBooleanExtra("select_phone_number", false);
        }

        initViews();
        Utils.setOnClickListener(this, ivBack);

        setViewPager();

        // search on keypad click
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles only the search and done actions; returning false for everything else,
                // including rejected queries, leaves the event to the default handling.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE)) {
                    if (!etSearch.getText().toString().isEmpty()) {
                        // searches shorter than two characters are not allowed
                        if (etSearch.getText().toString().trim().length() >= 2) {
                            // The length check uses the trimmed text, but the stored query keeps
                            // its spaces; e.g. " a " is rejected (trimmed length 1) while "ab " is
                            // accepted and searched as "ab ".
                            searchStr = etSearch.getText().toString();
                            searchData(true);
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    private void initViews() {
        ivBack = findViewById(R.id.ivBack);
        etSearch = findViewById(R.id.etSearch);
        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.viewpager);

        ModuleSettings moduleSettings = CommonData.getModuleSettings();
        // Tabs are added deal first, then contact, matching the page indices 0 and 1 that
        // onPageSelected maps to search types.
        if (!getIntent().hasExtra("hide_deals")) {
            tabLayout.addTab(tabLayout.newTab().setText(moduleSettings.getDeal().getPrural()));
        }

        tabLayout.addTab(tabLayout.newTab().setText(moduleSettings.getContact().getValue()));

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivBack:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    private void setViewPager() {
        int totalTabs;

        // With hide_deals there is a single page, the tab bar is hidden and searchType is fixed to
        // 1 so that page searches contacts.
        if (getIntent().hasExtra("hide_deals")) {
            tabLayout.setVisibility(View.GONE);
            totalTabs = 1;
            searchType = 1;
        } else {
            totalTabs = 2;
        }
        // The hint mentions searching by deal id only when the deals page exists.
        if (totalTabs == 2) {
            etSearch.setHint(getStrings(R.string.search_by) + ", " +
                    CommonData.getModuleSettings().getDeal().getValue().toLowerCase() + " " + getStrings(R.string.id));
        }

        searchPagerAdapter = new SearchPagerAdapter(activity, getSupportFragmentManager(), totalTabs);
        viewPager.setAdapter(searchPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 means deals and any other position contacts; each page change repeats
                // the stored query on the newly shown fragment.
                if (position == 0) {
                    searchType = 0;
                } else {
                    searchType = 1;
                }
                searchData(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        if (type.equalsIgnoreCase("deal")) {
            viewPager.setCurrentItem(0);
        } else if (type.equalsIgnoreCase("contact")) {
            viewPager.setCurrentItem(1);
        }

    }

    private void searchData(boolean b) {
        // The fragment is found by a tag built from the pager's view id and the current page index. If
        // no fragment is attached under that tag, the search is skipped.
        SearchFragment searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + viewPager.getCurrentItem());
        if (searchFragment == null) {
            return;
        }
        searchFragment.search(searchStr, searchType);
    }

}
