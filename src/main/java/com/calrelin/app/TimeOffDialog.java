/*
 * Static helper that builds a list dialog with one label per MINUTES entry and calls back with the
 * picked value.
 */
package com.calrelin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import callbacks.TimeLimitListener;

/**
 * The dialog of the player's time button: the chosen number of minutes is handed to the
 * activity's setTimeLimit.
 */
public final class TimeOffDialog {

    private static final int[] MINUTES = {15, 30, 45, 60, 90, 120};

    private TimeOffDialog() {
    }

    /**
     * The bounded type makes the caller both the dialog's context and the listener, so one
     * argument serves both roles.
     */
    public static <T extends Activity & TimeLimitListener> void show(final T activity) {
        String[] labels = new String[MINUTES.length];
        for (int i = 0; i < MINUTES.length; i++) {
            labels[i] = MINUTES[i] + " minutes";
        }
        new AlertDialog.Builder(activity)
                .setTitle("Auto next for")
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row; the labels were built in MINUTES order, so the
                        // first row hands over 15 and the last hands over 120.
                        activity.setTimeLimit(MINUTES[which]);
                    }
                })
                .show();
    }
}
