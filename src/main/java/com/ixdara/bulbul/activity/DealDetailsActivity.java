package com.ixdara.bulbul.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.tabs.TabLayout;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.adapter.DealTabPagerAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.fragment.dealTabs.AboutDealFragment;
import com.ixdara.bulbul.fragment.dealTabs.DealTabsFragment;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.DealDetail;
import com.ixdara.bulbul.models.GmailSync;
import com.ixdara.bulbul.models.ReasonData;
import com.ixdara.bulbul.models.ReasonResponse;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.deal.Deal;
import com.ixdara.bulbul.models.deal.Stage;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.ResponseResolverArray;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.FormatterUtils;
import com.ixdara.bulbul.utility.Utils;

import org.json.JSONArray;

/**
 * Screen for a single deal, the sibling of ContactDetailsActivity. The deal arrives as "deal_id"
 * (with "selected_deal" to fill the header at once) and is fetched from the server; page 0 shows
 * and edits it (AboutDealFragment), page 1 its timeline (DealTabsFragment). In onboarding the
 * next step, adding an activity to the new deal, opens right away.
 */
public class DealDetailsActivity extends BaseActivity {

    public int dealId;
    public DealDetail dealDetail;
    /**
     * Ids of the timeline kinds the All tab asks for; empty asks for all.
     */
    public JSONArray dealTabFilters = new JSONArray();

