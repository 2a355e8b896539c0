/*
 * Shows a contact's calls in a list and plays or downloads their recordings. The contact comes
 * from the host activity; its comma-separated phone numbers are sent to the deal-calls API, which
 * returns pages of 10 calls. The fields skip, loading, calls and dealCallData carry paging state
 * between the scroll listener, fetchCalls and setCalls. A download first stores its link in path,
 * then checks the storage permission, then calls download, possibly after the permission result.
 * playRecording opens a player dialog, and a Runnable refreshes its seek bar and time label every
 * 100 ms until the dialog is dismissed.
 */
package com.ixdara.bulbul.fragment.contactTabs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.ContactDetailsActivity;
import com.ixdara.bulbul.adapter.DealCallAdapter;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.Phone;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.contacts.ContactModel;
import com.ixdara.bulbul.models.dealCalls.DealCall;
import com.ixdara.bulbul.models.dealCalls.DealCallData;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * The host must be a ContactDetailsActivity, because onViewCreated casts the activity to that type
 * to read the contact.
 */
public class ContactCallsFragment extends BaseContactFragment {

    private SwipeRefreshLayout swipeParent;
    private TextView tvError;
    private LinearLayout llLoadMoreView;
    private RecyclerView rvData;
    private FragmentActivity activity;
    private DealCallAdapter dealCallAdapter;
    private ContactModel data;

    /**
     * Offset of the last page that loaded successfully. Only the success callback changes it, so a
     * page that fails is asked for again with the same offset.
     */
    private int skip = 0;
    /**
     * True while another page may be requested. The scroll listener sets it to false when it sends
     * a request; failure, or holding fewer calls than the server's count, sets it back to true.
     */
    private boolean loading = true;
    private int pastVisiblesItems, visibleItemCount, totalItemCount;

    private static final int REQUEST_PERMISSIONS = 1;

