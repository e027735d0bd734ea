/*
 * Plain mutable record with public fields and no logic; any field the source leaves out stays
 * null.
 */
package com.calrelin.app;

/**
 * One row of a downloaded list or one track of the player's playlist. thumbnailUrl holds the link
 * that is played, the name the player's "play_list" JSON gives it; imageUrl holds a row's image.
 */
public class VideoItem {
    public String title;
    public String category;
    public String thumbnailUrl;
    public String imageUrl;
    public String subtitle;
}
