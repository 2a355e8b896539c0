/*
 * Binds a list of DealCall records to item_call rows in a RecyclerView, one row per call. Each row
 * shows the formatted start time, the caller name, and the call result with the callee number. It
 * also shows the call length, which becomes a tappable link when a recording exists. Download and
 * overflow-menu taps pass the recording URI to the CallClickListener supplied by the host rather
 * than acting on it here. Each row shows or hides two connector views according to whether it is
 * first, last or in between, and every bind records its position in scrolledPosition.
 */
package com.ixdara.bulbul.adapter;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.mediaPlayer.AudioWife;
import com.ixdara.bulbul.models.dealCalls.DealCall;
import com.ixdara.bulbul.utility.Utils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The data list is held by reference, so after changing it the host must call the usual notify
 * methods for row count and contents to stay in step.
 */
public class DealCallAdapter extends RecyclerView.Adapter<DealCallAdapter.MyViewHolder> {

    private FragmentActivity activity;
    private ArrayList<DealCall> data;
    private TextView tv1;
    private CallClickListener listener;
    /**
     * Holds the position of the row bound most recently, which follows binding order rather than
     * the row at the top of the screen.
     */
    private int scrolledPosition;
    private MediaPlayer mPlayer;
    private SeekBar songPrgs;
    private double startTime = 0;
    private double finalTime = 0;

    private static int oTime = 0, sTime = 0, eTime = 0, fTime = 5000, bTime = 5000;
    private Handler hdlr = new Handler();

    /**
     * The listener is called from row taps without a null check, so it must be non-null once rows
     * can be tapped.
     */
    public DealCallAdapter(FragmentActivity activity, ArrayList<DealCall> data, CallClickListener listener) {
        this.activity = activity;
        this.data = data;
        this.listener = listener;
    }

    public int getScrolledPosition() {
        return scrolledPosition;
    }

