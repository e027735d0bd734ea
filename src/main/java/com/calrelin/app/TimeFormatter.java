/*
 * Turns milliseconds into a clock string by whole seconds, dropping any leftover milliseconds.
 */
package com.calrelin.app;

/**
 * Formats a track time for the player's labels: "m:ss", or "h:mm:ss" from one hour on.
 */
public class TimeFormatter {

    public String formatDuration(long ms) {
        long seconds = ms / 1000;
        long hours = seconds / 3600;
        // Minutes wrap at 60 because the hours take the rest: 3725000 ms is 3725 s, which gives 1
        // h, 2 min and 5 s, so "1:02:05"; 60000 ms gives "1:00".
        long minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format("%d:%02d", minutes, seconds % 60);
    }
}
