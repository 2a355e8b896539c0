/*
 * Shows a contact's notes as a paged, pull-to-refresh list inside a tab of ContactDetailsActivity.
 * onViewCreated takes the contact from the host activity, wires the views and loads the first
 * page. After that, swipe-to-refresh, refresh() and a scroll listener all call fetchNotes with an
 * offset. Each successful response becomes a DealNotesResponse, its note text is rewritten as
 * HTML, and it is merged into the shared notes list before setNotes binds the adapter and the
 * empty-state message. The loading flag is shared by the scroll listener and the callbacks, and it
 * stops the listener from starting another load-more while one is pending.
 */
package com.ixdara.bulbul.fragment.contactTabs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.ContactDetailsActivity;
import com.ixdara.bulbul.activity.NotesActivity;
import com.ixdara.bulbul.adapter.DealNotesAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.contacts.ContactModel;
import com.ixdara.bulbul.models.dealNotes.DealNote;
import com.ixdara.bulbul.models.dealNotes.DealNotesResponse;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;

import java.util.ArrayList;

public class ContactNotesFragment extends BaseContactFragment {

    /**
     * Set in onAttach. onViewCreated casts it to ContactDetailsActivity, so the fragment must be
     * hosted by that activity.
     */
    private FragmentActivity activity;

    private SwipeRefreshLayout swipeParent;
    private LinearLayout llLoadMoreView;
    private RecyclerView rvData;
    private TextView tvError;

    private ContactModel data;
    /**
     * Offset of the last page that loaded successfully. It moves only in the success callback, so
     * a failed load-more asks for the same offset again next time.
     */
    private int skip = 0;
    private DealNotesResponse dealNotesResponse;
    private ArrayList<DealNote> notes = new ArrayList<>();
    private DealNotesAdapter dealNotesAdapter;

