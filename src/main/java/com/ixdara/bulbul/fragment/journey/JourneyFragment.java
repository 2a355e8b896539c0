/*
 * Shows the user's journeys in a list and records the chosen one on the host
 * JourneyTemplateActivity. After the view is created, initViews binds the list and error views,
 * then fetchJourneys sends one request built from the stored user data. Its success callback flags
 * a journey as selected, shows or hides the empty message and installs a new JourneyAdapter. The
 * host's journey field is the shared state: it restores an earlier choice and is written on first
 * load and on item clicks. The host must be a JourneyTemplateActivity, since the callbacks cast it
 * to one.
 */
package com.ixdara.bulbul.fragment.journey;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.JourneyTemplateActivity;
import com.ixdara.bulbul.adapter.JourneyAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.fragment.BaseFragment;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.journeyTemplate.Journey;
import com.ixdara.bulbul.models.journeyTemplate.JourneyData;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolverArray;
import com.ixdara.bulbul.retrofit2.RestClient;

import java.util.ArrayList;

public class JourneyFragment extends BaseFragment {
    private FragmentActivity activity;
    private RecyclerView rvData;
    private LinearLayoutManager layoutManager;
    private LinearLayout llLoadMoreView;
    private TextView tvError;

    /**
     * Builds a new instance with the position stored in its arguments under "pos", so the value
     * survives the system recreating the fragment.
     */
    public static Fragment getInstance(int pos) {
        Bundle bundle = new Bundle();
        bundle.putInt("pos", pos);
        JourneyFragment fragment = new JourneyFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept as a FragmentActivity for the layout manager, the request builder and the casts to
        // JourneyTemplateActivity in the response callbacks.
        this.activity = (FragmentActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_journey, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // Views are bound before the request because the response callback writes to tvError and
        // rvData.
        fetchJourneys();
    }

    private void initViews(View view) {
        rvData = view.findViewById(R.id.rvData);
        llLoadMoreView = view.findViewById(R.id.llLoadMoreView);
        tvError = view.findViewById(R.id.tvError);
        layoutManager = new LinearLayoutManager(activity);
        rvData.setLayoutManager(layoutManager);
    }

    private void fetchJourneys() {
        UserData userData = CommonData.getUserData();
        // get_sequence_only is sent as the number 1 and device_type as the string "1"; the user
        // id, token and role are read from the user stored in CommonData.
        CommonParams params = new CommonParams.Builder(activity)
                .add("user_id", userData.getUserId())
                .add("get_sequence_only", 1)
                .add("access_token", userData.getAccessToken())
                .add("role", userData.getRole())
                .add("device_type", "1")
                .build();
        RestClient.getApiInterface(activity).getJourneys(params.getMap())
                .enqueue(new ResponseResolverArray<JourneyData>(activity, true, true) {
                    @Override
                    public void success(final JourneyData journeysResponse) {
                        final ArrayList<Journey> data = journeysResponse.getData();
                        if (data != null) {
                            if (data.size() > 0) {
                                // With no journey chosen yet, the first is flagged and stored, so
                                // a list [A, B, C] makes A the choice. Otherwise the journey whose
                                // id matches the stored one is flagged, and if none matches
                                // nothing is flagged.
                                if (((JourneyTemplateActivity) activity).journey == null) {
                                    data.get(0).setSelected(true);
                                    ((JourneyTemplateActivity) activity).journey = data.get(0);
                                } else {
                                    for (int i = 0; i < data.size(); i++) {
                                        if (data.get(i).getId() == ((JourneyTemplateActivity) activity).journey.getId()) {
                                            data.get(i).setSelected(true);
                                            break;
                                        }
                                    }
                                }
                            }
                            // The no-journeys text is set on every non-null response but is shown
                            // only when the list is empty.
                            tvError.setText(activity.getString(R.string.no_journeys));
                            if (data.size() == 0) {
                                tvError.setVisibility(View.VISIBLE);
                            } else {
                                tvError.setVisibility(View.GONE);
                            }
                            // A new adapter replaces the old one on each response. The click
                            // callback ignores pos and stores the first journey whose selected
                            // flag is set, so the stored journey stays unchanged if none is
                            // flagged.
                            JourneyAdapter adapter = new JourneyAdapter(activity, data, new JourneyAdapter.AdapterCallback() {
                                @Override
                                public void onItemClick(final int pos) {
                                    for (Journey journey : data) {
                                        if (journey.isSelected()) {
                                            ((JourneyTemplateActivity) activity).journey = journey;
                                            break;
                                        }
                                    }
                                }
                            });
                            rvData.setAdapter(adapter);
                        }
                    }

                    @Override
                    public void failure(APIError error) {

                    }
                });
    }
}
