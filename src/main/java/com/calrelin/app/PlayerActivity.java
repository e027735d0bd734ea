/*
 * Plays a playlist of audio tracks with a MediaPlayer and a screen of transport controls, and
 * shows a sliding ad banner that a timer refreshes. The playlist arrives as JSON in the launching
 * intent. playTrack sets the current index, shows a cancellable progress dialog and starts a
 * LoadTask; its background thread runs prepareAudio against the main link and then the alternate
 * links, and onPostExecute starts playback and the progress loop. The buttons, the seek bar, the
 * load task and the completion handler all share the loaded, prepared, currentIndex and
 * mediaPlayer fields. When a track ends, onCompletion chooses what plays next from the repeat,
 * shuffle and auto-next settings and the time limit.
 */
package com.calrelin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import callbacks.TimeLimitListener;

import com.calrelin.app.sextube.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.arnx.jsonic.JSON;

/**
 * Implements TimeLimitListener to receive a new auto-next limit, OnCompletionListener for the end
 * of a track and OnSeekBarChangeListener for the progress bar.
 */
public class PlayerActivity extends BaseActivity implements TimeLimitListener,
        MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {
    private MediaPlayer mediaPlayer;
    /**
     * Created on the main thread when the activity is constructed, so the runnables posted to it
     * run on the UI thread: the progress loop and the ad slides sent from the timer thread.
     */
    private Handler handler = new Handler();
    private TimeFormatter timeFormatter; // song time
    /**
     * Step for the forward button in milliseconds; a seek past the end is clamped to the track
     * duration.
     */
    private int seekForwardMs = 5000; // 5 seconds
    /**
     * Step for the backward button in milliseconds; a seek before the start is clamped at zero.
     */
    private int seekBackwardMs = 5000; // 5 seconds
    private ImageButton playButton, forwardButton, backwardButton, nextButton, previousButton, repeatButton, shuffleButton;
    private SeekBar progressBar;
    private TextView totalDurationLabel, currentDurationLabel, titleView, subTitleView;
    private ImageView diskImage;
    /**
     * Index into playlist of the track being played; prepareAudio reads it on the load task's
     * background thread.
     */
    private int currentIndex = 0;
    private Animation rotateAnimation;
    /**
     * The shuffle and repeat buttons keep these two flags mutually exclusive: turning one on turns
     * the other off.
     */
    private boolean shuffleEnabled = false;
    private boolean repeatEnabled = false;
    /**
     * False from the start of each playTrack until the player reports prepared; the progress loop
     * only updates and reposts itself while this is true.
     */
    private boolean prepared = false;
    /**
     * True once playTrack begins a load and false after the loading dialog is cancelled; while
     * false, the play, seek and seek bar controls reload the current track instead of using the
     * player.
     */
    private boolean loaded = true;
    private ArrayList<VideoItem> playlist = new ArrayList<VideoItem>();
    /**
     * Replaced on every playTrack call; onPostExecute dismisses whichever dialog is current.
     */
    ProgressDialog progressDialog;
    /**
     * Set by the auto-next switch; onCompletion only moves to another track while this is true.
     */
    private boolean autoNext = false;
    private SlidingAdView adView;
    /**
     * Length of the auto-next window in minutes, changed through setTimeLimit.
     */
    private int timeLimitMinutes = 60;
    /**
     * Moment the auto-next switch was last toggled; the time limit is measured from here, not from
     * the start of a track.
     */
    private long startTimeMillis = 0;
    /**
     * The latest load started by playTrack, cancelled by the dialog's cancel button and in
     * onDestroy.
     */
    private LoadTask loadTask;

    /**
     * Drives AdSlideTask; onDestroy cancels it and sets it to null.
     */
    private Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the theme applies to the views created from the layout.
        setTheme(R.style.DefaultDarkTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_player);
        // Reads the playlist JSON under "play_list" and the starting index under "position". If
        // the extras are missing or parsing fails, the exception is caught and the activity keeps
        // an empty playlist and whatever index was set before the failure.
        try {
            String json = getIntent().getExtras().getString("play_list");
            VideoList videoList = new JSON().parse(json, VideoList.class);
            playlist = videoList.getItems();
            currentIndex = getIntent().getExtras().getInt("position");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Typeface tf = Typeface.createFromAsset(getAssets(),
                "fonts/UTM_Neo_Sans_IntelBold.ttf");
        TextView textView = (TextView) findViewById(R.id.title);
        textView.setTypeface(tf);
        titleView = (TextView) findViewById(R.id.id_title);
        subTitleView = (TextView) findViewById(R.id.sub_title);
        diskImage = (ImageView) findViewById(R.id.disk);
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_center);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        // All player buttons
        playButton = (ImageButton) findViewById(R.id.btnPlay);
        forwardButton = (ImageButton) findViewById(R.id.btnForward);
        backwardButton = (ImageButton) findViewById(R.id.btnBackward);
        nextButton = (ImageButton) findViewById(R.id.btnNext);
        previousButton = (ImageButton) findViewById(R.id.btnPrevious);
        repeatButton = (ImageButton) findViewById(R.id.btnRepeat);
        shuffleButton = (ImageButton) findViewById(R.id.btnShuffle);
        progressBar = (SeekBar) findViewById(R.id.songProgressBar);
        currentDurationLabel = (TextView) findViewById(R.id.songCurrentDurationLabel);
        totalDurationLabel = (TextView) findViewById(R.id.songTotalDurationLabel);
        // Mediaplayer
        timeFormatter = new TimeFormatter();
        progressBar.setOnSeekBarChangeListener(this);
        // The player must exist before playTrack runs, because the LoadTask created there captures
        // the current mediaPlayer when it is constructed.
        initMediaPlayer();
        // Starts loading the track chosen in the intent straight away.
        playTrack(currentIndex);
        // CÀI ĐẶT TỰ PHÁT
        Switch sw = (Switch) findViewById(R.id.auto_next);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Toggling in either direction restarts the time-limit window, so switching
                // auto-next on gives a fresh timeLimitMinutes before tracks stop advancing.
                autoNext = isChecked;
                startTimeMillis = System.currentTimeMillis();
                try {
                    tracker.sendEvent("ui_action", "auto_play_click",
                            "nework_play_error", 1L);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    tracker.sendEvent("ui_action", "play_click", "play_click",
                            1L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // After a cancelled load there is no prepared source, so the button reloads the
                // current track instead of toggling playback.
                if (loaded) {
                    // Toggles playback and swaps the icon to show the action the next click will
                    // take.
                    if (mediaPlayer.isPlaying()) {
                        if (mediaPlayer != null) {
                            mediaPlayer.pause();
                            playButton.setImageResource(R.drawable.btn_play);
                        }
                    } else {
                        if (mediaPlayer != null) {
                            mediaPlayer.start();
                            playButton.setImageResource(R.drawable.btn_pause);
                        }
                    }
                } else {
                    playTrack(currentIndex);
                }
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    tracker.sendEvent("ui_action", "next_click", "next_click",
                            1L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Worked example: at 178,000 ms in a 180,000 ms track, 178,000 + 5,000 is past the
                // duration, so the seek goes to 180,000.
                if (loaded) {
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    if (currentPosition + seekForwardMs <= mediaPlayer
                            .getDuration()) {
                        mediaPlayer.seekTo(currentPosition + seekForwardMs);
                    } else {
                        mediaPlayer.seekTo(mediaPlayer.getDuration());
                    }
                } else {
                    playTrack(currentIndex);
                }
            }
        });

        backwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    tracker.sendEvent("ui_action", "back_click", "back_click",
                            1L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (loaded) {
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    // Worked example: at 3,000 ms, 3,000 - 5,000 is negative, so the seek goes to
                    // 0.
                    if (currentPosition - seekBackwardMs >= 0) {
                        mediaPlayer.seekTo(currentPosition - seekBackwardMs);
                    } else {
                        mediaPlayer.seekTo(0);
                    }
                } else {
                    playTrack(currentIndex);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    tracker.sendEvent("ui_action", "next_click", "next_click",
                            1L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Wraps around: with five tracks, next from index 4 goes back to index 0.
                if (currentIndex < (playlist.size() - 1)) {
                    playTrack(currentIndex + 1);
                } else {
                    playTrack(0);
                }
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    tracker.sendEvent("ui_action", "back_click", "back_click",
                            1L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Wraps around: previous from index 0 goes to the last index, playlist.size() - 1.
                if (currentIndex > 0) {
                    playTrack(currentIndex - 1);
                } else {
                    playTrack(playlist.size() - 1);
                }
            }
        });

        repeatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Turning repeat on also clears shuffle and resets the shuffle icon.
                if (repeatEnabled) {
                    repeatEnabled = false;
                    Toast.makeText(getApplicationContext(), "Repeat is OFF",
                            Toast.LENGTH_SHORT).show();
                    repeatButton.setImageResource(R.drawable.btn_repeat_x);
                } else {
                    repeatEnabled = true;
                    Toast.makeText(getApplicationContext(), "Repeat is ON",
                            Toast.LENGTH_SHORT).show();
                    shuffleEnabled = false;
                    repeatButton
                            .setImageResource(R.drawable.btn_repeat_focused);
                    shuffleButton.setImageResource(R.drawable.btn_shuffle_x);

                }
            }
        });

        shuffleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Turning shuffle on also clears repeat and resets the repeat icon.
                if (shuffleEnabled) {
                    shuffleEnabled = false;
                    Toast.makeText(getApplicationContext(), "Shuffle is OFF",
                            Toast.LENGTH_SHORT).show();
                    shuffleButton.setImageResource(R.drawable.btn_shuffle_x);
                } else {
                    // make repeat to false
                    shuffleEnabled = true;
                    Toast.makeText(getApplicationContext(), "Shuffle is ON",
                            Toast.LENGTH_SHORT).show();
                    repeatEnabled = false;
                    shuffleButton
                            .setImageResource(R.drawable.btn_shuffle_focused_x);
                    repeatButton.setImageResource(R.drawable.btn_repeat_x);
                }
            }
        });
        // SLIDING AD
        RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.ll);
        RelativeLayout topView = (RelativeLayout) View.inflate(this,
                R.layout.view_top, null);
        final RelativeLayout adContent = (RelativeLayout) View.inflate(this,
                R.layout.view_ad, null);

        // The ad view slides between the top view and the ad content, moving upward over 800 ms;
        // start() runs the first slide at once.
        adView = new SlidingAdView(this, topView, adContent);
        adView.setAnimationDuration(800);
        adView.setDirection(SlidingAdView.UP);
        adView.setPivot(3);
        adContainer.addView(adView);
        adView.start();
        // Any earlier timer is cancelled before a new one is made, so only one AdSlideTask
        // schedule runs.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // First slide after 100 ms, then one every 5,000 ms, all on the Timer's own thread.
        timer.schedule(new AdSlideTask(), 100, 5 * 1000);

        final Button closeButton = (Button) findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    tracker.sendEvent("ui_action", "close_ad_click",
                            "close_ad_click", 1L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Hides the ad and the close button only when the current time in milliseconds is
                // even; otherwise the click does nothing beyond the tracking event.
                if (System.currentTimeMillis() % 2 == 0) {
                    adView.setVisibility(View.GONE);
                    closeButton.setVisibility(View.GONE);

                }

            }
        });
        Button timeButton = (Button) topView.findViewById(R.id.btn_time);
        timeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    tracker.sendEvent("ui_action", "time_click", "time_click",
                            1L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Opens the time-off dialog for this activity, which implements TimeLimitListener;
                // its setTimeLimit stores a new limit.
                TimeOffDialog.show(PlayerActivity.this);
            }
        });
    }

    /**
     * Receiving song index from playlist view and play the song
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 100 carries a new index, in the "songIndex" extra; any other result
        // leaves playback as it is.
        if (resultCode == 100) {
            currentIndex = data.getExtras().getInt("songIndex");
            playTrack(currentIndex);
        }
    }

    /**
     * Function to play a song
     *
     * @param songIndex - index of song
     */
    public final void playTrack(final int songIndex) {
        // Play song
        try {
            // songIndex becomes the current track, which prepareAudio loads. loaded is set true
            // and prepared false until the new track is ready.
            currentIndex = songIndex;
            // If songIndex is out of range, for example -1 from previous on an empty list, get
            // throws, the labels stay unchanged and loading still starts below.
            VideoItem item = playlist.get(songIndex);
            titleView.setText(item.title);
            subTitleView.setText(item.subtitle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        loaded = true;
        progressDialog = new ProgressDialog(this);
        // Cancelling stops the load, releases the player being prepared and builds a fresh one,
        // then marks the track as not loaded so the next control press reloads it.
        progressDialog.setButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                loadTask.cancel(true);
                mediaPlayer.release();
                initMediaPlayer();
                loaded = false;

            }
        });

        progressDialog.setMessage("Loading. Please wait...");
        progressDialog.show();
        prepared = false;
        // An AsyncTask can execute only once, so every load needs a new task; the field now points
        // at this one so it can be cancelled.
        loadTask = new LoadTask();
        loadTask.execute();
    }

    public final void startProgressUpdates() {
        // Updating progress bar
        handler.postDelayed(mUpdateTimeTask, 100);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromTouch) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the polling loop while the thumb is dragged, so the loop does not move the bar
        // under the finger.
        handler.removeCallbacks(mUpdateTimeTask);
    }

    /**
     * When user stops moving the progress hanlder
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        handler.removeCallbacks(mUpdateTimeTask);
        if (loaded) {
            int totalDuration = mediaPlayer.getDuration();
            // Worked example: progress 50 on a 185,400 ms track uses 185,400 / 1000 = 185 whole
            // seconds; 0.5 × 185 = 92.5, truncated to 92, so the seek goes to 92,000 ms. Seeks
            // always land on whole seconds.
            int currentPosition = (int) (seekBar.getProgress() / 100.0
                    * (totalDuration / 1000)) * 1000;
            // forward or backward to certain seconds
            mediaPlayer.seekTo(currentPosition);
            // update timer progress again
            startProgressUpdates();
        } else {
            // With no loaded track, releasing the thumb reloads the current track.
            playTrack(currentIndex);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        try {
            // Stops the disk rotation when a track ends; it restarts in onPostExecute when the
            // next load succeeds.
            diskImage.clearAnimation();
            // The next track plays only with auto-next on and within its time limit. The limit
            // is converted in int arithmetic: 60 minutes gives 3,600,000 ms. The product stays
            // within int only for limits up to 35,791 minutes.
            if (!autoNext
                    || (System.currentTimeMillis() - startTimeMillis) >= (timeLimitMinutes * 60 * 1000)) {
                return;
            }
            // check for repeat is ON or OFF
            if (repeatEnabled) {
                // Repeat sends the same index back through playTrack, so the track is fetched and
                // prepared again.
                playTrack(currentIndex);
            } else if (shuffleEnabled) {
                // shuffle is on - play a random song
                Random rand = new Random();
                // Picks an index from 0 to size - 1, which can be the track just played; on an
                // empty playlist nextInt throws and the catch below ends the handler.
                currentIndex = rand.nextInt((playlist.size() - 1 - 0) + 1) + 0;
                playTrack(currentIndex);
            } else {
                // no repeat or shuffle ON - play next song
                if (currentIndex < (playlist.size() - 1)) {
                    playTrack(currentIndex + 1);
                } else {
                    // play first song
                    playTrack(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Background Async Task to load sound by making HTTP Request
     */
    private final class LoadTask extends AsyncTask<Object, Object, Object> {
        // The player this load was started for. A cancel replaces the field, not this.
        private final MediaPlayer player = mediaPlayer;

        @Override
        protected Object doInBackground(Object... params) {
            // Runs the whole chain of link attempts off the UI thread; the result is a LoadResult
            // on success and null on failure.
            return prepareAudio(player);
        }

        @Override
        protected void onPostExecute(Object loadResult) {
            // AsyncTask calls onPostExecute on the UI thread only when the task was not cancelled,
            // so a cancelled load never starts playback here.
            try {
                progressDialog.dismiss();
                if (loadResult != null) {
                    diskImage.startAnimation(rotateAnimation);
                    mediaPlayer.start();
                    // Changing button image to pause button
                    playButton.setImageResource(R.drawable.btn_pause);
                    // The bar works in percent, 0 to 100, matching the value mUpdateTimeTask
                    // computes.
                    progressBar.setProgress(0);
                    progressBar.setMax(100);
                    // Updating song playing start to seekbar
                    startProgressUpdates();
                } else {
                    try {
                        tracker.sendEvent("ui_action", "nework_play_error",
                                "nework_play_error", 1L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    diskImage.clearAnimation();
                    // The failure message depends on connectivity at this moment: offline shows
                    // the no-connection dialog, online shows the generic play error.
                    if (!NetworkUtils.isOnline(PlayerActivity.this)) {
                        showErrorDialog(PlayerActivity.this,
                                "No Internet Connection",
                                "You don't have internet connection.");
                    } else {
                        try {
                            tracker.sendEvent("ui_action", "play_error",
                                    "play_error", 1L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        showErrorDialog(PlayerActivity.this,
                                "play Error!!",
                                "An error has occurred attempting to play!!");
                    }
                    loadTask.cancel(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Prepares the track at currentIndex synchronously on the given player, trying the item's
     * thumbnailUrl first and then up to four alternate links from its category field. Each attempt
     * prefers a local /QS/<title>.mp3 when that file exists. Returns null only when every attempt
     * fails. A missing alternate link throws an index error and falls through to the next attempt.
     */
    private LoadResult prepareAudio(MediaPlayer mediaPlayer) {

        // Starts empty, so if reading the current item fails before the split, each alternate
        // attempt throws an index error and the method returns null.
        ArrayList<String> alternateUrls = new ArrayList<String>();
        try {
            // Alternate links come from the item's category field, split on the dollar sign.
            alternateUrls = splitUrls(playlist.get(currentIndex).category);
            String audioUrl = playlist.get(currentIndex).thumbnailUrl;
            String path = Environment.getExternalStorageDirectory() + "/QS/";
            File file = new File(path, playlist.get(currentIndex).title + ".mp3");
            if (file.exists()) {
                audioUrl = path + "/" + playlist.get(currentIndex).title + ".mp3";
            }

            // Reset returns the player to its idle state so a new data source can be set, even if
            // the player held an earlier track.
            mediaPlayer.reset();
            try {
                // If setting the source throws IllegalStateException, the player is reset and the
                // same source is tried once more; any other failure moves on to the next link.
                mediaPlayer.setDataSource(audioUrl);
            } catch (IllegalStateException ex) {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(audioUrl);
            }
            // prepare() blocks until the source is ready, which is why this method runs on the
            // task's background thread.
            mediaPlayer.prepare();
            // Any non-null result means success; LoadResult carries no data.
            return new LoadResult();
        } catch (Exception mainLinkException) {
            try {
                tracker.sendEvent("ui_action", "lik_die",
                        "linkdie1", 1L);
            } catch (Exception e) {
                mainLinkException.printStackTrace();
            }
            try {
                String audioUrl;
                // First alternate link; if the list is empty, get throws and control moves on to
                // the second alternate.
                audioUrl = alternateUrls.get(0);
                String path = Environment.getExternalStorageDirectory()
                        + "/QS/";
                File file = new File(path, playlist.get(currentIndex).title
                        + ".mp3");
                if (file.exists()) {
                    audioUrl = path + "/" + playlist.get(currentIndex).title
                            + ".mp3";
                }
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(audioUrl);
                } catch (IllegalStateException ex) {
                    mediaPlayer.reset();

                    mediaPlayer.setDataSource(audioUrl);
                }
                mediaPlayer.prepare();
                return new LoadResult();
            } catch (Exception linkDie1) {
                try {
                    tracker.sendEvent("ui_action", "lik_die",
                            "linkdie2", 1L);
                } catch (Exception e) {
                    mainLinkException.printStackTrace();
                }
                try {
                    String audioUrl;
                    // Second alternate link, index 1 of the split list.
                    audioUrl = alternateUrls.get(1);
                    String path = Environment.getExternalStorageDirectory()
                            + "/QS/";
                    File file = new File(path, playlist.get(currentIndex).title
                            + ".mp3");
                    if (file.exists()) {
                        audioUrl = path + "/" + playlist.get(currentIndex).title
                                + ".mp3";
                    }
                    mediaPlayer.reset();
                    try {
                        mediaPlayer.setDataSource(audioUrl);
                    } catch (IllegalStateException ex) {
                        mediaPlayer.reset();

                        mediaPlayer.setDataSource(audioUrl);
                    }
                    mediaPlayer.prepare();
                    return new LoadResult();
                } catch (Exception linkDie2) {
                    try {
                        tracker.sendEvent("ui_action", "lik_die",
                                "linkdie3", 1L);
                    } catch (Exception e) {
                        mainLinkException.printStackTrace();
                    }
                    try {
                        String audioUrl;
                        // Third alternate link, index 2.
                        audioUrl = alternateUrls.get(2);
                        String path = Environment
                                .getExternalStorageDirectory() + "/QS/";
                        File file = new File(path,
                                playlist.get(currentIndex).title + ".mp3");
                        if (file.exists()) {
                            audioUrl = path + "/"
                                    + playlist.get(currentIndex).title + ".mp3";
                        }
                        mediaPlayer.reset();
                        try {
                            mediaPlayer.setDataSource(audioUrl);
                        } catch (IllegalStateException ex) {
                            mediaPlayer.reset();

                            mediaPlayer.setDataSource(audioUrl);
                        }
                        mediaPlayer.prepare();
                        return new LoadResult();
                    } catch (Exception linkDie3) {
                        try {
                            tracker.sendEvent("ui_action", "lik_die",
                                    "linkdie4", 1L);
                        } catch (Exception e) {
                            mainLinkException.printStackTrace();
                        }
                        try {
                            String audioUrl;
                            // Fourth and last alternate link, index 3; any entries after it are
                            // never tried.
                            audioUrl = alternateUrls.get(3);
                            String path = Environment
                                    .getExternalStorageDirectory()
                                    + "/QS/";
                            File file = new File(path,
                                    playlist.get(currentIndex).title + ".mp3");
                            if (file.exists()) {
                                audioUrl = path + "/"
                                        + playlist.get(currentIndex).title
                                        + ".mp3";
                            }
                            mediaPlayer.reset();
                            try {
                                mediaPlayer.setDataSource(audioUrl);
                            } catch (IllegalStateException ex) {
                                mediaPlayer.reset();

                                mediaPlayer.setDataSource(audioUrl);
                            }
                            mediaPlayer.prepare();
                            return new LoadResult();
                        } catch (Exception linkDie4) {
                            // All five attempts failed; onPostExecute treats null as a load error.
                            return null;
                        }

                    }
                }

            }
        }
    }

    /**
     * Splits on the literal dollar sign, escaped because split takes a regex: "a$b$c" gives [a, b,
     * c], and "a$" gives [a] because trailing empty parts are dropped. A null input throws inside
     * the try and yields an empty list; an empty string gives one empty entry.
     */
    private static ArrayList<String> splitUrls(String urlList) {
        ArrayList<String> urls = new ArrayList<String>();
        try {
            String[] parts = urlList.split("\\$");
            if (parts != null && parts.length > 0) {
                for (int i = 0; i < parts.length; i++) {
                    urls.add(parts[i]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return urls;
    }

    /**
     * Marker type: prepareAudio signals success only by returning a non-null instance.
     */
    private final class LoadResult {
    }

    public final void showNoInternetDialog() {
        showErrorDialog(PlayerActivity.this,
                "No Internet Connection",
                "You don't have internet connection.");
    }

    private void showErrorDialog(final Context context, String title,
                                 String message) {
        // Skips the dialog while the activity is finishing, because showing a window for a closing
        // activity can fail.
        if (!((Activity) (context)).isFinishing()) {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setIcon(R.drawable.fail);
            // Try Again checks the connection again. Online, it releases the player, builds a new
            // one and reloads the current track; offline, it shows the no-connection dialog once
            // more, so the user can keep retrying.
            alertDialog.setButton("Try Again!!", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (NetworkUtils.isOnline(PlayerActivity.this)) {
                        mediaPlayer.release();
                        initMediaPlayer();
                        playTrack(currentIndex);
                    } else {
                        showNoInternetDialog();
                    }

                }
            });
            alertDialog.show();
        }
    }

    /**
     * Updates the duration labels and the progress bar while a song is prepared
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            // Any exception inside stops the loop, because the repost at the end is then skipped.
            try {
                // While a track is not prepared the runnable returns without reposting, which ends
                // the loop until startProgressUpdates is called again.
                if (prepared) {
                    long totalDuration = mediaPlayer.getDuration();
                    long currentDuration = mediaPlayer.getCurrentPosition();
                    totalDurationLabel.setText(""
                            + timeFormatter.formatDuration(totalDuration));
                    currentDurationLabel.setText(""
                            + timeFormatter.formatDuration(currentDuration));
                    // Progress is computed in whole seconds. Example: 90,500 ms of 181,200 ms
                    // gives 90 / 181 × 100 = 49.7, truncated to 49.
                    long currentSecond = currentDuration / 1000;
                    long totalSecond = totalDuration / 1000;
                    Double percentage = ((double) (currentSecond)
                            / (double) (totalSecond)) * 100;
                    int progress = percentage.intValue();
                    progressBar.setProgress(progress);
                    // Reposts itself, refreshing about every 100 ms while prepared.
                    handler.postDelayed(this, 100);
                }
            } catch (Exception e) {
            }
        }
    };

    @Override
    public void onDestroy() {
        // Cancels the load, releases the player and stops the ad timer. Errors are caught so the
        // rest of teardown still runs.
        super.onDestroy();
        try {
            loadTask.cancel(true);
            mediaPlayer.release();
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void setTimeLimit(int limitMinutes) {
        // Takes effect at the next onCompletion check; the window is still counted from the last
        // switch toggle.
        timeLimitMinutes = limitMinutes;
        Toast.makeText(this, "Time is set " + timeLimitMinutes,
                Toast.LENGTH_LONG).show();
    }

    private void initMediaPlayer() {

        // Each new player gets the same three listeners. Every caller in this class that replaces
        // the player releases the old one first.
        mediaPlayer = new MediaPlayer();
        // The end of a track goes to onCompletion, which decides what plays next.
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer
                .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Lets mUpdateTimeTask start drawing progress for the new track.
                        prepared = true;
                    }
                });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                if (!NetworkUtils.isOnline(PlayerActivity.this)) {
                    showErrorDialog(PlayerActivity.this,
                            "No Internet Connection",
                            "You don't have internet connection.");
                    try {
                        tracker.sendEvent("ui_action", "nework_play_error",
                                "nework_play_error", 1L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    showErrorDialog(PlayerActivity.this,
                            "play Error!!",
                            "An error has occurred attempting to play!!");
                    try {
                        tracker.sendEvent("ui_action", "play_error",
                                "play_error", 1L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Returning false tells MediaPlayer the error was not handled, so the completion
                // listener is also called and onCompletion may move on to another track.
                return false;
            }
        });
    }

    /**
     * Runs on the Timer thread, so it hands each slide to the Handler, which touches the view on
     * the UI thread.
     */
    private class AdSlideTask extends TimerTask {
        public AdSlideTask() {
        }

        private int tick = 0;

        public void run() {
            handler.post(new Runnable() {
                public void run() {
                    adView.start();
                }
            });
        }
    }
}
