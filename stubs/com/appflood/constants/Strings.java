package com.appflood.constants;

/**
 * Stand-in for the AppFlood SDK's text constants: the caption drawn on a banner's label.
 */
public final class Strings {
    public static final String BANNER_CAPTION = "Download";

    private Strings() {
    }
}
