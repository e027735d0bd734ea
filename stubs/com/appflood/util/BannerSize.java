package com.appflood.util;

/**
 * Stand-in for the AppFlood SDK's banner size: a width and height that scale together.
 */
public class BannerSize {
    public float width;
    public float height;

    public BannerSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public void scale(float factor) {
        width *= factor;
        height *= factor;
    }
}
