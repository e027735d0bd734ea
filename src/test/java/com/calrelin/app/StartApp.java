/*
 * Launches the app's launcher activity under Robolectric, waits until the play list has an
 * adapter, and prints each row's three text fields separated by " | ". The list server is created
 * first and its address goes into the system property. The try/finally stops the server even when
 * launching or reading rows throws.
 */
package com.calrelin.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calrelin.app.sextube.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import listserver.ListServer;

/**
 * Starts the app in Robolectric, its host here, and prints the rows its list shows: the list
 * server stand-in serves stubs/lists on loopback and the "list.server" setting points at it.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ListServer server = new ListServer(new File("stubs/lists"));
        // The property is set before the application or activity code below runs, so that code
        // sees this server's address from the start.
        System.setProperty("list.server", server.address);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The manifest must declare a launcher activity for this package, otherwise there is
            // no intent and no component name to load.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("Application " + app.getClass().getName() + " started " + launcher.getName());
            // setup() takes the activity through create, start and resume, so its layout and the
            // play_list view exist before they are looked up.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

            final ListView list = (ListView) activity.findViewById(R.id.play_list);
            // Rows are read only once an adapter is present, since getAdapter() gives null until
            // then.
            Idle.until(() -> list.getAdapter() != null);
            ListAdapter rows = list.getAdapter();
            for (int i = 0; i < rows.getCount(); i++) {
                // A null convertView makes the adapter build a fresh row for each index rather
                // than reuse an earlier one.
                View row = rows.getView(i, null, list);
                System.out.println(text(row, R.id.title) + " | " + text(row, R.id.sub_title) + " | "
                        + text(row, R.id.btn_next));
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Each id must name a TextView, or a subclass such as Button, in the row, or the cast or
     * getText() call fails.
     */
    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