    /**
     * Gate for the scroll listener. It is cleared when a load-more starts, and set again on
     * failure or when setNotes finds fewer notes held than the server's count.
     */
    private boolean loading = true;
    /**
     * Scratch values written by the scroll listener on each downward scroll.
     */
    private int pastVisiblesItems, visibleItemCount, totalItemCount;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (FragmentActivity) activity;
    }

    /**
     * Builds the tab with its position stored under the argument key "pos".
     */
    public static Fragment getInstance(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("pos", position);
        ContactNotesFragment fragment = new ContactNotesFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Same layout as the SMS tab; attachToRoot is false because the fragment manager adds the
        // view.
        return inflater.inflate(R.layout.fragment_contact_general_tab, container, false);
    }

    /**
     * Offset of the next page of 10, matching the limit sent in fetchNotes. After pages at 0 and
     * 10, skip is 10 and this returns 20.
     */
    private int getIncrementedSkipValue() {
        return skip + 10;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        data = ((ContactDetailsActivity) activity).data;

        initViews(view);
        // initViews must run first, because fetchNotes' callbacks use swipeParent, llLoadMoreView
        // and rvData. Without a contact, nothing is requested.
        if (data != null) fetchNotes(true, 0);

        swipeParent.setOnRefreshListener(() -> fetchNotes(false, 0));

        rvData.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls can trigger the next page.
                if (dy > 0) {

                    visibleItemCount = rvData.getLayoutManager().getChildCount();
                    totalItemCount = rvData.getLayoutManager().getItemCount();
                    pastVisiblesItems = ((LinearLayoutManager) rvData.getLayoutManager()).findFirstVisibleItemPosition();

                    if (loading) {
                        // True once the last item is on screen. With 20 items, 8 visible and the
                        // first visible at position 12, 8 + 12 reaches 20.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            // Cleared at once so later scroll events cannot queue more requests
                            // before this one ends.
                            loading = false;
                            llLoadMoreView.setVisibility(View.VISIBLE);

                            // The request is posted with a 100 ms delay on a Handler for the
                            // scrolling thread.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    fetchNotes(false, getIncrementedSkipValue());
                                }
                            }, 100);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void refresh() {
        super.refresh();
        // Reloads from offset 0 without the blocking progress, replacing the list.
        fetchNotes(false, 0);
    }

    private void initViews(View view) {
        swipeParent = view.findViewById(R.id.swipeParent);
        llLoadMoreView = view.findViewById(R.id.llLoadMoreView);
        rvData = view.findViewById(R.id.rvData);
        tvError = view.findViewById(R.id.tvError);

        rvData.setLayoutManager(new LinearLayoutManager(activity));
    }

    private void fetchNotes(boolean showProgress, int skip) {
        // Guards the swipe and refresh paths, which call this without checking the contact.
        if (data == null) return;

        UserData userData = CommonData.getUserData();

        // The skip parameter shadows the field; the field takes this value only once the call
        // succeeds.
        CommonParams params = new CommonParams.Builder(activity)
                .add("access_token", userData.getAccessToken())
                .add("role", userData.getRole())
                .add("user_id", userData.getUserId())
                .add("contact_id", data.getId())
                .add("limit", 10)
                .add("skip", skip)
                .add("device_type", "1")
                .build();

        RestClient.getApiInterface(activity).getDealNotes(params.getMap()).enqueue(new ResponseResolver<BaseModel>(activity, showProgress, true) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    if (swipeParent.isRefreshing()) swipeParent.setRefreshing(false);
                    // Storing the requested offset means a refresh resets paging to 0 and a
                    // load-more advances it by 10.
                    ContactNotesFragment.this.skip = skip;
                    llLoadMoreView.setVisibility(View.GONE);

                    dealNotesResponse = baseModel.toResponseModel(DealNotesResponse.class);
                    // Offset 0 replaces the list; any other offset appends the new page.
                    if (ContactNotesFragment.this.skip == 0) notes.clear();
                    notes.addAll(getHtmlFormattedNotes(dealNotesResponse.getData()));
                    setNotes();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
                // Re-arms load-more so a later scroll to the end can retry.
                loading = true;
                llLoadMoreView.setVisibility(View.GONE);
                if (swipeParent.isRefreshing()) swipeParent.setRefreshing(false);
            }
        });
    }

    /**
     * Rewrites each note's text in place and returns the same list.
     */
    private ArrayList<DealNote> getHtmlFormattedNotes(ArrayList<DealNote> notes) {
        for (int i = 0; i < notes.size(); i++) {
            String formattedNote = notes.get(i).getNotes();
            // Newlines become <br /> first, so a head or style block that spanned lines sits on
            // one line. Without DOTALL, the "." in the next pattern does not match line breaks.
            // The \2 back-reference makes the closing tag match the opening tag's name.
            formattedNote = formattedNote.replace("\n", "<br />");
            // Strip <head> and <style> blocks from the note HTML
            formattedNote = formattedNote.replaceAll("(<(head|style)\\b[^>]*>).*?(<\\/\\2>)", "");
            notes.get(i).setNotes(formattedNote);
        }
        return notes;
    }

    private void setNotes() {
        // Covers a call made before any response has arrived.
        if (dealNotesResponse == null) dealNotesResponse = new DealNotesResponse();

        // With a server count of 25, two pages give 20 < 25, which re-arms load-more. After the
        // third page, 25 notes do not re-arm it, so no further page is requested.
        if (notes.size() < dealNotesResponse.getCount()) loading = true;

        if (dealNotesAdapter == null) {
            // Created once over the shared notes list, so later pages only need
            // notifyDataSetChanged.
            dealNotesAdapter = new DealNotesAdapter(activity, notes, new DealNotesAdapter.OnNotesListener() {
                @Override
                public void onNoteClick(int position) {
                    Intent intent = new Intent(activity, NotesActivity.class);
                    // Passes the HTML-formatted text produced by getHtmlFormattedNotes.
                    intent.putExtra("note_details", notes.get(position).getNotes());
                    startActivity(intent);
                }
            });
            rvData.setAdapter(dealNotesAdapter);
        }

        // If another adapter is on the RecyclerView, this one is put back instead of notifying.
        if (rvData.getAdapter() instanceof DealNotesAdapter) {
            dealNotesAdapter.notifyDataSetChanged();
        } else {
            rvData.setAdapter(dealNotesAdapter);
        }

        String message = getString(R.string.no_notes_to_display);
        // Fills the "1$" token in the string resource with the plural label of the notes module
        // from the module settings.
        message = message.replace("1$", CommonData.getModuleSettings().getDealNotes().getPrural());
        handleNoData(notes.size() > 0, tvError, message);
    }
}
