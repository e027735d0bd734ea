package com.appflood.banner;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

/**
 * Stand-in for the AppFlood SDK's banner base view: a view holding the banner's image and its
 * captions, which subclasses draw.
 */
public abstract class BaseBannerView extends View {
    protected Bitmap image;
    protected String caption;
    protected String subCaption;

    public BaseBannerView(Context context) {
        super(context);
    }

    public abstract void setCaption(String caption, String subCaption);
}
