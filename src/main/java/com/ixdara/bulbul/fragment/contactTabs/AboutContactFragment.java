/*
 * Fills a contact's details tab with phone, email, address, custom fields and an optional
 * video-call link. When the view is created it reads the contact and any pending link from the
 * host ContactDetailsActivity, so it only works inside that activity. The host can later push a
 * new contact through setAboutContact and a link through updateLink. canVideoCall decides whether
 * the video row and links are used at all, and a long press on the link copies it to the
 * clipboard.
 */
package com.ixdara.bulbul.fragment.contactTabs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.BaseActivity;
import com.ixdara.bulbul.activity.ContactDetailsActivity;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.fragment.BaseFragment;
import com.ixdara.bulbul.models.contacts.ContactModel;
import com.ixdara.bulbul.models.customFields.CustomField;
import com.ixdara.bulbul.plugin.MaterialEditText;
import com.ixdara.bulbul.utility.Utils;

import java.util.ArrayList;

public class AboutContactFragment extends BaseFragment {


    /**
     * Host captured in onAttach; it is cast to ContactDetailsActivity for shared contact data and
     * custom-field loading.
     */
    private FragmentActivity activity;
    private MaterialEditText metContactAddress, metContactPhone, metContactEmail, metVideoLink;
    private LinearLayout llCustomFields;
    private ScrollView scrollView;
    private RelativeLayout rlVideo;
    /**
     * Contact on screen. It is read from the host in onViewCreated and replaced by each non-null
     * setAboutContact call.
     */
    private ContactModel data;
    /**
     * Last link accepted by updateLink. It stays null while canVideoCall refuses.
     */
    private String videoLink;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (FragmentActivity) activity;
    }

    /**
     * Stores the tab position under "pos" in the arguments; nothing in this class reads it back.
     */
    public static Fragment getInstance(int position) {
        Bundle args = new Bundle();
        args.putInt("pos", position);
        AboutContactFragment fragment = new AboutContactFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater mLayoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return mLayoutInflater.inflate(R.layout.fragment_about_contact, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host's contact may still be null here; setAboutContact then returns early and the
        // fields keep their layout defaults.
        data = ((ContactDetailsActivity) activity).data;

        initViews(view);
        setAboutContact(data);
        // A link the host resolved before this page existed.
        if (!((ContactDetailsActivity) activity).videoLink.isEmpty()) updateLink(((ContactDetailsActivity) activity).videoLink);

        // Copies the last link given to updateLink; before that, videoLink is null and nothing is copied.
        metVideoLink.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (videoLink == null) return false;
                Utils.copyToClipboard(activity, "VideoLink", videoLink);
                Utils.snackbarSuccess(activity, activity.getString(R.string.success_copy_link));
                return true;
            }
        });
    }

    private void initViews(View view) {
        metContactPhone = view.findViewById(R.id.metContactPhone);
        metContactEmail = view.findViewById(R.id.metContactEmail);
        metContactAddress = view.findViewById(R.id.metContactAddress);
        metVideoLink = view.findViewById(R.id.metVideoLink);
        rlVideo = view.findViewById(R.id.rlVideo);
        llCustomFields = view.findViewById(R.id.llCustomFields);
        scrollView = view.findViewById(R.id.scrollView);

        // Sets the initial visibility of the video row; updateLink can only turn it on, and only
        // when the same check passes.
        if (canVideoCall()) rlVideo.setVisibility(View.VISIBLE);
        else rlVideo.setVisibility(View.GONE);
    }

    /**
     * Stores and shows the link only when canVideoCall allows it. Otherwise the call is ignored
     * and videoLink keeps its previous value.
     */
    public void updateLink(String fpLink) {
        if (canVideoCall()) {
            rlVideo.setVisibility(View.VISIBLE);
            videoLink = fpLink;
            metVideoLink.setText(fpLink);
        }
    }

    /**
     * A null contact leaves the screen unchanged. For a real contact, the host loads custom fields
     * for its id into llCustomFields, with scrollView passed along. Both callbacks are empty, so
     * nothing further happens here when they finish.
     */
    public void setAboutContact(ContactModel data) {
        if (data == null) return;

        ((ContactDetailsActivity) activity).loadCustomFields(llCustomFields, Constants.CustomFieldEntityModule.CONTACT, data.getId(), scrollView, false, new BaseActivity.CustomFieldsCallback() {
            @Override
            public void onLoadCustomFields(ArrayList<CustomField> customFields) {

            }

            @Override
            public void checkForUpdate() {

            }
        });

        this.data = data;
        String phone = data.getPhone();
        String email = data.getEmail();
        // An empty phone or email shows "NA". Address is checked only for null, so an empty
        // address shows as blank: phone "" gives "NA", but address "" gives "".
        metContactPhone.setText(phone.isEmpty() ? "NA" : phone);
        metContactEmail.setText(email.isEmpty() ? "NA" : email);
        metContactAddress.setText(data.getAddress() != null ? data.getAddress() : "NA");
    }
}
