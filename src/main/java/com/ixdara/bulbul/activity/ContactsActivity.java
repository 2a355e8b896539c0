/*
 * Shows a paged list of contacts and returns one chosen phone number to the caller, putting it in
 * EXTRA_TEXT on the launching intent with RESULT_OK. Each request asks for LIMIT contacts starting
 * at an offset and sends the contact filters saved in CommonData. The scroll listener, the
 * `loading` flag and `skip` work together to load further pages. Tapping a contact shows its
 * comma-separated numbers in a popup. A number picked there, or one returned from SearchActivity,
 * ends the activity through sendData.
 */
package com.ixdara.bulbul.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.adapter.ContactsAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.Generic;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.contacts.ContactData;
import com.ixdara.bulbul.models.contacts.ContactModel;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.ContactUtils;
import com.ixdara.bulbul.utility.Utils;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsActivity extends BaseActivity {

    /**
     * Sent as the page size "ps". A page shorter than this marks the end of the list.
     */
    private static final int LIMIT = 50;

    private ImageView ivBack, ivSearch;
    private TextView tvTitle, tvCurrentAlphabet;
    private FastScrollRecyclerView recyclerView;
    private ArrayList<ContactModel> contacts = new ArrayList<>();
    public boolean selectPhoneNumber = false;
    private SwipeRefreshLayout swipeParent;
    /**
     * True when the next page may be requested. It is cleared as soon as a request is scheduled,
     * so repeated scroll events don't queue duplicate requests.
     */
    private boolean loading;
    private int pastVisiblesItems, visibleItemCount, totalItemCount;
    /**
     * Offset of the last page that loaded successfully. The next page is requested at skip +
     * LIMIT; for example, after pages 0 and 50 load, skip is 50 and the next request sends sf=100.
     */
    private int skip = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        loading = true;
        if (getIntent().hasExtra("select_phone_number")) {
            selectPhoneNumber = getIntent().getBooleanExtra("select_phone_number", false);
        }
        initViews();
        getContacts(true, 0);
        // Pull-to-refresh reloads from offset 0 without a progress dialog. Because skip then
        // becomes 0, the success handler clears the list before adding the new contacts.
        swipeParent.setOnRefreshListener(() -> getContacts(false, 0));
        Utils.setOnClickListener(view -> {
            switch (view.getId()) {
                case R.id.ivBack:
                    onBackPressed();
                    break;
                case R.id.ivSearch:
                    // The search screen is asked for phone-number selection. Its answer comes back
                    // in onActivityResult under REQUEST_CONTACT_PHONE.
                    Intent intent = new Intent(this, SearchActivity.class);
                    intent.putExtra(Intent.EXTRA_TEXT, "contact");
                    intent.putExtra("hide_deals", true);
                    intent.putExtra("select_phone_number", true);
                    startActivityForResult(intent, Constants.RequestCodes.REQUEST_CONTACT_PHONE);
                    break;

            }
        }, ivBack, ivSearch);
    }


    private void initViews() {
        ivBack = findViewById(R.id.ivBack);
        ivSearch = findViewById(R.id.ivSearch);
        tvTitle = findViewById(R.id.tvTitle);
        recyclerView = findViewById(R.id.recycler);
        tvCurrentAlphabet = findViewById(R.id.tvCurrentAlphabet);
        swipeParent = findViewById(R.id.swipeParent);

        ivSearch.setVisibility(View.VISIBLE);
        tvTitle.setText(CommonData.getModuleSettings().getContact().getPrural());

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A null phone shows a snackbar and an empty one is ignored. Any other value opens the
        // number popup anchored to the tapped row.
        ContactsAdapter adapter = new ContactsAdapter(this, contacts, (pos, view) -> {
            if (contacts.get(pos).getPhone(true) == null) {
                Utils.snackBar(ContactsActivity.this, getStrings(R.string.error_no_phone_in_contact));
                return;
            }
            if (contacts.get(pos).getPhone(true).isEmpty()) return;
            showPhonePopup(view, contacts.get(pos).getPhone(true));
        });
        adapter.setSelectPhone(selectPhoneNumber);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                try {
                    String currentAlphabet = String.valueOf(contacts.get(layoutManager.findFirstVisibleItemPosition()).getName().charAt(0)).toUpperCase();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                tvCurrentAlphabet.setText("");
                if (tvCurrentAlphabet.getVisibility() == View.GONE) {
                    tvCurrentAlphabet.setVisibility(View.GONE);
                }

                // Paging is only checked while scrolling down.
                if (dy > 0) {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                    if (loading) {
                        // Fires when the last item is visible. For example, 10 visible children
                        // starting at position 40 out of 50 items gives 50 >= 50, so loading is
                        // cleared and the next page is fetched after a 100 ms delay.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            loading = false;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getContacts(false, skip + LIMIT);
                                }
                            }, 100);

                        }
                    }
                }
            }
        });
    }

    private void showPhonePopup(View v, String phone) {
        PopupMenu popupMenu = new PopupMenu(this, v);

        // Each comma-separated part becomes one menu item, kept as it is, including any spaces.
        String[] array = phone.split(",");

        for (String s : array)
            popupMenu.getMenu().add(s);

        popupMenu.setOnMenuItemClickListener(item -> {

            // The menu item's title is the number sent back to the caller.
            sendData(item.getTitle().toString());
            return true;
        });


        popupMenu.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.RequestCodes.REQUEST_CONTACT_PHONE) {
            if (resultCode == RESULT_OK) {
                // Expects the search screen to put its chosen number in EXTRA_TEXT.
                sendData(data.getExtras().getString(Intent.EXTRA_TEXT));
            }
        }

    }

    private void sendData(String phone) {
        // Adds the number to the launching intent and returns it, so any extras the caller sent
        // come back as well.
        Intent intent = getIntent();
        intent.putExtra(Intent.EXTRA_TEXT, phone);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * offset is sent as "sf" and LIMIT as "ps". showProgress only controls the progress display of
     * ResponseResolver.
     */
    private void getContacts(boolean showProgress, final int offset) {
        UserData userData = CommonData.getUserData();

        CommonParams commonParams = new CommonParams.Builder(this)
                .add("access_token", userData.getAccessToken())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("filter", getSavedContactFilters())
                .add("ps", LIMIT)
                .add("sf", offset)
                .add("device_type", "1")
                .build();

        RestClient.getApiInterface(this).getContacts(commonParams.getMap())
                .enqueue(new ResponseResolver<BaseModel>(ContactsActivity.this, showProgress, true) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    // skip changes only on success, so after a failed request the next scroll asks
                    // for the same offset again.
                    skip = offset;
                    if (swipeParent.isRefreshing()) swipeParent.setRefreshing(false);
                    ContactData contactData = baseModel.toResponseModel(ContactData.class);
                    // Offset 0 replaces the list and any other offset appends to it.
                    if (skip == 0) contacts.clear();
                    // The current list goes in along with the new page, and whatever
                    // getProcessedContacts returns is appended.
                    contacts.addAll(ContactUtils.getProcessedContacts(contacts, contactData.getData()));
                    recyclerView.getAdapter().notifyDataSetChanged();
                    // A page shorter than LIMIT, an empty page included, ends paging. For example,
                    // 30 results against a LIMIT of 50 leave loading false.
                    if (contactData.getData().size() == 0) loading = false;
                    else if (contactData.getData().size() < LIMIT) loading = false;
                    else loading = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
                if (swipeParent.isRefreshing()) swipeParent.setRefreshing(false);

                // Turns paging back on after a failure, so scrolling to the end tries again.
                loading = true;
            }
        });
    }

    /**
     * Key 2 of the saved filter map holds the selected users and key 3 holds the teams; other keys
     * are ignored. If any team is selected, only "team_ids" is sent; otherwise "user_ids" is sent.
     * An exception leaves the object with whatever was added so far.
     */
    private JSONObject getSavedContactFilters() {
        JSONObject output = new JSONObject();
        try {
            HashMap<Integer, ArrayList<Generic>> mapFilters = CommonData.getContactFilters();
            ArrayList<Generic> users = new ArrayList<>();
            ArrayList<Generic> teams = new ArrayList<>();
            Iterator<Map.Entry<Integer, ArrayList<Generic>>> iterator = mapFilters.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, ArrayList<Generic>> entry = iterator.next();
                int key = entry.getKey();
                ArrayList<Generic> values = entry.getValue();
                if (key == 2) {
                    users = values;
                } else if (key == 3) {
                    teams = values;
                }
            }

            // A null list stored under a key is treated as an empty selection.
            if (users == null) users = new ArrayList<>();
            if (teams == null) teams = new ArrayList<>();

            if (teams.size() == 0) {
                output.putOpt("user_ids", getSelectedTaskUsers(users));
            } else {
                output.putOpt("team_ids", getSelectedTaskTeams(teams));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }

    private JSONArray getSelectedTaskUsers(ArrayList<Generic> arrayList) {
        JSONArray output = new JSONArray();
        if (arrayList == null) return output;
        if (arrayList.size() == 0) return output;
        // If the first entry's id is "everyone", compared case-insensitively, an empty array is
        // sent, the same as selecting no users.
        if (arrayList.get(0).getId().equalsIgnoreCase("everyone")) {
            return output;
        }
        for (Generic users : arrayList) {
            output.put(users.getId());
        }
        return output;
    }

    /**
     * Unlike the users helper, this has no "everyone" check; every id in the list is added.
     */
    private JSONArray getSelectedTaskTeams(ArrayList<Generic> arrayList) {
        JSONArray output = new JSONArray();
        if (arrayList == null) return output;
        if (arrayList.size() == 0) return output;
        for (Generic teams : arrayList) {
            output.put(teams.getId());
        }
        return output;
    }
}
