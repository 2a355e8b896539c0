package com.ixdara.bulbul.mediaPlayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

/**
 * One audio player for the app, on Android's MediaPlayer. init loads a recording (a URL or a
 * file) and releases the one before; the play and pause views then start and pause it, only the
 * one that applies is shown, and the seek bar follows the position and seeks when dragged.
 */
public class AudioWife {

    private static AudioWife instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private View playView, pauseView;
    private SeekBar seekBar;
    private boolean prepared;
    /**
     * Set when play is tapped before the recording has loaded; playback starts once it has.
     */
    private boolean playWhenPrepared;

    private final Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && prepared) {
                seekBar.setProgress(player.getCurrentPosition());
            }
            handler.postDelayed(this, 100);
        }
    };

    public static AudioWife getInstance() {
        if (instance == null) {
            instance = new AudioWife();
        }
        return instance;
    }

    /**
     * The recording loads in the background, so a remote URL doesn't block the screen.
     */
    public AudioWife init(Context context, Uri uri) {
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (seekBar != null) {
                seekBar.setMax(mp.getDuration());
            }
            if (playWhenPrepared) {
                play();
            }
        });
        player.setOnCompletionListener(mp -> {
            handler.removeCallbacks(updateProgress);
            mp.seekTo(0);
            if (seekBar != null) {
                seekBar.setProgress(0);
            }
            updateViews();
        });
        try {
            player.setDataSource(context, uri);
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            player.release();
            player = null;
        }
        return this;
    }

    public AudioWife setPlayView(View view) {
        playView = view;
        view.setOnClickListener(v -> play());
        updateViews();
        return this;
    }

    public AudioWife setPauseView(View view) {
        pauseView = view;
        view.setOnClickListener(v -> pause());
        updateViews();
        return this;
    }

    public AudioWife setSeekBar(SeekBar bar) {
        seekBar = bar;
        bar.setMax(prepared ? player.getDuration() : 0);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && prepared) {
                    player.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return this;
    }

    private void play() {
        if (!prepared) {
            playWhenPrepared = player != null;
        } else {
            playWhenPrepared = false;
            player.start();
            handler.post(updateProgress);
        }
        updateViews();
    }

    public void pause() {
        playWhenPrepared = false;
        handler.removeCallbacks(updateProgress);
        if (prepared && player.isPlaying()) {
            player.pause();
        }
        updateViews();
    }

    private void updateViews() {
        boolean playing = playWhenPrepared || (prepared && player.isPlaying());
        if (playView != null) {
            playView.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseView != null) {
            pauseView.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void release() {
        handler.removeCallbacks(updateProgress);
        if (player != null) {
            player.release();
        }
        player = null;
        prepared = false;
        playWhenPrepared = false;
        playView = null;
        pauseView = null;
        seekBar = null;
    }
}
