/*
 * Robolectric builds the manifest's application class, so the cast shows the app runs as
 * LeoApplication. The test loads an image from the local ListServer through AQuery into the memory
 * cache, then checks that onLowMemory empties that cache. The finally block stops the server even
 * when an assertion fails.
 */
package com.calrelin.app;

import static org.junit.Assert.assertNull;

import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import listserver.ListServer;

@RunWith(RobolectricTestRunner.class)
public class LeoApplicationTest {

    @Test
    public void appStartsThroughLeoApplicationAndLowMemoryFreesAQueryImages() throws Exception {
        ListServer server = new ListServer(new File("stubs/lists"));
        try {
            LeoApplication app = (LeoApplication) RuntimeEnvironment.getApplication();
            final String url = server.address + "/img/thumb1.png";
            new AQuery(app).id(new ImageView(app)).image(url, true, false);
            Idle.until(() -> BitmapAjaxCallback.getMemoryCached(url, 0) != null);

            app.onLowMemory();

            assertNull(BitmapAjaxCallback.getMemoryCached(url, 0));
        } finally {
            server.stop();
        }
    }
}
