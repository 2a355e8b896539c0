/*
 * Lets the user write a note on a deal or contact, with @-mentions of users fetched from the
 * all-users endpoint, or view a stored note read-only. The user list is fetched once on creation
 * and again whenever '@' is typed in etNote before the list has arrived. The list feeds two
 * mention paths: a picker dialog for etNote and prefix suggestions for the evNotes rich editor,
 * drawn from mentionUsers. On save, evNotes text is split around its mention spans into HTML,
 * mentioned users become a JSON tag array, and both are posted with either a deal id or a contact
 * id. Until a fetch succeeds, mentionUsers is empty, so no suggestions appear and no tags are
 * sent.
 */
package com.ixdara.bulbul.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.adapter.ChooseFollowersAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.mentions.mentions.MentionSpan;
import com.ixdara.bulbul.mentions.suggestions.SuggestionsResult;
import com.ixdara.bulbul.mentions.tokenization.QueryToken;
import com.ixdara.bulbul.mentions.tokenization.interfaces.QueryTokenReceiver;
import com.ixdara.bulbul.mentions.ui.MentionsEditText;
import com.ixdara.bulbul.mentions.ui.RichEditorView;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.GetAllUsersResponse;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.mentions.MentionUser;
import com.ixdara.bulbul.models.users.UserModel;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.ResponseResolverArray;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.CustomEditText;
import com.ixdara.bulbul.utility.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotesActivity extends BaseActivity implements View.OnClickListener {
    private ImageView ivBack;
    private TextView tvTitle, tvSave;
    /**
     * Set only when the "contact_id" extra is present, and sent only when dealId is 0.
     */
    private String contactId;
    /**
     * Defaults to 0 when the "deal_id" extra is missing, and 0 makes addNotes send contact_id
     * instead.
     */
    private int dealId;
    private RichEditorView evNotes;
    private CustomEditText etNote;
    /**
     * users stays null until the first successful fetch, and checkForSelectionIndex uses that null
     * to decide whether to fetch before opening the picker; searchedUsers is rebuilt on every
     * non-blank search.
     */
    private ArrayList<UserModel> users, searchedUsers;
    private ChooseFollowersAdapter adapter;
    private int val;
    /**
     * Each pick in the picker dialog appends the chosen user, so choosing the same person twice
     * adds them twice.
     */
    private ArrayList<UserModel> taggedUsers = new ArrayList<>();
    private String notes;
    /**
     * Starts empty and is replaced after each successful fetch; it is the source for both mention
     * suggestions and the saved tag array.
     */
    private ArrayList<MentionUser> mentionUsers = new ArrayList<>();

    /**
     * One segment of the saved HTML: the half-open range startIndex to endIndex in the editor
     * text, plus the HTML that replaces it.
     */
    class MyElement {
        int startIndex;
        int endIndex;
        String value;

        public MyElement() {
        }

        public MyElement(int startIndex, int endIndex, String value) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.value = value;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public void setStartIndex(int startIndex) {
            this.startIndex = startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }

        public void setEndIndex(int endIndex) {
            this.endIndex = endIndex;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Shared scratch list, cleared at the start of each getFormattedDataString call and filled
     * left to right.
     */
    ArrayList<MyElement> elements = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);

        // Views must be bound first because every later step reads or changes them, including
        // hiding tvSave, which initViews makes visible.
        initViews();
        val = checkSystemTheme();

        tvTitle.setText(CommonData.getModuleSettings().getActivity_notes().getValue());
        dealId = getIntent().getIntExtra("deal_id", 0);
        if (getIntent().hasExtra("contact_id")) {
            contactId = getIntent().getStringExtra("contact_id");
        }

        // Passing false lets the list arrive silently without opening the picker.
        getSubUsers(false);
        Utils.setOnClickListener(this, ivBack, tvSave);

        if (getIntent().hasExtra("note_details")) {
            notes = getIntent().getStringExtra("note_details");
            notes = getStyledString(notes);
            // In view mode etNote cannot take focus but keeps link movement, so web URLs in the
            // stored note stay tappable; saving is hidden.
            etNote.setFocusable(false);
            etNote.setCursorVisible(false);
            etNote.setText(Html.fromHtml(notes));
            etNote.setMovementMethod(LinkMovementMethod.getInstance());
            etNote.setAutoLinkMask(Linkify.WEB_URLS);
            etNote.setLinksClickable(true);
            tvSave.setVisibility(View.GONE);

            // Runs after getStyledString, so evNotes receives the rewritten font markup rather
            // than the raw spans.
            initNotes();
        }

        // Voice text goes into both editors as plain text; if note_details is also present, this
        // replaces the stored note in both.
        if (getIntent().hasExtra("voice_to_text_note")) {
            String noteText = getIntent().getStringExtra("voice_to_text_note");
            etNote.setText(noteText);
            evNotes.setText(noteText);
        }
    }

    /**
     * Expects notes to be set already; it disables focus and editing so the stored note shows
     * read-only.
     */
    private void initNotes() {
        evNotes.setFocusable(false);
        evNotes.setText(Html.fromHtml(notes));
        evNotes.setFocusableInTouchMode(false);
        evNotes.disabledEdit();
    }

    // Turns tagged-user spans into font tags so Html.fromHtml can colour them
    private String getStyledString(String text) {
        // Only this exact attribute order matches, e.g. <span contenteditable="false"
        // style="color:#428aca;" class="taggedUser">@Ann</span> becomes <font
        // color='#428aca'>@Ann</font>; the next line turns every </span> into </font>, whatever
        // its opening tag.
        text = text.replace("span contenteditable=\"false\" style=\"color:#428aca;\" class=\"taggedUser\"", "font color='#428aca'");
        text = text.replace("</span>", "</font>");

        return text;
    }

    /**
     * Runs after each etNote change and checks only the character just before the cursor; for "Hi
     * @" with the cursor at 4, index 3 is '@', so the picker opens.
     */
    private void checkForSelectionIndex() {
        int curPos = etNote.getSelectionStart();
        // A cursor at 0 has no preceding character, so returning here avoids charAt(-1).
        if (curPos == 0)
            return;
        String text = etNote.getText().toString();
        if (text.charAt(curPos - 1) == '@') {
            // With no list yet, fetch with true so the success callback opens the picker once data
            // arrives.
            if (users == null)
                getSubUsers(true);
            else {
                chooseUser();
            }
        }
    }

    private void getSubUsers(final boolean noOfUsersChanged) {
        UserData userData = CommonData.getUserData();

        CommonParams params = new CommonParams.Builder(this)
                .add("user_id", userData.getUserId())
                .add("access_token", userData.getAccessToken())
                .add("role", userData.getRole())
                .build();

        // On failure nothing changes: users keeps its previous value, so a null list leads to
        // another fetch at the next '@'.
        RestClient.getApiInterface(this).getAllUsers(params.getMap()).enqueue(new ResponseResolverArray<GetAllUsersResponse>(this, false, false) {
            @Override
            public void success(GetAllUsersResponse getAllUsersResponse) {
                users = getAllUsersResponse.getData();
                // The picker opens before mentionUsers is rebuilt; chooseUser sorts users in
                // place, so mentionUsers follows the sorted order.
                if (noOfUsersChanged) {
                    chooseUser();
                }
                mentionUsers = getMentionUsers(users);
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    private void insertUser(String name) {
        int myStart = Math.max(etNote.getSelectionStart(), 0);
        int myEnd = Math.max(etNote.getSelectionEnd(), 0);

        String taguser = getSpannedText(name);

        String t2 = "@" + name;
        t2 = getSpannedText(t2);
        String htmlString = t2;
        Spanned sp = Html.fromHtml(htmlString);
        int endIndex = etNote.getSelectionStart() - 1;
        int startIndex = endIndex + 1;
        etNote.getText().replace(endIndex, startIndex, sp);
    }


    /**
     * Rebuilds the whole etNote text as HTML: the text before the '@' (which is dropped), a space,
     * the coloured name, a space, then the text after the selection. For "Hi @" with the cursor at
     * 4, before is "Hi " and after is empty.
     */
    private void insertString(String name) {
        try {
            int myStart = Math.max(etNote.getSelectionStart(), 0);
            int myEnd = Math.max(etNote.getSelectionEnd(), 0);
            String yt = etNote.getText().toString();
            String text1 = Utils.toHtml(etNote.getText());

            // Ending at myStart - 1 removes the '@' that opened the picker; a cursor at 0 makes
            // this throw, and the catch leaves the text unchanged.
            CharSequence text3 = etNote.getText().subSequence(0, myStart - 1);
            String before = text3.toString();


            CharSequence after = etNote.getText().subSequence(myEnd, yt.length());

            String aft = after.toString();
            SpannableString bfrstring = new SpannableString(text3);
            SpannableString afterString = new SpannableString(after);

            before = Utils.toHtml(bfrstring);
            String afterText = Utils.toHtml(afterString);
            String taguser = getSpannedText(name);

            String tagname = before + " " + taguser + " " + afterText;
            etNote.setText(Utils.fromHtml(tagname));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The name is inserted unescaped, and the leading space sits outside the font tag.
     */
    private String getSpannedText(String name) {
        return " <font color='#428aca'>" + name + "</font>";
    }

    /**
     * A blank query restores the full list; otherwise it keeps case-insensitive substring matches,
     * so "an" keeps "Anna" and "Dan". tvError shows only when nothing matches.
     */
    private void getSearchResults(String charText, TextView tvError) {
        if (charText.trim().isEmpty()) {
            adapter.setData(users);
            tvError.setVisibility(View.GONE);
            return;
        }
        searchedUsers = new ArrayList<>();

        for (UserModel user : users) {
            if (user.getName().toLowerCase().contains(charText.toLowerCase())) {
                searchedUsers.add(user);
            }
        }
        adapter.setData(searchedUsers);

        if (searchedUsers.size() == 0) {
            tvError.setVisibility(View.VISIBLE);
        } else {
            tvError.setVisibility(View.GONE);
        }
    }


    /**
     * Sorts users by name, ignoring case and in place, then opens a full-screen dialog whose list
     * filters on every keystroke and on the IME search action.
     */
    private void chooseUser() {
        Collections.sort(users, (lhs, rhs) ->
                lhs.getName().compareToIgnoreCase(rhs.getName()));


        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.layout_choose_followers);

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        TextView tvError = dialog.findViewById(R.id.tvError);
        EditText etSearch = dialog.findViewById(R.id.etSearch);
        etSearch.setVisibility(View.VISIBLE);

        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                getSearchResults(etSearch.getText().toString().trim(), tvError);
                return true;
            }
            return false;
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                getSearchResults(s.toString(), tvError);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        RecyclerView rvData = dialog.findViewById(R.id.rvData);

        // A new adapter is made on each opening and assigned to the field that getSearchResults
        // uses. A pick records the user, inserts "@name " into etNote, moves the cursor to the end
        // and closes the dialog.
        adapter = new ChooseFollowersAdapter(NotesActivity.this, users, (position, name, item) -> {

            taggedUsers.add(item);
            insertString("@" + name + " ");
            etNote.setSelection(etNote.length());

            dialog.dismiss();
        }, false);
        rvData.setLayoutManager(new LinearLayoutManager(NotesActivity.this));
        rvData.setAdapter(adapter);

        dialog.findViewById(R.id.tvSelectFollowers).setVisibility(View.GONE);

        ImageView ivCancel = dialog.findViewById(R.id.ivCancel);
        // Before closing, each user's choosen flag is reset from isSelected.
        ivCancel.setOnClickListener(v -> {
            for (int i = 0; i < users.size(); i++) {
                users.get(i).setChoosen(users.get(i).isSelected());
            }
            dialog.dismiss();
        });

        dialog.findViewById(R.id.btnSelect).setVisibility(View.GONE);
        dialog.show();


    }

    /**
     * Same markup as getFormattedSpannedText except for the space before the '@'.
     */
    private String tagUser(String name) {
        return "<span contenteditable=\"false\" style=\"color:#428aca;\" class=\"taggedUser\"> @" + name + "</span>";
    }

    /**
     * Prefix match, ignoring case, on each user's primary text; empty keywords match every user
     * because every string starts with "".
     */
    public List<MentionUser> getSuggestions(final QueryToken queryToken) {
        String keywords = queryToken.getKeywords();
        keywords = keywords.toLowerCase();
        final List<MentionUser> suggestions = new ArrayList<>();
        if (mentionUsers != null) {
            for (final MentionUser person : mentionUsers) {
                if (person.getSuggestiblePrimaryText().toLowerCase().startsWith(keywords)) {
                    suggestions.add(person);
                }
            }
        }
        return suggestions;
    }


    private void initViews() {
        ivBack = findViewById(R.id.ivBack);
        tvTitle = findViewById(R.id.tvTitle);
        tvSave = findViewById(R.id.tvSave);
        etNote = findViewById(R.id.etNote);

        evNotes = findViewById(R.id.evNotes);
        evNotes.displayTextCounter(false);
        // Suggestions are delivered to evNotes synchronously before the bucket name is returned,
        // and both use the same "users-memory" key.
        evNotes.setQueryTokenReceiver(new QueryTokenReceiver() {

            @Override
            public List<String> onQueryReceived(final QueryToken queryToken) {
                final List<String> buckets = Collections.singletonList("users-memory");
                final List<MentionUser> suggestions = getSuggestions(queryToken);
                final SuggestionsResult result = new SuggestionsResult(queryToken, suggestions);
                evNotes.onReceiveSuggestionsResult(result, "users-memory");
                return buckets;
            }
        });


        evNotes.setHint(getResources().getString(R.string.hint_notes));


        // Only afterTextChanged acts; exceptions from checkForSelectionIndex are printed so they
        // do not reach the editor.
        etNote.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    checkForSelectionIndex();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        tvSave.setVisibility(View.VISIBLE);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                onBackPressed();
                break;

            // Only evNotes is checked, so whitespace-only text still saves; the button is disabled
            // until the request fails, so a second tap cannot post twice.
            case R.id.tvSave:
                if (evNotes.getText().toString().isEmpty()) {
                    return;
                }
                tvSave.setEnabled(false);
                addNotes();
                break;
        }
    }

    /**
     * Converts newlines after escaping, e.g. "a\nb" becomes "a<br />b"; htmlEncode leaves '\n'
     * unchanged.
     */
    private String getHTMLNotes() {
        String notes = getFormattedDataString();
        notes = notes.replace("\n", "<br />");
        return notes;
    }

    /**
     * Posts the formatted HTML and the tag array; success returns RESULT_OK with the launching
     * intent and closes the screen.
     */
    private void addNotes() {
        UserData userData = CommonData.getUserData();

        CommonParams.Builder builder = new CommonParams.Builder(this)
                .add("access_token", userData.getAccessToken())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("email", userData.getUserDetails().getEmail())
                .add("notes", getHTMLNotes())
                .add("role", userData.getRole())
                .add("user_id", userData.getUserId())
                .add("tag_arr", getTaggedUsers())
                .add("device_type", "1");

        // A dealId of 0 means a contact note; contactId may be null here if its extra was never
        // supplied.
        if (dealId == 0) {
            builder.add("contact_id", contactId);
        } else {
            builder.add("deal_id", dealId);
        }

        String notes = Html.escapeHtml(etNote.getText());
        RestClient.getApiInterface(this).addNotes(builder.build().getMap()).enqueue(new ResponseResolver<BaseModel>(this, true, true) {
            @Override
            public void success(BaseModel baseModel) {
                setResult(RESULT_OK, getIntent());
                finish();
            }

            @Override
            public void failure(APIError error) {
                tvSave.setEnabled(true);
            }
        });
    }

    private JSONArray getTaggedUsers() {
        JSONArray taggedArray = new JSONArray();
        try {
            for (MentionUser user : mentionUsers) {
                // A user counts only when a mention span in the editor carries that name. Each
                // matching entry in mentionUsers adds one object.
                if (isMentioned(user)) {
                    JSONObject taggedObject = new JSONObject();
                    taggedObject.putOpt("label", "@" + user.getName());
                    taggedObject.putOpt("id", user.getId());
                    taggedArray.put(taggedObject);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return taggedArray;
    }

    /**
     * Matches by name, not id, so every user sharing a mentioned name is reported as mentioned.
     */
    private boolean isMentioned(MentionUser user) {
        Spanned spn = evNotes.getmMentionsEditText().getText();
        for (MentionSpan mention : spn.getSpans(0, spn.length(), MentionSpan.class)) {
            if (((MentionUser) mention.getMention()).getName().equals(user.getName())) {
                return true;
            }
        }
        return false;
    }

    // Builds the note text with each mention wrapped in a tagged-user span
    private String getFormattedDataString() {

        // The result is the editor text split into segments in the order the mentions are visited.
        // Plain-text gaps are copied with HTML characters escaped, and each mention becomes a tagged-user span.
        String finalData = "";
        MentionsEditText editText = evNotes.getmMentionsEditText();
        int startMention, endMention;

        elements.clear();

        Spanned spn = editText.getText();
        MentionSpan[] arrOfMentions = spn.getSpans(0, editText.length(), MentionSpan.class);
        // Sorting by span start lets the loop below measure each plain-text gap from the previous
        // element's end.
        Arrays.sort(arrOfMentions, (a, b) -> spn.getSpanStart(a) - spn.getSpanStart(b));

        for (MentionSpan mention : arrOfMentions) {
            startMention = editText.getText().getSpanStart(mention);
            endMention = editText.getText().getSpanEnd(mention);
            // Only the name is encoded, and this string replaces the span's visible text; a name
            // "Tom & Co" gives "@Tom &amp; Co".
            String mentionString = "@" + TextUtils.htmlEncode(((MentionUser) mention.getMention()).getName());

            // The first mention adds a leading gap element from 0 unless the mention starts at
            // index 0.
            if (elements.size() == 0) {
                if (startMention == 0) {
                    addElement(startMention, endMention, getFormattedSpannedText(mentionString));
                } else {
                    addElement(0, startMention, TextUtils.htmlEncode(editText.getText().toString().substring(0, startMention)));
                    addElement(startMention, endMention, getFormattedSpannedText(mentionString));
                }
            } else if (startMention - elements.get(elements.size() - 1).getEndIndex() == 0) {
                addElement(startMention, endMention, getFormattedSpannedText(mentionString));
            } else {
                // The gap runs from the previous element's end to this mention's start.
                int beforeMentionIndex = elements.get(elements.size() - 1).getEndIndex(), beforeMentionEndIndex = startMention;
                addElement(beforeMentionIndex, beforeMentionEndIndex, TextUtils.htmlEncode(editText.getText().toString().substring(beforeMentionIndex, beforeMentionEndIndex)));
                addElement(startMention, endMention, getFormattedSpannedText(mentionString));
            }
        }
        // Trailing text after the last mention is added as a final gap; "Hi @Ann ok" with a span
        // at 3 to 7 yields "Hi ", the span, then " ok".
        if (elements.size() > 0 && elements.get(elements.size() - 1).getEndIndex() != editText.getText().toString().length()) {
            int beforeMentionIndex = elements.get(elements.size() - 1).getEndIndex(), beforeMentionEndIndex = editText.getText().toString().length();
            addElement(beforeMentionIndex, beforeMentionEndIndex, TextUtils.htmlEncode(editText.getText().toString().substring(beforeMentionIndex, beforeMentionEndIndex)));
        }
        for (MyElement element : elements) {
            finalData = finalData + element.getValue();
        }
        // With no mentions the editor text is returned with HTML characters escaped.
        if (elements.size() == 0)
            finalData= TextUtils.htmlEncode(editText.getText().toString());

        return finalData;
    }

    private void addElement(int startIndex, int endIndex, String val) {
        MyElement element = new MyElement(startIndex, endIndex, val);
        elements.add(element);
    }

    /**
     * getStyledString rewrites exactly this markup when a saved note is shown, so stored mentions
     * reappear coloured.
     */
    private String getFormattedSpannedText(String name) {
        return "<span contenteditable=\"false\" style=\"color:#428aca;\" class=\"taggedUser\">" + name + "</span>";
    }

    /**
     * A null or empty list yields a new empty list; each user becomes a MentionUser built from its
     * user id and name, in the same order.
     */
    private ArrayList<MentionUser> getMentionUsers(ArrayList<UserModel> users) {
        if (users == null) {
            return new ArrayList<>();
        } else if (users.size() == 0) {
            return new ArrayList<>();
        } else {
            ArrayList<MentionUser> arrayUsers = new ArrayList<>();

            for (UserModel p : users) {
                arrayUsers.add(new MentionUser(p.getUserId(), p.getName()));
            }
            return arrayUsers;
        }
    }


}
