/*
 * Draws a fixed-layout promotional banner: an optional rounded light card behind everything, the
 * image bitmap stretched into a box, and an orange gradient label below it with a centered bold
 * caption. The constructor picks one of two base layouts by the shadow flag and multiplies every
 * pixel size by the scale factor. onDraw then derives each rectangle from those fields. setCaption
 * stores the text and requests a redraw.
 */
package com.appflood.banner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;

import com.appflood.constants.Strings;
import com.appflood.util.BannerSize;

public final class BannerView extends BaseBannerView {
    private Paint paint;

    private int topPadding = 15;
    private int gapPadding = 15;
    private int leftPadding = 15;
    private float scale = 1.0f;

    private BannerSize imageSize = new BannerSize(182.0f, 89.0f);
    private BannerSize labelSize = new BannerSize(182.0f, 32.0f);

    private int textSize = 20;
    private int margin = 5;
    private boolean shadowEnabled = false;

	/**
	 * With shadow the base sizes are 15px paddings, a 182x89 image, a 182x32 label and text size
	 * 20; without it they are 11 top, 8 gap and 8 left, a 155x76 image, a 155x25 label and size
	 * 15. For example, scale 2.0 without shadow gives topPadding 22, gapPadding 16, leftPadding 16
	 * and textSize 30. The int casts truncate, so 11 at scale 1.5 becomes 16.
	 */
	public BannerView(Context context,float scale,boolean shadowEnabled) {
        super(context);
        this.scale = scale;
        this.shadowEnabled = shadowEnabled;
        if (shadowEnabled)
        {
        	topPadding = (int)(15 * scale);
        	gapPadding = topPadding;
        	leftPadding = (int)(15 * scale);
        	imageSize.scale(scale);
        	labelSize.scale(scale);
        	margin = (int)(margin * scale);
        	textSize = (int)(20 * scale);
        }
        else
        {
        	topPadding = (int)(11 * this.scale);
        	gapPadding = (int)(8 * scale);
        	leftPadding = (int)(8 * scale);
        	// New BannerSize objects replace the field defaults before scaling, so the smaller
        	// base is scaled once rather than the larger one.
        	imageSize = new BannerSize(155.0f, 76.0f);
        	imageSize.scale(scale);
        	labelSize = new BannerSize(155.0f, 25.0f);
        	labelSize.scale(scale);
        	margin = (int)(margin * scale);
        	textSize = (int)(15 * scale);
        }
        paint = new Paint();
    }

    @Override
    public void setCaption(String caption, String subCaption) {
        // The caption argument is not stored; the constant banner caption is used, while
        // subCaption keeps the value passed. postInvalidate may be called off the UI thread.
        this.caption = Strings.BANNER_CAPTION;
        this.subCaption = subCaption;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            if (shadowEnabled)
            {
            	paint.setColor(0xfff7f8fd);
            	// The text shadow set further down stays on the shared paint between draws, so it
            	// is cleared before the card fill.
            	paint.clearShadowLayer();
            	paint.setStyle(Paint.Style.FILL);
            	// The card is inset by margin+1 on the left and top and by margin+2 on the right
            	// and bottom, with 3px corners.
            	canvas.drawRoundRect(
            			new RectF(new Rect(margin + 1, margin + 1, getWidth() - 2 - margin,
                            getHeight() - 2 - margin)), 3.0f, 3.0f, paint);
            }
            Rect labelRect;
            RectF imageRect;

            // In the shadow layout at scale 1, the image box is (20,20)-(202,109): padding 15 plus
            // margin 5, spanning the 182x89 image size.
            imageRect = new RectF(leftPadding + margin, topPadding + margin, leftPadding + (int) imageSize.width + margin, topPadding + (int) imageSize.height + margin);

            if (image != null) {
                // A null source rect draws the whole bitmap stretched into the box; nothing is
                // drawn until an image is set.
                canvas.drawBitmap(image, null, imageRect, null);
            }

            // draw the label
            GradientDrawable label = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {0xffd45000, 0xfff27d00});
            label.setCornerRadius(3f);

            // The label shares the image's left edge and sits gapPadding below it: at scale 1 with
            // shadow, top = 15+15+89+5 = 124 and bottom = 124+32 = 156.
            labelRect = new Rect(leftPadding + margin, gapPadding + topPadding + (int) imageSize.height + margin, leftPadding + (int) labelSize.width + margin, gapPadding + topPadding + (int) imageSize.height + (int) labelSize.height + margin);
            
            label.setBounds(labelRect);
            label.draw(canvas);

            // draw the caption
            if (caption != null) {
                paint.setColor(0xffeff1f4);
                paint.setAntiAlias(true);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setShadowLayer(2, 0, -1, 0xffa55e00);
                paint.setTextSize(textSize);
                Paint.FontMetrics metrics = paint.getFontMetrics();
                // center the text vertically on the label
                float baselineOffset = (metrics.bottom - metrics.top) / 2 - metrics.bottom;
                float y = baselineOffset + label.getBounds().centerY();
                canvas.drawText(caption, label.getBounds().centerX(), y, paint);
            }
        } catch (Throwable e) {
            // drawing failures are ignored
        }
    }
}
