/*
 * Searches deals and contacts together so the user can pick one to link, and returns the chosen
 * row under "deal_details" on the launch intent. Once the trimmed text reaches three characters,
 * each edit or search/done key press calls getAllDeals; shorter text clears the list. A reply is
 * used only if its query still equals the current trimmed text. Its deals, then its contacts, are
 * merged into one list, and each item is tagged with the value configured for its module. The
 * screen reuses the general search layout, hides the add button and shows a header whose close
 * icon goes back.
 */
package com.ixdara.bulbul.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.adapter.SearchAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.SearchedContact;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.contacts.ContactModel;
import com.ixdara.bulbul.models.searchDeal.SearchDealContact;
import com.ixdara.bulbul.models.searchDeal.SearchDealData;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;

import java.util.ArrayList;

import retrofit2.Call;

public class SearchDealsActivity extends BaseActivity {

    private ImageView ivBack, fabAdd, ivCross;
    private EditText etSearch;
    private RecyclerView rvSearchResults;
    /**
     * Each accepted reply builds a new list here and passes it to the adapter. onItemClick indexes
     * this field by row position.
     */
    private ArrayList<SearchDealContact> data = new ArrayList<>();
    private TextView tvHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_general);
        initViews();
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Same threshold as the text watcher. True marks the search or done action as
                // handled; other actions fall through with false.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {

                    if (etSearch.getText().toString().trim().length() < 3) {
                        clearList();

                    } else {
                        getSearchResults(etSearch.getText().toString().trim());
                    }

                    return true;
                }
                return false;
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


                // Every edit past the threshold sends a request. Stale replies are filtered in
                // success by comparing query strings, not by a counter.
                if (etSearch.getText().toString().trim().length() < 3) {
                    clearList();

                } else {

                    getSearchResults(etSearch.getText().toString().trim());
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ivCross.setOnClickListener(v -> onBackPressed());
    }

    private void clearList() {

        // Empties the list the adapter currently holds, because each reply passes its own new list
        // to setData.
        data.clear();
        ((SearchAdapter) rvSearchResults.getAdapter()).setData(data);
        rvSearchResults.getAdapter().notifyDataSetChanged();
    }

    private void getSearchResults(String s) {

        UserData userData = CommonData.getUserData();
        CommonParams commonParams = new CommonParams.Builder(this)
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("access_token", userData.getAccessToken())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("search_string", s)
                .add("device_type", "1")
                .build();

        Call<BaseModel> call = RestClient.getApiInterface(this).getAllDeals(commonParams.getMap());
        call.enqueue(new ResponseResolver<BaseModel>(this, true, true) {
            @Override
            public void success(BaseModel response) {

                // Drops replies for text that has since changed. If "abc" is sent and the user
                // deletes back to "ab", the "abc" reply fails this check and the cleared list
                // stays empty.
                if (!s.equals(etSearch.getText().toString().trim())) {
                    return;
                }
                try {
                    SearchDealData data1 = response.toResponseModel(SearchDealData.class);
                    // A fresh list is built instead of clearing the old one, so the adapter's
                    // current rows are not touched before setData is called.
                    data = new ArrayList<>();
                    // setType stores the module value on each item. Both loops run before merging,
                    // so every row carries its label.
                    for (int i = 0; i < data1.getDeals().size(); i++) {
                        data1.getDeals().get(i).setType(CommonData.getModuleSettings().getDeal().getValue());
                    }
                    for (int i = 0; i < data1.getContacts().size(); i++) {
                        data1.getContacts().get(i).setType(CommonData.getModuleSettings().getContact().getValue());
                    }
                    // Deals come first, then contacts. With 2 deals and 3 contacts, positions 0–1
                    // are deals and 2–4 are contacts.
                    data.addAll(data1.getDeals());
                    data.addAll(data1.getContacts());

                    ((SearchAdapter) rvSearchResults.getAdapter()).setData(data);
                    rvSearchResults.getAdapter().notifyDataSetChanged();

                    // tvError is shown only when both arrays came back empty.
                    if (data.size() > 0) {
                        findViewById(R.id.tvError).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.tvError).setVisibility(View.VISIBLE);
                    }


                } catch (Exception e) {
                    // An exception from parsing or tagging is only printed, and it happens before
                    // the adapter is updated.
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    private void initViews() {
        ivBack = findViewById(R.id.ivBack);
        etSearch = findViewById(R.id.etSearch);
        fabAdd = findViewById(R.id.fabAdd);
        rvSearchResults = findViewById(R.id.rvSearchResults);
        tvHeader = findViewById(R.id.tvHeader);
        ivCross = findViewById(R.id.ivCross);

        // The shared layout's add button is not used here, and llHeader is revealed to hold the
        // header text and the close icon.
        fabAdd.setVisibility(View.GONE);
        findViewById(R.id.llHeader).setVisibility(View.VISIBLE);

        // ivBack only shows a search icon on this screen and gets no click listener; ivCross
        // handles going back.
        ivBack.setImageResource(R.drawable.ic_search_trans_bg);
        // This is plain text replacement, not format specifiers. Every "1$" becomes the deal
        // module's value and every "2$" the contact module's value, so a template "1$ / 2$" with
        // values A and B reads "A / B".
        String strLinkTo=getStrings(R.string.link_to).replace("1$",CommonData.getModuleSettings().getDeal().getValue()).
                replace("2$",CommonData.getModuleSettings().getContact().getValue());
        tvHeader.setText(strLinkTo);

        // Only onItemClick acts. It returns a SearchDealContact, which is a deal or a contact
        // depending on its position in the merged list.
        SearchAdapter adapter = new SearchAdapter(this, -1, new SearchAdapter.OnRowClickListener() {
            @Override
            public void onItemClick(int position) {

                // Reusing the launch intent returns the caller's own extras alongside
                // deal_details.
                Intent intent = getIntent();
                intent.putExtra("deal_details", data.get(position));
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
        adapter.setData(data);
        rvSearchResults.setLayoutManager(new LinearLayoutManager(this));
        rvSearchResults.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For request code 611 with RESULT_OK, the SearchedContact in the result is passed to this
        // screen's caller under contact_details and the screen closes. Other results are ignored.
        if (requestCode == 611 && resultCode == Activity.RESULT_OK) {
            SearchedContact contact = (SearchedContact) data.getExtras().getSerializable("contact_details");

            Intent intent = getIntent();
            intent.putExtra("contact_details", contact);
            setResult(RESULT_OK, intent);
            finish();


        }

    }
}
