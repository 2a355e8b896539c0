/*
 * Lets the user pick one of their sub-users and returns it under "user" on the launch intent. On
 * start, and whenever the trimmed text becomes empty, getSubUsers fetches the list from the
 * server. Each UserModel is converted into a SearchedUser that holds only id and name. Non-empty
 * text filters that loaded list locally by name, with no further request. data holds the full
 * converted list and searchResults the latest filter; the row click handler picks between them by
 * whether the text is empty, which matches what updateAdapter last showed.
 */
package com.ixdara.bulbul.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.adapter.SearchAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.SearchUserArray;
import com.ixdara.bulbul.models.SearchedUser;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.contacts.ContactModel;
import com.ixdara.bulbul.models.users.UserModel;
import com.ixdara.bulbul.models.users.UserResponse;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.ResponseResolverArray;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.Utils;

import java.util.ArrayList;

import retrofit2.Call;

public class SearchUserActivity extends BaseActivity {

    private ImageView ivBack, fabAdd;
    private EditText etSearch;

    private RecyclerView rvSearchResults;
    /**
     * The full sub-user list as SearchedUser rows, rebuilt by each getSubUsers reply.
     */
    private ArrayList<SearchedUser> data = new ArrayList<>();
    /**
     * Raw models from the last getSubUsers reply; data is derived from them.
     */
    private ArrayList<UserModel> users = new ArrayList<>();
    private TextView tvError;
    /**
     * Rows matching the current text, replaced by each searchUsers call.
     */
    private ArrayList<SearchedUser> searchResults = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_general);
        initViews();
        // Loads before any text is typed, so the screen opens showing every sub-user.
        getSubUsers();
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Emptying the text refetches from the server rather than reusing data. Text made
                // only of spaces counts as empty.
                if (etSearch.getText().toString().trim().isEmpty()) {
                    getSubUsers();
                } else {
                    // The untrimmed text is matched, so a trailing space is part of the pattern:
                    // "ann " matches only names containing "ann ".
                    searchUsers(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etSearch.setOnEditorActionListener((v, actionId, event) -> {

            // Only the search action is handled here; other actions do nothing.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                if (etSearch.getText().toString().trim().isEmpty()) {
                    getSubUsers();
                } else {
                    searchUsers(etSearch.getText().toString());
                }
                // The method returns false even after a search, so the editor's default handling
                // still runs.
                Utils.hideSoftKeyboard(this, etSearch);

            }
            return false;
        });
        ivBack.setOnClickListener(v -> onBackPressed());
    }

    private void clearList() {
        data.clear();
        ((SearchAdapter) rvSearchResults.getAdapter()).setUsers(data);
        rvSearchResults.getAdapter().notifyDataSetChanged();
    }

    private void initViews() {
        ivBack = findViewById(R.id.ivBack);
        etSearch = findViewById(R.id.etSearch);
        rvSearchResults = findViewById(R.id.rvSearchResults);
        fabAdd = findViewById(R.id.fabAdd);
        tvError = findViewById(R.id.tvError);

        fabAdd.setVisibility(View.GONE);

        rvSearchResults.setLayoutManager(new LinearLayoutManager(this));

        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_vector);
        ivBack.setImageDrawable(drawable);

        SearchAdapter adapter = new SearchAdapter(this, 2, new SearchAdapter.OnRowClickListener() {
            @Override
            public void onItemClick(int position) {

                // Picks from the list updateAdapter last showed. With data [Ann, Bob, Anna] and
                // text "an", the rows are [Ann, Anna], so position 1 returns Anna.
                Intent intent = getIntent();
                if (etSearch.getText().toString().trim().isEmpty()) {
                    intent.putExtra("user", data.get(position));
                } else {
                    intent.putExtra("user", searchResults.get(position));
                }
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onPhoneSelectListener(int position, String number) {

            }

            @Override
            public void onContactClick(int position, ContactModel contactModel) {

            }
        });
        // The adapter starts on the empty data list; the getSubUsers reply later replaces it.
        adapter.setUsers(data);
        rvSearchResults.setAdapter(adapter);

    }

    @Override
    public void onBackPressed() {
        // Hiding the keyboard may throw. The exception is printed and back navigation still goes
        // ahead.
        try {
            Utils.hideKeyboard(this);


        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onBackPressed();
    }


    private void getSearchResults(String text) {

        UserData userData = CommonData.getUserData();
        CommonParams commonParams = new CommonParams.Builder(this)
                .add("access_token", userData.getAccessToken())
                .add("user_id", userData.getUserId())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("role", userData.getRole())
                .add("search_string", text)
                .add("device_type", "1")
                .build();
        Call<SearchUserArray> call = RestClient.getApiInterface(this).searchUser(commonParams.getMap());
        call.enqueue(new ResponseResolverArray<SearchUserArray>(this, true, true) {
            @Override
            public void success(SearchUserArray response) {


                data = response.getData();
                ((SearchAdapter) rvSearchResults.getAdapter()).setUsers(data);
                rvSearchResults.getAdapter().notifyDataSetChanged();

                if (data == null) {
                    tvError.setVisibility(View.VISIBLE);
                } else if (data.size() == 0) {
                    tvError.setVisibility(View.VISIBLE);
                } else {
                    tvError.setVisibility(View.GONE);
                }
            }

            @Override
            public void failure(APIError error) {

            }
        });

    }

    /**
     * Fetches the caller's sub-users. On success the adapter shows the list, filtered by any
     * search text already entered, and tvError is updated to match.
     */
    private void getSubUsers() {
        UserData userData = CommonData.getUserData();
        CommonParams params = new CommonParams.Builder(this)
                .add("user_id", userData.getUserId())
                .add("access_token", userData.getAccessToken())
                .add("role", userData.getRole())
                .add("jungle_auth_id", userData.getJungleAuthId())
                .add("is_send_followers", "0")
                .add("device_type", "1")
                .build();
        Call<BaseModel> call = RestClient.getApiInterface(this).getSubUsers(params.getMap());
        call.enqueue(new ResponseResolver<BaseModel>(this, true, true) {
            @Override
            public void success(BaseModel response) {
                try {

                    UserResponse users = response.toResponseModel(UserResponse.class);
                    // Qualified with the activity because the local variable users shadows the
                    // field.
                    SearchUserActivity.this.users = users.getUserModels();

                    // A new list is built rather than clearing the old one, so the adapter's
                    // current rows do not change before updateAdapter or searchUsers runs.
                    data = new ArrayList<>();
                    for (UserModel userModel : SearchUserActivity.this.users) {
                        SearchedUser searchedUser = getSearchedUserFormat(userModel);
                        data.add(searchedUser);
                    }
                    // The text is checked when the reply arrives, since the user may have typed
                    // while the request was in flight. Typed text is reapplied as a filter instead
                    // of being overwritten by the full list.
                    if (etSearch.getText().toString().trim().isEmpty()) {
                        updateAdapter(data);
                    } else {
                        searchUsers(etSearch.getText().toString());
                    }


                } catch (Exception e) {
                    // An exception while parsing or converting is only printed, and the list on
                    // screen is left as it was.
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {

            }
        });

    }

    /**
     * Copies only the user id and name; the name is what searchUsers matches on.
     */
    private SearchedUser getSearchedUserFormat(UserModel userModel) {
        SearchedUser searchedUser = new SearchedUser();
        searchedUser.setUserId(userModel.getUserId());
        searchedUser.setName(userModel.getName());
        return searchedUser;
    }

    /**
     * Used by both the unfiltered and filtered paths. tvError is shown when the list is null or
     * empty and hidden otherwise.
     */
    private void updateAdapter(ArrayList<SearchedUser> updatedData) {
        ((SearchAdapter) rvSearchResults.getAdapter()).setUsers(updatedData);
        SearchUserActivity.this.rvSearchResults.getAdapter().notifyDataSetChanged();

        if (updatedData == null) {
            tvError.setVisibility(View.VISIBLE);
        } else if (updatedData.size() == 0) {
            tvError.setVisibility(View.VISIBLE);
        } else {
            tvError.setVisibility(View.GONE);
        }
    }

    // Filters the loaded sub-users locally by name, case-insensitively
    private void searchUsers(String searchId) {
        // searchResults is reset before the checks, so an early return leaves it empty.
        searchResults = new ArrayList<>();
        // Before the sub-users have loaded there is nothing to filter, so the screen is left
        // unchanged. The getSubUsers reply reapplies the current text once it arrives.
        if (data.isEmpty()) {
            return;
        }

        if (searchId.isEmpty()) {
            updateAdapter(data);
            return;
        }

        for (SearchedUser user : data) {
            // Both sides are lowercased with the default locale, so "AN" matches "Joanna".
            if (user.getName().toLowerCase().contains(searchId.toLowerCase())) {
                searchResults.add(user);
            }
        }

        // An empty result is still passed on, which makes updateAdapter show tvError.
        updateAdapter(searchResults);
    }
}
