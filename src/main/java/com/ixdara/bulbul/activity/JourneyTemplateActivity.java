/*
 * Lets the user work on two tabs, journey and template, and hands the selection back to the
 * caller. The "selected_journey" extra seeds the public journey field. JourneyPagerAdapter is
 * built with this activity, and the public journey and template fields are read only when Save is
 * pressed. Save and "insert unsubscribe link" both finish the screen with RESULT_OK, each adding
 * different extras to the launching intent.
 */
package com.ixdara.bulbul.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.adapter.JourneyPagerAdapter;
import com.ixdara.bulbul.models.journeyTemplate.Journey;
import com.ixdara.bulbul.models.journeyTemplate.Template;
import com.ixdara.bulbul.utility.Utils;
import com.google.android.material.tabs.TabLayout;

public class JourneyTemplateActivity extends BaseActivity {
    private ImageView ivBack;
    private TextView tvTitle, tvSave, tvInsertUnsubscribeLink;
    private TabLayout tabs;
    private ViewPager viewPager;
    /**
     * Public so code outside this class can read or replace it; it starts from the
     * "selected_journey" extra when present, else null.
     */
    public Journey journey;
    public Template template;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journey_template);

        initViews();

        if (getIntent().hasExtra("selected_journey")) {
            journey = (Journey) getIntent().getSerializableExtra("selected_journey");
        }

        // Must run after initViews, since it uses tabs and viewPager, which that method looks up.
        viewpagerSetup();

        Utils.setOnClickListener((v) -> {
            switch (v.getId()) {
                case R.id.ivBack:
                    onBackPressed();
                    break;

                case R.id.tvSave:
                    // The launching intent is reused as the result, so every extra it arrived with
                    // also goes back to the caller; a null selection is simply left out rather
                    // than written as null.
                    Intent intent = getIntent();
                    if (journey != null) {
                        intent.putExtra("selected_journey", journey);
                    }
                    if (template != null) {
                        intent.putExtra("selected_template", template);
                    }
                    setResult(RESULT_OK, intent);
                    finish();
                    break;

                case R.id.tvInsertUnsubscribeLink:
                    // Same reused intent, so a "selected_journey" extra from launch returns
                    // alongside the true flag; the current journey and template fields are not
                    // added here.
                    intent = getIntent();
                    intent.putExtra("insert_unsubscribe_link", true);

                    setResult(RESULT_OK, intent);
                    finish();
                    break;
            }
        }, ivBack, tvSave, tvInsertUnsubscribeLink);
    }

    private void initViews() {
        ivBack = (ImageView) findViewById(R.id.ivBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tabs = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tvSave = (TextView) findViewById(R.id.tvSave);
        tvInsertUnsubscribeLink = (TextView) findViewById(R.id.tvInsertUnsubscribeLink);

        tvSave.setVisibility(View.VISIBLE);
        tvTitle.setText(getStrings(R.string.journey_template));
    }

    private void viewpagerSetup() {
        tabs.addTab(tabs.newTab().setText(getStrings(R.string.journey)));
        tabs.addTab(tabs.newTab().setText(getStrings(R.string.template)));

        JourneyPagerAdapter adapter = new JourneyPagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // Links the TabLayout to the ViewPager, so a tab tap selects its page and a swipe moves
        // the tab indicator.
        tabs.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
            }
        });
    }
}
