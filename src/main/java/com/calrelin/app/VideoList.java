/*
 * Wrapper that gives the track list the "items" key the JSON carries; getItems returns that same
 * list, so changes made through it change the playlist.
 */
package com.calrelin.app;

import java.util.ArrayList;

/**
 * The playlist handed to PlayerActivity as JSON in its "play_list" extra.
 */
public class VideoList {
    public ArrayList<VideoItem> items = new ArrayList<VideoItem>();

    public ArrayList<VideoItem> getItems() {
        return items;
    }
}
