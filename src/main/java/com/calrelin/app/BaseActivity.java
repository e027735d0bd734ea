/*
 * Base activity that gives every screen its own Tracker instance, created with the activity; the
 * tests read the recorded events back from it.
 */
package com.calrelin.app;

import android.app.Activity;

import com.google.analytics.tracking.android.Tracker;

/**
 * The screens' common base: each screen sends its events to tracker.
 */
public class BaseActivity extends Activity {
    protected final Tracker tracker = new Tracker();
}
