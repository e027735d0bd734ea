/*
 * Robolectric tests for PlayerActivity. The activity reads a JSON playlist from the "play_list"
 * extra and a start "position", loads each track in an AsyncTask behind a loading dialog, and
 * plays it with MediaPlayer. A track's category may hold further links joined by $, which are
 * tried in order after the track's own link fails. A file under external storage /QS/ named after
 * the title is used before any link. The tests also cover the transport buttons, the seek bar,
 * repeat, shuffle, auto-next with a time limit, the error dialog and the sliding ad.
 */
package com.calrelin.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calrelin.app.sextube.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Every MediaPlayer the activity creates, in creation order, so player() is always the newest
     * one.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() {
        // Each load runs as soon as playTrack starts it, as a fast background thread would.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Three registered tracks of 60 s each; any other address has no media info and fails to
        // open.
        for (int i = 1; i <= 3; i++) {
            track("http://t/" + i + ".mp3", 60000);
        }
    }

    private static void track(String url, int durationMs) {
        // A preparation delay of 0 makes prepare finish at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    private static PlayerActivity open(int position, String... categories) {
        StringBuilder json = new StringBuilder("{\"items\":[");
        String[] titles = {"One", "Two", "Three"};
        for (int i = 0; i < 3; i++) {
            json.append(i == 0 ? "" : ",").append("{\"title\":\"").append(titles[i]).append("\",\"subtitle\":\"Sub ")
                    .append(titles[i]).append("\",\"thumbnailUrl\":\"http://t/").append(i + 1).append(".mp3\",\"category\":\"")
                    .append(i < categories.length ? categories[i] : "").append("\"}");
        }
        // For open(0, "a$b"), item One gets the category "a$b" and the other items get an empty
        // one.
        Intent intent = new Intent().putExtra("play_list", json.append("]}").toString()).putExtra("position", position);
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // Idling runs the work posted by the first load, so the first track is already playing on
        // return when loads run inline.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private MediaPlayer player() {
        return players.get(players.size() - 1);
    }

    private void assertPlaying(PlayerActivity activity, String title, String url) {
        shadowOf(getMainLooper()).idle();
        assertEquals(title, ((TextView) activity.findViewById(R.id.id_title)).getText().toString());
        assertEquals(DataSource.toDataSource(url), shadowOf(player()).getDataSource());
        assertTrue(player().isPlaying());
    }

    private static void click(PlayerActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static int imageOf(PlayerActivity activity, int id) {
        // The resource id the button's current image was loaded from.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static float[] topLeftAt(Animation animation, long time) {
        Transformation transformation = new Transformation();
        animation.getTransformation(time, transformation);
        float[] point = {0, 0};
        // Where the view's top-left corner lands under the animation at that time.
        transformation.getMatrix().mapPoints(point);
        return point;
    }

    private static void press(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void playsTheTrackBehindTheLoadingDialogWithMovingTimeLabels() {
        // A do-nothing executor keeps the first load pending, so the loading dialog can be seen.
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        PlayerActivity activity = open(1);
        assertEquals("Sub Two", ((TextView) activity.findViewById(R.id.sub_title)).getText().toString());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("Loading. Please wait...", shadowOf((AlertDialog) loading).getMessage().toString());

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Pressing the dialog's button closes it; play then starts track Two.
        press(loading);
        assertFalse(loading.isShowing());
        click(activity, R.id.btnPlay);
        assertPlaying(activity, "Two", "http://t/2.mp3");
        assertEquals(R.drawable.btn_pause, imageOf(activity, R.id.btnPlay));
        assertNotNull(activity.findViewById(R.id.disk).getAnimation());

        // After 12 s of playback the track is paused so the position stops; the 200 ms idle lets
        // the label updater run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(12));
        click(activity, R.id.btnPlay);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        int at = player().getCurrentPosition();
        assertTrue(at >= 12000);
        assertEquals("1:00", ((TextView) activity.findViewById(R.id.songTotalDurationLabel)).getText().toString());
        assertEquals(new TimeFormatter().formatDuration(at),
                ((TextView) activity.findViewById(R.id.songCurrentDurationLabel)).getText().toString());
        // Progress is whole seconds as a percent of 60 s: at 12000 ms, 12 * 100 / 60 = 20.
        assertEquals(at / 1000 * 100 / 60, ((SeekBar) activity.findViewById(R.id.songProgressBar)).getProgress());
    }

    @Test
    public void controlsPauseSeekWithinTheTrackStepWithWrapAndDrag() {
        PlayerActivity activity = open(2);
        assertPlaying(activity, "Three", "http://t/3.mp3");
        click(activity, R.id.btnPlay);
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.btn_play, imageOf(activity, R.id.btnPlay));
        player().seekTo(58000);
        shadowOf(getMainLooper()).idle();
        click(activity, R.id.btnForward);
        shadowOf(getMainLooper()).idle();
        // Forward from 58 s stops at the 60 s end instead of passing it.
        assertEquals(60000, player().getCurrentPosition());
        player().seekTo(3000);
        shadowOf(getMainLooper()).idle();
        click(activity, R.id.btnBackward);
        shadowOf(getMainLooper()).idle();
        // Backward from 3 s stops at 0.
        assertEquals(0, player().getCurrentPosition());
        SeekBar bar = (SeekBar) activity.findViewById(R.id.songProgressBar);
        bar.setProgress(50);
        activity.onStopTrackingTouch(bar);
        shadowOf(getMainLooper()).idle();
        // 50 percent of a 60 s track sends the seek to 30000 ms.
        assertEquals(30000, player().getCurrentPosition());
        click(activity, R.id.btnPlay);
        assertTrue(player().isPlaying());

        click(activity, R.id.btnNext);
        // Next from the last track wraps to the first, and Previous from the first wraps to the
        // last.
        assertPlaying(activity, "One", "http://t/1.mp3");
        click(activity, R.id.btnNext);
        assertPlaying(activity, "Two", "http://t/2.mp3");
        click(activity, R.id.btnPrevious);
        assertPlaying(activity, "One", "http://t/1.mp3");
        click(activity, R.id.btnPrevious);
        assertPlaying(activity, "Three", "http://t/3.mp3");

        // Result code 100 with songIndex 1 plays the second track.
        activity.onActivityResult(0, 100, new Intent().putExtra("songIndex", 1));
        assertPlaying(activity, "Two", "http://t/2.mp3");
    }

    @Test
    public void aCancelWhileALinkIsOpeningLeavesTheNewPlayerAlone() throws Exception {
        List<Runnable> loads = new ArrayList<Runnable>();
        // Loads are only queued here, so the test can run the first one on its own thread.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        Semaphore opening = new Semaphore(0);
        Semaphore cancelled = new Semaphore(0);
        // The second link is slow: opening it waits until the user has cancelled. The third works.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opening.release();
            cancelled.acquireUninterruptibly();
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://t/1.mp3"), new IOException("gone"));
        // Item One's link fails, so the load moves on to the slow alternate and blocks in the
        // media info provider.
        open(0, "http://slow/a.mp3$http://t/2.mp3");
        Thread load = new Thread(loads.get(0));
        load.start();
        assertTrue(opening.tryAcquire(10, TimeUnit.SECONDS));
        // The dialog is pressed while the load is blocked, which cancels it; only after that may
        // the load finish.
        press(ShadowDialog.getLatestDialog());
        cancelled.release();
        load.join();
        shadowOf(getMainLooper()).idle();

        // The newest player is still IDLE: the load that finished late left it untouched.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player()).getState());
    }

    @Test
    public void repeatAndShuffleTurnEachOtherOff() {
        PlayerActivity activity = open(0);
        click(activity, R.id.btnRepeat);
        assertEquals("Repeat is ON", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.btn_repeat_focused, imageOf(activity, R.id.btnRepeat));
        click(activity, R.id.btnShuffle);
        assertEquals("Shuffle is ON", ShadowToast.getTextOfLatestToast());
        // Turning shuffle on turns repeat off, as both icons show.
        assertEquals(R.drawable.btn_repeat_x, imageOf(activity, R.id.btnRepeat));
        assertEquals(R.drawable.btn_shuffle_focused_x, imageOf(activity, R.id.btnShuffle));
        click(activity, R.id.btnShuffle);
        assertEquals("Shuffle is OFF", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.btn_shuffle_x, imageOf(activity, R.id.btnShuffle));
    }

    @Test
    public void loadsTheAlternatesInOrderAndALocalCopyFirst() throws Exception {
        track("http://alt/b.mp3", 60000);
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://t/1.mp3"), new IOException("gone"));
        PlayerActivity activity = open(0, "http://alt/a.mp3$http://alt/b.mp3");
        // t/1 fails and alt/a has no media info, so alt/b is the one that plays.
        assertPlaying(activity, "One", "http://alt/b.mp3");

        File local = new File(Environment.getExternalStorageDirectory() + "/QS/", "Two.mp3");
        local.getParentFile().mkdirs();
        local.createNewFile();
        // The expected source is the exact path string the activity builds, double slash included,
        // because data sources are compared as strings.
        String path = Environment.getExternalStorageDirectory() + "/QS/" + "/Two.mp3";
        track(path, 60000);
        click(activity, R.id.btnNext);
        assertPlaying(activity, "Two", path);
    }

    @Test
    public void whenEveryLinkFailsAnErrorDialogOffersTryAgain() {
        // With no playlist at all there is no link to try.
        Robolectric.buildActivity(PlayerActivity.class).setup();
        // With no play_list extra there is no link at all, so the error dialog shows straight
        // away.
        assertEquals("An error has occurred attempting to play!!", message(ShadowAlertDialog.getLatestAlertDialog()));

        ShadowMediaPlayer.addException(DataSource.toDataSource("http://t/1.mp3"), new IOException("gone"));
        PlayerActivity activity = open(0, "http://alt/x.mp3$http://alt/y.mp3");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("An error has occurred attempting to play!!", message(error));

        track("http://alt/y.mp3", 60000);
        // alt/y can now be opened, so pressing the dialog's button plays it.
        press(error);
        assertPlaying(activity, "One", "http://alt/y.mp3");

        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        // With no active network, the same button shows the no-internet message instead of
        // loading.
        press(error);
        assertEquals("You don't have internet connection.", message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void autoNextPlaysTheNextTrackAtTheEndWhileWithinTheTimeLimit() {
        PlayerActivity activity = open(2);
        // Auto-next is off by default, so nothing follows when the 60 s track ends.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(player().isPlaying());

        click(activity, R.id.auto_next);
        click(activity, R.id.btn_time);
        // Picking the first item sets a 15-minute limit.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Time is set 15", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.btnPlay);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        // With auto-next on and inside the limit, the end of Three starts One.
        assertPlaying(activity, "One", "http://t/1.mp3");

        click(activity, R.id.btnRepeat);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertPlaying(activity, "One", "http://t/1.mp3");
        // Repeat wins over auto-next: One restarts, so the position is under 10 s.
        assertEquals(0, player().getCurrentPosition() / 10000);

        // With the limit at 0, the track ends and nothing more plays.
        activity.setTimeLimit(0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(player().isPlaying());
    }

    @Test
    public void slidingAdMovesBetweenTopViewAndAdAndCloseHidesItOnAnEvenMillisecond() throws Exception {
        PlayerActivity activity = open(0);
        SlidingAdView ad = (SlidingAdView) ((android.view.ViewGroup) activity.findViewById(R.id.ll)).getChildAt(0);
        // The first child is the top bar holding the time button; the second is the ad.
        assertNotNull(ad.getChildAt(0).findViewById(R.id.btn_time));
        int shown = ad.getDisplayedChild();
        ad.start();
        assertEquals(1 - shown, ad.getDisplayedChild());
        // Up, about the bottom-right corner: the coming view grows from that corner of a 100x50
        // view while it rises from a view's height below; halfway it is half size, 25 below.
        Animation coming = ad.getInAnimation();
        // The activity sets the flip to 800 ms.
        assertEquals(800, coming.getDuration());
        coming.initialize(100, 50, 100, 50);
        coming.setStartTime(0);
        assertArrayEquals(new float[] {100, 50}, topLeftAt(coming, 0), 0.01f);
        // At time 0 the scale is 0 about the corner (100, 50), so the origin maps onto that
        // corner. At 400 ms the origin is first moved 25 down, then halved towards the corner: x =
        // 100 - 0.5 * 100 = 50, y = 50 + 0.5 * (25 - 50) = 37.5.
        assertArrayEquals(new float[] {50, 37.5f}, topLeftAt(coming, 400), 0.01f);

        // The close button hides the ad only on an even millisecond of the clock.
        for (int i = 0; i < 100 && ad.getVisibility() == View.VISIBLE; i++) {
            // Clicks until the ad hides, at most 100 times and 1 ms apart, so each click lands on
            // a new millisecond.
            click(activity, R.id.btn_close);
            Thread.sleep(1);
        }
        assertEquals(View.GONE, ad.getVisibility());
        // Hiding the ad also hides the close button.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_close).getVisibility());
    }
}
