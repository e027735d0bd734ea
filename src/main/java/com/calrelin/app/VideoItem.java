package com.calrelin.app;

/**
 * One row of a downloaded list or one track of the player's playlist. The list parsers fill the
 * fields by their position in the data line, so their names do not always say what they hold.
 */
public class VideoItem {
    public String title;
    public String url;
    public String category;
    public String thumbnailUrl;
    public String description;
    public String subtitle;
}
