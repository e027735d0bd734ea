package com.appflood;

import android.content.Context;

/**
 * Stand-in for the AppFlood ad service's entry that shows a full-screen ad: it shows nothing and
 * only counts the calls.
 */
public final class a_2 {
    public static int calls;

    private a_2() {
    }

    public static void a(Context context) {
        calls++;
    }
}