    public void setScrolledPosition(int scrolledPosition) {
        this.scrolledPosition = scrolledPosition;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_call, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        DealCall call = data.get(position);
        holder.tvDate.setText(getDate(call.getStartTime()));

        // The displayed name comes from the call's from side, while the number in parentheses
        // comes from the to side.
        String contactName = data.get(position).getFrom().getName();
        String phoneNumber = data.get(position).getTo().getPhoneNumber();

        // Null is tested before isEmpty so an absent name cannot throw; both cases show NA.
        if (contactName == null)
            contactName = "NA";
        if (contactName.isEmpty()) {
            contactName = "NA";
        }
        holder.tvDescription.setText(contactName);
        holder.tvContactName.setText(contactName);
        holder.tvName.setText(call.getResult() + " (" + phoneNumber + ")");
        // A zero duration shows the fixed all-zero placeholder; otherwise the first three parts
        // from Utils.splitToComponentTimes are joined with colons in the same shape.
        if (call.getDuration() == 0) {
            holder.tvPlay.setText("00:00:00");
        } else {
            if (call.getRecording() != null) {
                String[] dur = Utils.splitToComponentTimes(call.getDuration());
                String sum = dur[0] + ":" + dur[1] + ":" + dur[2];
                // With a recording, the duration text is wrapped in an anchor whose href is the
                // recording URI, and LinkMovementMethod makes that anchor respond to taps; without
                // a recording the same text is plain.
                String value = "<html>" +
                        "<a href=\"" + call.getRecording().getUri() + "\">" +
                        sum +
                        "</a>" +
                        "</html>";
                holder.tvPlay.setText(Html.fromHtml(value));
                holder.tvPlay.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                String[] dur = Utils.splitToComponentTimes(call.getDuration());
                holder.tvPlay.setText(dur[0] + ":" + dur[1] + ":" + dur[2]);
            }
        }
        if (data.get(position).getRecording() == null)
            holder.tvDownload.setVisibility(View.GONE);
        else holder.tvDownload.setVisibility(View.VISIBLE);

        // The handler uses the position captured at bind time and checks the recording again when
        // tapped, so a row whose data has no recording at that moment does nothing.
        holder.tvDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (data.get(position).getRecording() != null)
                    listener.onDownload(data.get(position).getRecording().getUri());
            }
        });
        holder.parent.setOnClickListener(view -> {
        });

        // The overflow menu is shown only when the duration is nonzero, a recording object exists
        // and its URI is non-null, because both menu actions read that URI.
        if (data.get(position).getDuration() == 0) {
            holder.ivOverflow.setVisibility(View.GONE);
        } else {
            if (data.get(position).getRecording() == null) {
                holder.ivOverflow.setVisibility(View.GONE);
            } else {
                if (data.get(position).getRecording().getUri() == null) {
                    holder.ivOverflow.setVisibility(View.GONE);
                } else {
                    holder.ivOverflow.setVisibility(View.VISIBLE);
                }
            }
        }
        holder.ivOverflow.setOnClickListener(view -> {
            showCallMenuOptions(holder.ivOverflow, position);
        });

        // First row hides tv1, last row hides tv2, middle rows show both. Example with three rows:
        // row 0 shows only tv2, row 1 shows both, row 2 shows only tv1; with a single row,
        // position 0 hides both.
        if (position == 0) {
            holder.tv1.setVisibility(View.INVISIBLE);
            if (data.size() == 1)
                holder.tv2.setVisibility(View.INVISIBLE);
            else holder.tv2.setVisibility(View.VISIBLE);
        } else if (position == data.size() - 1) {
            holder.tv1.setVisibility(View.VISIBLE);
            holder.tv2.setVisibility(View.INVISIBLE);
        } else {
            holder.tv1.setVisibility(View.VISIBLE);
            holder.tv2.setVisibility(View.VISIBLE);
        }
        setScrolledPosition(position);
    }

    /**
     * Builds a two-item menu from string resources and identifies the tapped item by comparing its
     * title, case-insensitively, with the play string; any other item is treated as download.
     */
    private void showCallMenuOptions(View view, int position) {
        PopupMenu menu = new PopupMenu(activity, view);
        menu.getMenu().add(activity.getString(R.string.play));
        menu.getMenu().add(activity.getString(R.string.download));
        menu.show();
        menu.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getTitle().toString().equalsIgnoreCase(activity.getString(R.string.play))) {
                final Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(data.get(position).getRecording().getUri()));
                // Exceptions from the listener's onPlay are printed and swallowed so they do not
                // escape the menu callback; the onDownload call has no such guard.
                try {
                    listener.onPlay(data.get(position).getRecording().getUri());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                listener.onDownload(data.get(position).getRecording().getUri());
            }
            return true;
        });
    }

    private void playRecording(int position) throws IOException {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.layout_media_player);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);


        oTime = 0;
        sTime = 0;
        eTime = 0;
        fTime = 5000;
        bTime = 5000;


        startTime = 0;
        finalTime = 0;

        songPrgs = (SeekBar) dialog.findViewById(R.id.sBar);
        songPrgs.setClickable(false);
        songPrgs.setProgress(0);

        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setDataSource(data.get(position).getRecording().getUri());
        mPlayer.prepare();
        mPlayer.start();


        eTime = mPlayer.getDuration();
        sTime = mPlayer.getCurrentPosition();
        if (oTime == 0) {
            songPrgs.setMax(eTime);
            oTime = 1;
        }
        finalTime = mPlayer.getDuration();

        songPrgs.setProgress(sTime);

        tv1 = (TextView) dialog.findViewById(R.id.tv1);
        TextView tv2 = (TextView) dialog.findViewById(R.id.tv2);
        tv2.setText(String.format("%d:%d",
                TimeUnit.MILLISECONDS.toMinutes((long) finalTime),
                TimeUnit.MILLISECONDS.toSeconds((long) finalTime) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime))));

        hdlr.postDelayed(UpdateSongTime, 100);


        View play = dialog.findViewById(R.id.play);
        View pause = dialog.findViewById(R.id.pause);
        SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.media_seekbar);

        AudioWife playAudioWife = AudioWife.getInstance()
                .init(activity, Uri.parse(data.get(position).getRecording().getUri()))
                .setPlayView(play)
                .setPauseView(pause)
                .setSeekBar(seekBar);
        playAudioWife.pause();

        dialog.setOnDismissListener(dialogInterface -> {
            AudioWife.getInstance().pause();
        });

        dialog.show();


    }

    private Runnable UpdateSongTime = new Runnable() {
        public void run() {
            startTime = mPlayer.getCurrentPosition();
            songPrgs.setProgress((int) startTime);
            tv1.setText(String.format("%d:%d",
                    TimeUnit.MILLISECONDS.toMinutes((long) startTime),
                    TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))));
            hdlr.postDelayed(this, 100);
        }
    };


    /**
     * Tries "yyyy-MM-dd HH:mm:ss" first, then falls back to "yyyy-MM-dd'T'HH:mm:ss.SSSZ". A
     * trailing "Z" is rewritten to "+0000" because pattern letter Z only accepts a numeric offset.
     * If neither format parses, the input string is returned unchanged.
     */
    private static String getDate(String input) {
        try {
            SimpleDateFormat crunchifyFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The output gives a two-digit day, full month name, two-digit year and a 12-hour
            // clock with AM/PM marker, in the default locale.
            SimpleDateFormat date = new SimpleDateFormat("dd MMMM yy, hh:mm a");
            // The first pattern has no offset field, so its result is read in the device's time
            // zone; the fallback pattern takes the offset from the string.
            crunchifyFormat.setTimeZone(TimeZone.getDefault());
            try {
                input = date.format(crunchifyFormat.parse(input.replaceAll("Z$", "+0000")));
            } catch (ParseException e) {
                e.printStackTrace();
                SimpleDateFormat crunchifyFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                input = date.format(crunchifyFormat1.parse(input.replaceAll("Z$", "+0000")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return input;
    }

    /**
     * Host callbacks that receive a recording URI as a string; the adapter does no downloading or
     * playback through them itself.
     */
    public interface CallClickListener {
        void onDownload(String uri);

        void onPlay(String uri);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName;
        private TextView tvDate;
        private RelativeLayout parent;
        private TextView tvContactName;
        private TextView tvPlay;
        private TextView tvDownload;
        private TextView tvDescription;
        private TextView tv1;
        private TextView tv2;
        private ImageView ivOverflow;

        public MyViewHolder(View view) {
            super(view);

            tvName = view.findViewById(R.id.tvName);
            tvDate = view.findViewById(R.id.tvDate);
            parent = view.findViewById(R.id.parent);
            tvContactName = view.findViewById(R.id.tvContactName);
            tvPlay = view.findViewById(R.id.tvPlay);
            tvDownload = view.findViewById(R.id.tvDownload);
            tvDescription = view.findViewById(R.id.tvDescription);
            ivOverflow = view.findViewById(R.id.ivOverflow);
            tv1 = view.findViewById(R.id.tv1);
            tv2 = view.findViewById(R.id.tv2);
        }
    }
}
