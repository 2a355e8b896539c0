/*
 * Lets the user find a contact by text and returns the chosen one to the activity that launched
 * this screen, through setResult on the launch intent under "contact_details". The text watcher
 * and the keyboard's search or done action follow one rule. Under three trimmed characters the
 * list is cleared; otherwise a search request is sent. searchRequestId links each response to the
 * request that made it: every request and every clear advances it, and a response whose captured
 * id no longer matches is dropped. A contact created through NewContactActivity is returned the
 * same way as one picked from the list.
 */
package com.ixdara.bulbul.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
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
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.SearchedContact;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.contacts.ContactModel;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import retrofit2.Call;

public class SearchContactsActivity extends BaseActivity {

    private ImageView ivBack, fabAdd;
    private EditText etSearch;
    private RecyclerView rvSearchResults;
    /**
     * Each response to the latest query replaces this list. The row click handler indexes this field by adapter
     * position, so it must always hold the same list the adapter was last given.
     */
    private ArrayList<SearchedContact> contacts = new ArrayList<>();
    /**
     * Advanced by both getSearchResults and clearList, so only the reply to the newest request,
     * with no clear after it, may update the list.
     */
    private int searchRequestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_general);
        initViews();
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the search and done actions are consumed by returning true; any other
                // action returns false so the editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {

                    // The text is trimmed before the length test, so "ab  " counts as 2 characters
                    // and clears the list, while "abc" sends a search for "abc".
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
        // The result of NewContactActivity comes back through onActivityResult under
        // REQUEST_NEW_CONTACT.
        fabAdd.setOnClickListener(v -> {
            startActivityForResult(new Intent(this, NewContactActivity.class), Constants.RequestCodes.REQUEST_NEW_CONTACT);
        });
        ivBack.setOnClickListener(v -> onBackPressed());

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // This fires on every edit, so typing "abcd" sends one request for "abc" and
                // another for "abcd". If the "abc" reply arrives last, its id is already stale and
                // it is ignored.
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
    }

    private void clearList() {

        // Without this bump, a reply still in flight would refill the list after the text had
        // dropped below three characters.
        searchRequestId++;
        // The list is cleared in place and the same instance is handed back to the adapter, so the
        // field and the adapter keep pointing at one list.
        contacts.clear();
        ((SearchAdapter) rvSearchResults.getAdapter()).setContacts(contacts);
        rvSearchResults.getAdapter().notifyDataSetChanged();
    }

    private void getSearchResults(String text) {
        UserData userData = CommonData.getUserData();
        // Each request carries the signed-in user's credentials from CommonData. is_email comes
        // from the launching intent and defaults to false.
        CommonParams commonParams = new CommonParams.Builder(this)
                .add("access_token", userData.getAccessToken())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("text", text)
                .add("is_email", getIntent().getBooleanExtra("is_email", false))
                .add("check_deal_link", true)
                .add("device_type", "1")
                .build();

        // The counter is incremented before it is captured, so this request owns the new value;
        // any later request or clear makes it stale.
        final int requestId = ++searchRequestId;
        Call<BaseModel> call = RestClient.getApiInterface(this).searchContacts(commonParams.getMap());
        call.enqueue(new ResponseResolver<BaseModel>(this, true, true) {
            @Override
            public void success(BaseModel response) {
                if (requestId != searchRequestId) {
                    return;
                }

                try {
                    SearchContactResponse parsedResponse = response.toResponseModel(SearchContactResponse.class);
                    // The returned contacts are shown only when email_exists is true; otherwise
                    // the list is emptied and the error text appears.
                    if (parsedResponse.isEmailExists()) {
                        // The field is reassigned before the adapter receives it, so
                        // onContactClick indexes the same list the rows were drawn from.
                        contacts = parsedResponse.getContacts();

                    } else {
                        contacts = new ArrayList<SearchedContact>();
                    }

                    ((SearchAdapter) rvSearchResults.getAdapter()).setContacts(contacts);
                    rvSearchResults.getAdapter().notifyDataSetChanged();

                    if (contacts.size() > 0) {
                        findViewById(R.id.tvError).setVisibility(View.GONE);

                    } else {
                        findViewById(R.id.tvError).setVisibility(View.VISIBLE);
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

    private void initViews() {
        ivBack = findViewById(R.id.ivBack);
        etSearch = findViewById(R.id.etSearch);
        fabAdd = findViewById(R.id.fabAdd);
        rvSearchResults = findViewById(R.id.rvSearchResults);

        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_vector);
        ivBack.setImageDrawable(drawable);
        // Of the three row callbacks, only onContactClick acts; the other two are empty.
        SearchAdapter adapter = new SearchAdapter(this, 1, new SearchAdapter.OnRowClickListener() {
            @Override
            public void onItemClick(int position) {

            }

            @Override
            public void onPhoneSelectListener(int position, String number) {

            }

            @Override
            public void onContactClick(int position, ContactModel contactModel) {

                // The launch intent itself is reused as the result, so the caller gets back its
                // own extras, such as is_email, along with contact_details.
                Intent intent = getIntent();
                intent.putExtra("contact_details", contacts.get(position));
                setResult(RESULT_OK, intent);
                finish();

            }
        }, true);
        // The adapter starts with the same list object held in contacts, which clearList later
        // empties in place.
        adapter.setContacts(contacts);
        rvSearchResults.setLayoutManager(new LinearLayoutManager(this));
        rvSearchResults.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code, or a cancelled NewContactActivity, leaves this screen open.
        if (requestCode == Constants.RequestCodes.REQUEST_NEW_CONTACT && resultCode == Activity.RESULT_OK) {
            // The new contact is passed on unchanged under the same contact_details key that a
            // list pick uses, so the caller handles both cases alike.
            SearchedContact contact = (SearchedContact) data.getExtras().getSerializable("contact_details");

            Intent intent = getIntent();
            intent.putExtra("contact_details", contact);
            setResult(RESULT_OK, intent);
            finish();


        }

    }

    /**
     * Gson model for the searchContacts payload. The email_exists flag decides whether the contact
     * array is shown at all.
     */
    private class SearchContactResponse implements Serializable {

        @Expose
        @SerializedName("email_exists")
        private boolean emailExists;

        @Expose
        @SerializedName("contact")
        private ArrayList<SearchedContact> contacts;

        public boolean isEmailExists() {
            return emailExists;
        }

        public void setEmailExists(boolean emailExists) {
            this.emailExists = emailExists;
        }

        public ArrayList<SearchedContact> getContacts() {
            return contacts;
        }

        public void setContacts(ArrayList<SearchedContact> contacts) {
            this.contacts = contacts;
        }
    }
}