    public ContactCallsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept as the Context for API calls, the adapter, dialogs and downloads; the cast throws
        // if the host is not a FragmentActivity.
        this.activity = (FragmentActivity) activity;
    }

    /**
     * Stores the tab position under the key "pos" in the fragment arguments.
     */
    public static Fragment getInstance(int pos) {
        Bundle args = new Bundle();
        args.putInt("pos", pos);
        Fragment fragment = new ContactCallsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_contact_general_tab, container, false);
    }

    // Next page offset, pages are 10 calls each
    private int getIncrementedSkipValue() {
        // Adds one page of 10 to the last loaded offset: skip 20 gives 30. Until a success updates
        // skip, repeated triggers ask for the same offset.
        int newSkip = skip;
        return newSkip + 10;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        data = ((ContactDetailsActivity) activity).data;
        // Views must be bound before fetchCalls, because its early returns call setCalls, which
        // uses swipeParent and rvData.
        initViews(view);

        // With no contact, nothing is fetched and the list stays empty without the no-calls
        // message.
        if (data != null) {
            // First time API call
            fetchCalls(true, 0);
        }

        swipeParent.setOnRefreshListener(() -> {
            // Again call to API when swiped to refresh
            fetchCalls(false, 0);
        });

        rvData.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls can trigger paging.
                if (dy > 0) {
                    visibleItemCount = rvData.getLayoutManager().getChildCount();
                    totalItemCount = rvData.getLayoutManager().getItemCount();
                    pastVisiblesItems = ((LinearLayoutManager) rvData.getLayoutManager()).findFirstVisibleItemPosition();

                    if (loading) {
                        // Fires when the last item is on screen: 4 visible children starting at
                        // position 6 with 10 items gives 10 >= 10. loading is cleared first so
                        // later scroll events do not queue duplicate requests.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            loading = false;
                            llLoadMoreView.setVisibility(View.VISIBLE);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    fetchCalls(false, getIncrementedSkipValue());
                                }
                            }, 100);
                        }
                    }
                }
            }
        });
    }

    private void initViews(View view) {
        swipeParent = (SwipeRefreshLayout) view.findViewById(R.id.swipeParent);
        llLoadMoreView = (LinearLayout) view.findViewById(R.id.llLoadMoreView);
        rvData = (RecyclerView) view.findViewById(R.id.rvData);
        tvError = (TextView) view.findViewById(R.id.tvError);
        rvData.setLayoutManager(new LinearLayoutManager(activity));
    }

    // API request to fetch calls against a user
    private void fetchCalls(boolean isLoaderNeeded, final int skip) {
        // Missing or empty phone data renders an empty list, which shows the no-calls message. A
        // string of only commas, such as ",,", splits to length 0, because split drops trailing
        // empty strings.
        if (data == null) {
            return;
        }
        if (data.getPhone() == null) {
            calls = new ArrayList<>();
            setCalls();
            return;
        }
        if (data.getPhone().isEmpty()) {
            calls = new ArrayList<>();
            setCalls();
            return;
        }
        String[] phones = data.getPhone().split(",");
        if (phones == null) {
            calls = new ArrayList<>();
            setCalls();
            return;
        }
        if (phones.length == 0) {
            calls = new ArrayList<>();
            setCalls();
            return;
        }
        UserData userData = CommonData.getUserData();
        CommonParams.Builder builder = new CommonParams.Builder(activity);
        builder.add("business_owner_id", userData.getUserDetails().getBusinessOwnerId());
        builder.add("access_token", userData.getAccessToken());
        builder.add("role", userData.getRole());
        // page stays 1 while skip moves the offset; limit 10 matches the step in
        // getIncrementedSkipValue.
        builder.add("page", 1);
        // Sent as JSON array text, for example ["123","456"].
        builder.add("phone_number", getPhoneNumbers().toString());
        builder.add("device_type", "1");
        builder.add("limit", 10);
        builder.add("skip", skip);

        CommonParams commonParams = builder.build();
        RestClient.getApiInterface(activity).getDealCalls(commonParams.getMap())
                .enqueue(new ResponseResolver<BaseModel>(activity, isLoaderNeeded, true) {
            @Override
            public void success(BaseModel dealCallResponse) {
                try {
                    if (swipeParent.isRefreshing()) {
                        swipeParent.setRefreshing(false);
                    }
                    // The offset is committed only once the page has arrived.
                    ContactCallsFragment.this.skip = skip;
                    llLoadMoreView.setVisibility(View.GONE);
                    dealCallData = dealCallResponse.toResponseModel(DealCallData.class);
                    // Offset 0 (first load or refresh) replaces the list; any other offset
                    // appends. A parse exception is only printed, and the list is left as it was.
                    if (skip == 0) {
                        calls.clear();
                    }
                    calls.addAll(dealCallData.getData());
                    setCalls();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
                // Re-arms paging so the next scroll to the bottom retries the same offset.
                loading = true;
                llLoadMoreView.setVisibility(View.GONE);
                if (swipeParent.isRefreshing()) {
                    swipeParent.setRefreshing(false);
                }
            }
        });

    }

    // Provide phone numbers of a contact in the required format
    private JSONArray getPhoneNumbers() {
        // Splits the stored phone string again and appends each piece as a string after passing it
        // through Phone's setter and getter: "123,456" becomes ["123","456"]. It is only called
        // after fetchCalls has checked that the phone string is non-empty.
        JSONArray phoneNumbers = new JSONArray();
        String pn = data.getPhone();
        String[] numbers = pn.split(",");
        for (String num : numbers) {
            Phone phone = new Phone();
            phone.setPhone(num);
            phoneNumbers.put(phone.getPhone());
        }
        return phoneNumbers;
    }

    /**
     * Accumulates the pages loaded so far and is handed to the adapter when the adapter is
     * created.
     */
    private ArrayList<DealCall> calls = new ArrayList<>();
    /**
     * The last parsed response; its count is the server's total number of calls, used to decide
     * whether more pages exist.
     */
    private DealCallData dealCallData;

    // Fill calls list
    private void setCalls() {
        // Stops the refresh spinner. A default DealCallData stands in before the first response so
        // getCount can be read.
        swipeParent.setRefreshing(false);
        if (dealCallData == null) {
            dealCallData = new DealCallData();
        }
        // Paging stays enabled while fewer calls are held than the total: 20 of 35 sets loading to
        // true, while 35 of 35 leaves it false and paging stops.
        if (calls.size() < dealCallData.getCount()) {
            loading = true;
        }
        // The adapter is built once, on the first fill; later fills only notify it of changes.
        if (dealCallAdapter == null) {
            dealCallAdapter = new DealCallAdapter(activity, calls, new DealCallAdapter.CallClickListener() {

                @Override
                public void onPlay(String RecordingLink) {
                    try {
                        Utils.playRecording(activity, RecordingLink);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onDownload(String path) {
                    // Remember the link for use after the permission result
                    ContactCallsFragment.this.path = path;
                    checkPermissions(ContactCallsFragment.this.path);
                }
            });

            rvData.setAdapter(dealCallAdapter);
        }
        if (rvData.getAdapter() instanceof DealCallAdapter) {
            dealCallAdapter.notifyDataSetChanged();
        } else {
            rvData.setAdapter(dealCallAdapter);
        }
        // handleNoData gets true when at least one call is held.
        handleNoData((calls.size() <= 0) ? false : true, tvError, getString(R.string.no_calls));
    }

    /**
     * Check permissions for downloading recording
     */
    private void checkPermissions(String path) {

        // Below Marshmallow, storage permission is granted at install time, so the download starts
        // at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // No runtime permissions before Marshmallow
            download(path);

        } else {
            if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                download(path);
            } else {
                // The fragment's own requestPermissions sends the answer to this fragment's
                // onRequestPermissionsResult with REQUEST_PERMISSIONS.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS);
            }
        }
    }

    private String path;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked; a denial does nothing.
        if (requestCode == REQUEST_PERMISSIONS) {
            if (grantResults != null && grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    download(path);
                }
            }
        }
    }

    // Download recording to system
    private void download(String path) {
        // Queues the link with the system DownloadManager over Wi-Fi or mobile data. The file goes
        // to the public Downloads folder under the fixed name bulbul_recording.mp3, and a
        // notification is shown when it completes.
        Toast.makeText(activity, "Downloading...", Toast.LENGTH_LONG).show();
        // Configure download
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(path));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setTitle("Downloading...");
        request.setDescription("Downloading Bulbul recording");
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "bulbul_recording.mp3");
        request.setMimeType("*/*");
        downloadManager.enqueue(request);
    }

    /**
     * Player for the open dialog; startTime and finalTime hold the current position and the
     * duration in milliseconds.
     */
    private MediaPlayer mPlayer;
    private double startTime = 0;
    private double finalTime = 0;

    /**
     * Created while the fragment is constructed, so it posts to that thread's looper; the
     * time-update Runnable runs through it.
     */
    private Handler hdlr = new Handler();

    // To play recording of a contact in a dialog
    private void playRecording(String path) throws IOException {
        // prepare() blocks until the data source is ready, and errors reach the caller as
        // IOException. The dialog can be cancelled, and dismissing it ends playback.
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.layout_media_player);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);

        // Reset values
        oTime = 0;
        sTime = 0;
        eTime = 0;
        fTime = 5000;
        bTime = 5000;

        startTime = 0;
        finalTime = 0;

        seekBar = (SeekBar) dialog.findViewById(R.id.sBar);
        seekBar.setClickable(false);
        seekBar.setProgress(0);

        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setDataSource(path);
        mPlayer.prepare();
        mPlayer.start();

        eTime = mPlayer.getDuration();
        sTime = mPlayer.getCurrentPosition();
        if (oTime == 0) {
            seekBar.setMax(eTime);
            oTime = 1;
        }

        finalTime = mPlayer.getDuration();
        seekBar.setProgress(sTime);

        tvTime = (TextView) dialog.findViewById(R.id.tvTime);
        btnPlay = (ImageView) dialog.findViewById(R.id.btnPlay);

        // Toggles between pause and resume and swaps the button icon to match.
        btnPlay.setOnClickListener(view -> {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
                btnPlay.setImageResource(R.drawable.play);
            } else {
                mPlayer.seekTo(mPlayer.getCurrentPosition());
                mPlayer.start();
                btnPlay.setImageResource(R.drawable.pause);
            }
        });

        // Starts the update loop, which reschedules itself until the dismiss listener removes it.
        hdlr.postDelayed(UpdateSongTime, 100);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only drags by the user seek the player; the loop's own setProgress calls pass
                // fromUser as false and are ignored.
                if (mPlayer != null && fromUser) {
                    mPlayer.seekTo(progress);
                }
            }
        });

        // Stops and releases the player, then removes the update callback.
        dialog.setOnDismissListener(dialog1 -> {
            try {
                mPlayer.stop();
                mPlayer.release();
                hdlr.removeCallbacks(UpdateSongTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        dialog.show();
    }

    /**
     * Static, so these values are shared by every instance of this fragment.
     */
    private static int oTime = 0;
    private static int sTime = 0;
    private static int eTime = 0;
    private static int fTime = 5000;
    private static int bTime = 5000;
    private SeekBar seekBar;
    private TextView tvTime;
    private ImageView btnPlay;

    // Update elapsed time and seek bar progress while playing
    private Runnable UpdateSongTime = new Runnable() {
        // Reads the position and formats it as minutes and leftover seconds: 75300 ms gives 1
        // minute and 75 - 60 = 15 seconds, padded to "01:15". The label then gets " / " and the
        // total, and the Runnable reposts itself after 100 ms.
        public void run() {
            startTime = mPlayer.getCurrentPosition();
            seekBar.setProgress((int) startTime);
            String hms = String.format("%d:%d", TimeUnit.MILLISECONDS.toMinutes((long) startTime), TimeUnit.MILLISECONDS.toSeconds((long) startTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))
            );
            String hmArr[] = hms.split(":");
            String hm = hmArr[0];
            String s = hmArr[1];
            if (hm.length() == 1) {
                hm = "0" + hm;
            }
            if (s.length() == 1) {
                s = "0" + s;
            }
            tvTime.setText(hm + ":" + s + " / " + getTotalRecordingTime());
            hdlr.postDelayed(this, 100);
        }
    };

    // Provide total recording time
    private String getTotalRecordingTime() {
        //show time in min and sec
        String hmsTotal = String.format("%d:%d", TimeUnit.MILLISECONDS.toMinutes((long) finalTime), TimeUnit.MILLISECONDS.toSeconds((long) finalTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime))
        );

        // Formats finalTime the same way: 605000 ms gives 10 minutes and 5 seconds, which becomes
        // "10:05". Padding only adds a zero to single digits, so minutes of 100 or more print in
        // full.
        String hmArr[] = hmsTotal.split(":");
        
        String whole, partial;
        whole = hmArr[0];
        partial = hmArr[1];

        if (whole.length() == 1) {
            whole = "0" + whole;
        }
        if (partial.length() == 1) {
            partial = "0" + partial;
        }

        return (whole + ":" + partial);
    }

}
