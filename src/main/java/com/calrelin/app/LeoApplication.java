/*
 * Sets process-wide AQuery limits on network use and bitmap caching once at application start, and
 * clears the bitmap memory cache when the system reports low memory.
 */
package com.calrelin.app;

import android.app.Application;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;

public class LeoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AjaxCallback.setNetworkLimit(8);
        BitmapAjaxCallback.setIconCacheLimit(20);
        BitmapAjaxCallback.setCacheLimit(400);
        BitmapAjaxCallback.setPixelLimit(2560000);
        BitmapAjaxCallback.setMaxPixelLimit(12000000);
    }

    @Override
    public void onLowMemory() {
        BitmapAjaxCallback.clearCache();
    }

}
