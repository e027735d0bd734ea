/*
 * Robolectric tests for the video list screen. The screen shows rows from the hrs.dat cache at
 * once, downloads video_list.txt from a local ListServer through a paused AsyncTask executor,
 * stores and shows the result, and routes row, image and button taps to the matching player. Each
 * row line is URL-encoded text, split on | into title, subtitle, category, link and image. The
 * tests also check the fallback downloads, the refresh button and the ads shown around playing.
 */
package com.calrelin.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.appflood.a_2;
import com.braratra.WebPlayerActivity;
import com.calrelin.app.sextube.R;
import com.keyes.youtube.OpenYouTubePlayerActivity;
import com.startapp.android.publish.StartAppAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.net.URLEncoder;
import java.nio.file.Files;

import listserver.ListServer;

@RunWith(RobolectricTestRunner.class)
public class PlayListActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final PausedExecutorService background = new PausedExecutorService();
    private ListServer server;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Each test starts with a live server on the stub lists; the property must be set before
        // the activity is built, since the download reads it.
        server = new ListServer(new File("stubs/lists"));
        System.setProperty("list.server", server.address);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static File cacheFile() {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "hrs.dat");
    }

    /** Writes the cache with these lines and makes the list server unreachable, so it stays. */
    private void cacheOnly(String... lines) throws Exception {
        // Writes each line URL-encoded, so a | is stored as %7C, the form the activity decodes.
        FileWriter out = new FileWriter(cacheFile());
        for (String line : lines) {
            out.write(URLEncoder.encode(line, "UTF-8") + "\n");
        }
        out.close();
        // Stopping the server makes every download fail, so only the cached lines reach the
        // screen.
        server.stop();
    }

    private void finishDownload() {
        // runAll runs the download; the looper idle then applies its result on the main thread.
        background.runAll();
        shadowOf(getMainLooper()).idle();
    }

    private static View row(PlayListActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.play_list);
        // A row built straight from the adapter, usable before the list has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }

    private static Intent click(PlayListActivity activity, View view) {
        view.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstLaunchShowsWheelThenCachesAndShowsDownloadedRows() throws Exception {
        PlayListActivity activity = Robolectric.setupActivity(PlayListActivity.class);
        View wheel = activity.findViewById(R.id.progressBarTwo);
        assertEquals(View.VISIBLE, wheel.getVisibility());

        finishDownload();

        assertEquals(View.GONE, wheel.getVisibility());
        // The cache keeps the line in its encoded form, so a space in a title is stored as %20.
        assertTrue(new String(Files.readAllBytes(cacheFile().toPath()), "UTF-8").contains("Morning%20Walk"));
        ListView list = (ListView) activity.findViewById(R.id.play_list);
        assertEquals(3, list.getAdapter().getCount());
        final View row = row(activity, 1);
        assertEquals("Ocean Waves", text(row, R.id.title).toString());
        assertEquals("Ten minutes of surf", text(row, R.id.sub_title).toString());
        // The button text joins the category and " | Play Video".
        assertEquals("Nature | Play Video", text(row, R.id.btn_next).toString());
        Idle.until(() -> ((ImageView) row.findViewById(R.id.img)).getDrawable() != null);
    }

    @Test
    public void laterLaunchShowsCacheAtOnceThenRefreshSpinsAndRebuildsTheList() throws Exception {
        FileWriter out = new FileWriter(cacheFile());
        // Five fields in order: title, subtitle, category, link and image.
        out.write(URLEncoder.encode("Cached|sub|Cat|http://example.com/a|img", "UTF-8") + "\n");
        out.close();
        PlayListActivity activity = Robolectric.setupActivity(PlayListActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.play_list);
        assertEquals("Cached", text(row(activity, 0), R.id.title).toString());
        // With a cache present the wheel stays hidden, and the cached row shows before any
        // download.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarTwo).getVisibility());
        finishDownload();
        assertEquals(3, list.getAdapter().getCount());

        Object before = list.getAdapter();
        View refresh = activity.findViewById(R.id.btn_refresh);
        refresh.performClick();
        // The refresh button spins while its download runs, and the spin is cleared when the
        // result arrives.
        assertNotNull(refresh.getAnimation());
        finishDownload();

        assertNull(refresh.getAnimation());
        // A refresh installs a new adapter instead of changing the old one.
        assertNotSame(before, list.getAdapter());
        assertTrue(activity.tracker.events.contains("ui_action/refresh_click/refresh_click/1"));
    }

    @Test
    public void failingListAddressRunsHiddenFallbacksAndKeepsTheCache() throws Exception {
        cacheOnly("Cached|sub|Cat|http://example.com/a|img");
        PlayListActivity activity = Robolectric.setupActivity(PlayListActivity.class);
        finishDownload();

        assertEquals(1, ((ListView) activity.findViewById(R.id.play_list)).getAdapter().getCount());
        // When the list address fails, the two fallback downloads are tried in turn and each logs
        // its own event, while the cached row stays on screen.
        assertTrue(activity.tracker.events.contains("download_action/download_url2/download_url2/1"));
        assertTrue(activity.tracker.events.contains("download_action/download_url3/download_url3/1"));
    }

    @Test
    public void anEmptyDownloadTakesTheCachedRowsOffTheScreen() throws Exception {
        cacheOnly("Cached|sub|Cat|http://example.com/a|img");
        new File(folder.getRoot(), "video_list.txt").createNewFile();
        // cacheOnly already stopped the first server; reassigning the field lets tearDown stop
        // this one.
        server = new ListServer(folder.getRoot());
        System.setProperty("list.server", server.address);
        PlayListActivity activity = Robolectric.setupActivity(PlayListActivity.class);
        // Idling lays out the cached row so getChildCount sees it.
        shadowOf(getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.play_list);
        assertEquals(1, list.getChildCount());

        finishDownload();

        assertEquals(0, list.getChildCount());
    }

    @Test
    public void linesAreDecodedSplitIntoFiveFieldsAndShortLinesSkipped() throws Exception {
        // The lines with two and four fields are skipped and the six-field line is kept. No
        // download runs, because the cache alone fills the list.
        cacheOnly("a|b", "Title|Sub title|Cat|link|img|more", "x|y|z|w");
        PlayListActivity activity = Robolectric.setupActivity(PlayListActivity.class);

        assertEquals(1, ((ListView) activity.findViewById(R.id.play_list)).getAdapter().getCount());
        View row = row(activity, 0);
        // The second field is the subtitle, and the third is the category.
        assertEquals("Sub title", text(row, R.id.sub_title).toString());
        assertEquals("Cat | Play Video", text(row, R.id.btn_next).toString());
    }

    @Test
    public void playFromImageOrButtonFollowsTheLinkAndShowsTheAdOnReturn() throws Exception {
        // A watch link, a plain web link, and a watch link with nothing after v=.
        cacheOnly("Yt|s|C|https://www.youtube.com/watch?v=abc&t=5|img", "Web|s|C|http://example.com/p|img",
                "Empty|s|C|https://www.youtube.com/watch?v=|img");
        ActivityController<PlayListActivity> controller =
                Robolectric.buildActivity(PlayListActivity.class).setup();
        PlayListActivity activity = controller.get();
        int shows = StartAppAd.shows;

        Intent player = click(activity, row(activity, 0).findViewById(R.id.btn_next));
        assertEquals(OpenYouTubePlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("ytv://abc&t=5", player.getDataString());
        assertEquals(shows, StartAppAd.shows);
        // The ad is not shown on the tap itself but when the list screen resumes after the player.
        controller.pause().resume();
        assertEquals(shows + 1, StartAppAd.shows);

        Intent web = click(activity, row(activity, 1).findViewById(R.id.img));
        assertEquals(WebPlayerActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://example.com/p", web.getStringExtra("url"));

        // A watch link with an empty id starts nothing and only logs the tap.
        assertNull(click(activity, row(activity, 2).findViewById(R.id.btn_next)));
        assertTrue(activity.tracker.events.contains("ui_action/vew_strory_click/vew_strory_click/1"));
    }

    @Test
    public void withTheYoutubeAppInstalledBothAdsShowAndTheAppPlaysButARowTapKeepsItsOwnRules() throws Exception {
        cacheOnly("Yt|s|C|https://www.youtube.com/watch?v=abc|img", "Web|s|C|http://example.com/p|img");
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        // Installing the YouTube package changes where an image tap goes.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(youtube);
        PlayListActivity activity = Robolectric.setupActivity(PlayListActivity.class);
        int shows = StartAppAd.shows;
        int appFlood = a_2.calls;

        Intent view = click(activity, row(activity, 0).findViewById(R.id.img));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("vnd.youtube://abc", view.getDataString());
        assertTrue(view.getBooleanExtra("force_fullscreen", false));
        assertEquals(shows + 1, StartAppAd.shows);
        assertEquals(appFlood + 1, a_2.calls);

        assertEquals("ytv://abc", click(activity, row(activity, 0)).getDataString());
        assertEquals(appFlood + 1, a_2.calls);
        Intent web = click(activity, row(activity, 1));
        assertEquals(WebPlayerActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(appFlood + 2, a_2.calls);
    }

    @Test
    public void infoButtonOpensTheMoreAppsScreen() throws Exception {
        PlayListActivity activity = Robolectric.setupActivity(PlayListActivity.class);

        // The info button starts the more-apps screen and logs the tap.
        Intent about = click(activity, activity.findViewById(R.id.btn_info));

        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        assertTrue(activity.tracker.events.contains("ui_action/info_click/info_click/1"));
    }
}