    private ViewPager viewpager;
    private TabLayout tabs;
    private FloatingActionMenu fabAdd;
    private View overlay;
    private LinearLayout menu;
    private boolean onboarding;
    private int val;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deal_details);
        val = checkSystemTheme();

        viewpager = findViewById(R.id.viewpager);
        tabs = findViewById(R.id.tabs);
        fabAdd = findViewById(R.id.fabAdd);
        overlay = findViewById(R.id.overlay);
        menu = findViewById(R.id.menu);

        dealId = getIntent().getIntExtra("deal_id", 0);
        onboarding = getIntent().getBooleanExtra("onboarding", false);

        ((TextView) findViewById(R.id.tvTitle)).setText(CommonData.getModuleSettings().getDeal().getValue() + " " + getStrings(R.string.details));
        ((TextView) findViewById(R.id.tvAddActivity)).setText(CommonData.getModuleSettings().getActivity().getValue());
        ((TextView) findViewById(R.id.tvAddNotes)).setText(CommonData.getModuleSettings().getDealNotes().getValue());
        ((TextView) findViewById(R.id.tvAddEmail)).setText(CommonData.getModuleSettings().getActivityTabEmail().getValue());
        if (getIntent().hasExtra("selected_deal")) {
            setName(((Deal) getIntent().getSerializableExtra("selected_deal")).getName());
        } else if (getIntent().hasExtra("deal_name")) {
            setName(getIntent().getStringExtra("deal_name"));
        }

        if (getIntent().hasExtra("notification_id")) {
            updateNotificationStatus(getIntent().getIntExtra("notification_id", 0));
        }

        Utils.setOnClickListener(view -> {
            switch (view.getId()) {
                case R.id.ivBack:
                    onBackPressed();
                    break;

                case R.id.overlay:
                    fabAdd.toggle(false);
                    break;

                case R.id.addActivity:
                    fabAdd.toggle(false);
                    if (dealDetail == null) return;
                    Intent task = new Intent(this, NewTaskActivity.class);
                    task.putExtra("deal_details", dealDetail.getDealData());
                    startActivityForResult(task, Constants.RequestCodes.REQUEST_NEW_TASK);
                    break;

                case R.id.addNotes:
                    fabAdd.toggle(false);
                    Intent note = new Intent(this, NotesActivity.class);
                    note.putExtra("deal_id", dealId);
                    startActivityForResult(note, Constants.RequestCodes.REQUEST_NEW_NOTE);
                    break;

                case R.id.addEmail:
                    fabAdd.toggle(false);
                    if (dealDetail == null) return;
                    checkIfEmailSync(true);
                    break;
            }
        }, findViewById(R.id.ivBack), overlay, findViewById(R.id.addActivity), findViewById(R.id.addNotes), findViewById(R.id.addEmail));

        // The dimming overlay and the action menu follow the FAB's open state.
        fabAdd.setOnMenuToggleListener(opened -> {
            menu.setVisibility(opened ? View.VISIBLE : View.GONE);
            overlay.setVisibility(opened ? View.VISIBLE : View.GONE);
        });

        getDealDetails(true);

        if (onboarding && savedInstanceState == null) {
            Intent intent = new Intent(this, NewTaskActivity.class);
            intent.putExtra("onboarding", true);
            intent.putExtra("deal_id", dealId);
            intent.putExtra("deal_name", getIntent().getStringExtra("deal_name"));
            intent.putExtra("sample_activity_data", getIntent().getSerializableExtra("sample_activity_data"));
            startActivityForResult(intent, Constants.RequestCodes.REQUEST_NEW_TASK);
        }
    }

    @Override
    public void onBackPressed() {
        // Opened from a notification there may be nothing underneath, so Home opens.
        if (getIntent().hasExtra("notification_id")) {
            startActivity(new Intent(this, HomeActivity.class));
        } else if (onboarding) {
            setResult(RESULT_CANCELED, getIntent());
        }
        finish();
    }

    private void setName(String name) {
        ((TextView) findViewById(R.id.tvName)).setText(FormatterUtils.getInstance().getName(name));
    }

    /**
     * Fetches the deal. The pages are set up on the first reply; later replies refresh them.
     */
    public void getDealDetails(boolean showLoader) {
        CommonParams params = dealParams().build();
        RestClient.getApiInterface(this).getDealDetails(params.getMap()).enqueue(new ResponseResolver<BaseModel>(this, showLoader, true) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    boolean first = dealDetail == null;
                    dealDetail = baseModel.toResponseModel(DealDetail.class);
                    setName(dealDetail.getDealData().getName());
                    if (dealDetail.getPipeline() != null)
                        ((TextView) findViewById(R.id.tvStage)).setText(FormatterUtils.getInstance().getName(dealDetail.getPipeline().getTitle())
                                + " - " + FormatterUtils.getInstance().getName(getDealStage()));
                    if (first) {
                        fabAdd.setVisibility(View.VISIBLE);
                        setViewPager();
                    } else {
                        refreshPages();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }

    private CommonParams.Builder dealParams() {
        return userParams().add("deal_id", dealId);
    }

    private void setViewPager() {
        DealTabPagerAdapter adapter = new DealTabPagerAdapter(this, getSupportFragmentManager());
        viewpager.setAdapter(adapter);
        tabs.setupWithViewPager(viewpager);
        viewpager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The timeline page hides the FAB itself; the details page shows it again.
                if (position == 0) fabAdd.setVisibility(View.VISIBLE);
            }
        });
        // A page restored before the reply came has shown nothing yet.
        viewpager.post(() -> {
            Fragment about = adapter.getRegisteredFragment(0);
            if (about instanceof AboutDealFragment && about.getView() != null)
                ((AboutDealFragment) about).refresh(dealDetail);
        });
    }

    /**
     * Shows the reloaded deal on the details page and reloads the timeline.
     */
    private void refreshPages() {
        DealTabPagerAdapter adapter = (DealTabPagerAdapter) viewpager.getAdapter();
        if (adapter == null) return;
        Fragment about = adapter.getRegisteredFragment(0);
        if (about instanceof AboutDealFragment && about.getView() != null)
            ((AboutDealFragment) about).setAboutDeal(dealDetail);
        Fragment timeline = adapter.getRegisteredFragment(1);
        if (timeline instanceof DealTabsFragment && timeline.getView() != null)
            ((DealTabsFragment) timeline).refreshTimelines();
    }

    /**
     * The title of the deal's stage in its pipeline, or "".
     */
    public String getDealStage() {
        if (dealDetail == null || dealDetail.getPipeline() == null || dealDetail.getPipeline().getStages() == null)
            return "";
        for (Stage stage : dealDetail.getPipeline().getStages()) {
            if (stage.getStageId() == dealDetail.getDealData().getDealStage())
                return stage.getTitle();
        }
        return "";
    }

    /**
     * Opens the full edit form with the lost reasons of the deal's pipeline.
     */
    public void editDeal() {
        if (dealDetail == null) return;
        UserData userData = CommonData.getUserData();
        CommonParams params = new CommonParams.Builder(this)
                .add("access_token", userData.getAccessToken())
                .add("role", userData.getRole())
                .add("user_id", userData.getUserId())
                .add("pipeline_id", dealDetail.getPipeline().getPipelineId())
                .build();
        RestClient.getApiInterface(this).getPipelinesWithReasons(params.getMap()).enqueue(new ResponseResolverArray<ReasonResponse>(this, true, true) {
            @Override
            public void success(ReasonResponse reasonResponse) {
                ReasonData reasonData = new ReasonData();
                reasonData.setReasons(reasonResponse.getData());
                Intent intent = new Intent(DealDetailsActivity.this, EditAboutDealActivity.class);
                intent.putExtra("deal_details", dealDetail);
                intent.putExtra("stage_reasons", reasonData);
                startActivityForResult(intent, Constants.RequestCodes.REQUEST_EDIT_ABOUT_DEAL);
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }

    /**
     * 2 marks the deal hot, 1 not hot.
     */
    public void updateDealScore(int score) {
        CommonParams params = dealParams().add("deal_score", score).build();
        RestClient.getApiInterface(this).updateDealScore(params.getMap()).enqueue(new ResponseResolver<BaseModel>(this, true, true) {
            @Override
            public void success(BaseModel baseModel) {
                dealDetail.getDealData().setDealScore(score);
                Utils.snackbarSuccess(DealDetailsActivity.this, getStrings(R.string.success_update));
                getDealDetails(false);
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }

    /**
     * 0 reopens, 1 deletes, 2 marks lost (the reason is kept as the deal's description), 3 won. A
     * deleted deal closes the screen.
     */
    public void changeDealStatus(int status, String reason) {
        CommonParams.Builder builder = dealParams()
                .add("deal_ids", new JSONArray().put(dealId))
                .add("deal_status", status);
        if (status == Constants.DealStatus.DEAL_LOST) builder.add("description", reason);
        RestClient.getApiInterface(this).modifyDeals(builder.build().getMap()).enqueue(new ResponseResolver<BaseModel>(this, true, true) {
            @Override
            public void success(BaseModel baseModel) {
                if (status == Constants.DealStatus.DEAL_DELETED) {
                    setResult(RESULT_OK, getIntent());
                    finish();
                    return;
                }
                Utils.snackbarSuccess(DealDetailsActivity.this, getStrings(R.string.success_update));
                getDealDetails(false);
            }

            @Override
            public void failure(APIError error) {
                getDealDetails(false);
            }
        });
    }

    public void onShowFAB() {
        fabAdd.setVisibility(View.VISIBLE);
    }

    public void onHideFAB() {
        fabAdd.close(false);
        fabAdd.setVisibility(View.GONE);
    }

    public void handlePlusVisibility(int visibility) {
        if (visibility != View.VISIBLE) fabAdd.close(false);
        fabAdd.setVisibility(visibility);
    }

    public boolean canSendSMS() {
        return !CommonData.getUserData().getPlivoPhoneNumber().isEmpty();
    }

    /**
     * Stores the latest sync flag; with openComposer the composer opens for this deal when mail is
     * synced, otherwise a prompt leads to the preferences.
     */
    private void checkIfEmailSync(boolean openComposer) {
        UserData userData = CommonData.getUserData();
        CommonParams params = new CommonParams.Builder(this)
                .add("user_id", userData.getUserId())
                .add("access_token", userData.getAccessToken())
                .add("role", userData.getRole())
                .add("device_type", "1")
                .build();
        RestClient.getApiInterface(this).checkIfEmailSync(params.getMap()).enqueue(new ResponseResolver<BaseModel>(this, false, false) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    GmailSync gmailSync = baseModel.toResponseModel(GmailSync.class);
                    UserData userData1 = CommonData.getUserData();
                    userData1.setMailSynced(gmailSync.getIsGmailSynced());
                    CommonData.setUserData(userData1);
                    if (!openComposer) return;
                    if (gmailSync.getIsGmailSynced() == 0) {
                        AlertDialog.Builder builder = val == 1
                                ? new AlertDialog.Builder(DealDetailsActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                                : new AlertDialog.Builder(DealDetailsActivity.this);
                        builder.setMessage(getString(R.string.kindly_sync_email))
                                .setPositiveButton(getString(R.string.ok), (dialog, which) ->
                                        startActivityForResult(new Intent(DealDetailsActivity.this, PreferencesActivity.class), 111))
                                .setNegativeButton(getString(R.string.cancel), null)
                                .show();
                    } else {
                        Intent intent = new Intent(DealDetailsActivity.this, NewEmailActivity.class);
                        intent.putExtra("deal_id", String.valueOf(dealId));
                        if (dealDetail.getDealData().getContactDetails() != null) {
                            intent.putExtra("contact_id", dealDetail.getDealData().getContactDetails().getId());
                            intent.putExtra("contact_details", dealDetail.getDealData().getContactDetails());
                        }
                        startActivityForResult(intent, Constants.RequestCodes.REQUEST_NEW_EMAIL);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Constants.RequestCodes.REQUEST_NEW_TASK:
                // In onboarding the activity was the last step; its outcome goes back to the
                // caller.
                if (onboarding) {
                    setResult(resultCode == RESULT_OK ? RESULT_OK : RESULT_CANCELED, getIntent());
                    finish();
                    return;
                }
                if (resultCode == RESULT_OK) {
                    Utils.snackbarSuccess(this, getStrings(R.string.success_msg_added));
                    refreshPages();
                }
                break;

            case Constants.RequestCodes.REQUEST_NEW_NOTE:
                if (resultCode == RESULT_OK) {
                    Utils.snackbarSuccess(this, getStrings(R.string.success_msg_added));
                    refreshPages();
                }
                break;

            case Constants.RequestCodes.REQUEST_NEW_EMAIL:
                if (resultCode == RESULT_OK) {
                    Utils.snackbarSuccess(this, getStrings(R.string.success_msg_sent));
                    refreshPages();
                }
                break;

            case Constants.RequestCodes.REQUEST_EDIT_ABOUT_DEAL:
            case Constants.RequestCodes.REQUEST_EDIT_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    Utils.snackbarSuccess(this, getStrings(R.string.success_update));
                    getDealDetails(false);
                }
                break;

            case 111:
                checkIfEmailSync(false);
                break;
        }
    }
}
