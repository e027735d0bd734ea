/*
 * Robolectric tests for the more-apps screen. The screen shows a cached app list from
 * hrs_about.dat at once, downloads app_list.txt from a local ListServer in an AsyncTask, then
 * caches the result and rebuilds the rows. Downloads wait in a paused executor until
 * finishDownload, so each test can check the screen both before and after. A row tap opens the
 * store entry and falls back to the web page.
 */
package com.calrelin.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrelin.app.sextube.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;

import listserver.ListServer;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Holds AsyncTask background work until runAll, so nothing downloads before a test asks.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private ListServer server;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void tearDown() {
        // Each test must call serve first, since server is only set there.
        server.stop();
    }

    private void serve(File lists) throws Exception {
        server = new ListServer(lists);
        // RemoteUrls reads this property on each call, so an activity started after this line
        // downloads from the local server.
        System.setProperty("list.server", server.address);
    }

    private void finishDownload() {
        // runAll does the download; idling the main looper then delivers its result to the UI
        // thread.
        background.runAll();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Builds a fresh row from the adapter instead of reading a laid-out child, so it works before
     * the list has drawn.
     */
    private static View row(AboutActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.play_list);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void downloadsAppListAndATapOpensTheStoreOrItsWebPage() throws Exception {
        serve(new File("stubs/lists"));
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        View spinner = activity.findViewById(R.id.loading);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        finishDownload();

        assertEquals(View.GONE, spinner.getVisibility());
        // A non-empty cache file shows that the download was stored for the next launch.
        assertTrue(new File(activity.getCacheDir(), "hrs_about.dat").length() > 0);
        final View row = row(activity, 1);
        assertEquals("Star Puzzle", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("A calm puzzle game", ((TextView) row.findViewById(R.id.sub_title)).getText().toString());
        // Row images load through AQuery on real threads, so the test has to poll for the
        // drawable.
        Idle.until(() -> ((ImageView) row.findViewById(R.id.img)).getDrawable() != null);

        row.performClick();
        assertEquals(Uri.parse("market://details?id=com.example.puzzle"),
                shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(activity.tracker.events.contains("ui_action/go_play_click/go_play_click/1"));

        // With no store app, only a browser can open the page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Only an http viewer is registered. With checkActivities on, starting an intent that no
        // activity matches fails, so the market link cannot open and the http page is started
        // instead.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        row.findViewById(R.id.btn_next).performClick();
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.example.puzzle"),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void cachedListShowsAtOnceAndIsRefreshed() throws Exception {
        serve(new File("stubs/lists"));
        FileWriter out = new FileWriter(new File(RuntimeEnvironment.getApplication().getCacheDir(), "hrs_about.dat"));
        // Four fields, with each bar encoded as %7C, which is the form the cache is read in.
        out.write("Cached%7Csub%7Ccom.example.cached%7Cimg\n");
        out.close();
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.play_list);
        // The cache fills the list before any download runs, and no spinner shows while it does.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());

        finishDownload();

        // After the download, the list holds the two rows the refresh brings instead of the single
        // cached one.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void emptyListWithNoCacheShowsTheAboutText() throws Exception {
        // An empty app_list.txt makes the download succeed with no rows.
        new File(folder.getRoot(), "app_list.txt").createNewFile();
        serve(folder.getRoot());
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        finishDownload();

        // With no rows and no cache, the about text is shown instead of the list, and the spinner
        // goes.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_about).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void anEmptyRefreshTakesTheCachedRowsOffTheScreen() throws Exception {
        new File(folder.getRoot(), "app_list.txt").createNewFile();
        serve(folder.getRoot());
        FileWriter out = new FileWriter(new File(RuntimeEnvironment.getApplication().getCacheDir(), "hrs_about.dat"));
        out.write("Cached%7Csub%7Ccom.example.cached%7Cimg\n");
        out.close();
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        // Idling lets the ListView lay out, since getChildCount counts laid-out row views, not
        // adapter items.
        shadowOf(getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.play_list);
        assertEquals(1, list.getChildCount());

        finishDownload();

        // An empty download clears the cached row from the screen instead of keeping it.
        assertEquals(0, list.getChildCount());
    }
}
