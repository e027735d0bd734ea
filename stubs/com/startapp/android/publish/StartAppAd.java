package com.startapp.android.publish;

import android.content.Context;

/**
 * Stand-in for the StartApp interstitial ad service: it fetches and shows nothing and only
 * counts the calls, so that a run can see when an ad would have been loaded and shown.
 */
public class StartAppAd {
    public static int loads;
    public static int shows;

    public StartAppAd(Context context) {
    }

    public void load() {
        loads++;
    }

    public void show() {
        shows++;
    }
}
