/*
 * Static connectivity check that asks the system connectivity service for the active network; the
 * private constructor keeps the class from being instantiated.
 */
package com.calrelin.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** True when the device has a connected network. */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as offline; a network that exists but is not
        // yet connected also gives false.
        return info != null && info.isConnected();
    }
}
