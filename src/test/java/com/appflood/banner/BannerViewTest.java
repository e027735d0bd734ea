/*
 * Robolectric test that draws a BannerView with native graphics into a 220x180 bitmap and checks
 * pixel colours at set points, once with the shadow option and once without. The two drawings show
 * that the option moves and resizes the background, the orange label and the caption.
 */
package com.appflood.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BannerViewTest {

    /**
     * Lays the banner out at exactly the bitmap's 220x180, so the pixel positions below line up
     * with the view's own coordinates.
     */
    private static Bitmap draw(boolean shadow) {
        BannerView banner = new BannerView(RuntimeEnvironment.getApplication(), 1.0f, shadow);
        banner.setCaption("ignored", "sub");
        banner.layout(0, 0, 220, 180);
        Bitmap bitmap = Bitmap.createBitmap(220, 180, Bitmap.Config.ARGB_8888);
        banner.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A loose colour band for the label fill (strong red, middling green, almost no blue), so
     * slightly blended pixels inside it still pass.
     */
    private static boolean orange(int pixel) {
        return Color.red(pixel) > 200 && Color.green(pixel) > 60 && Color.green(pixel) < 140 && Color.blue(pixel) < 20;
    }

    /** The label holds light caption pixels along its middle row. */
    private static boolean captionOn(Bitmap bitmap, int left, int right, int middle) {
        for (int x = left; x < right; x++) {
            if (Color.blue(bitmap.getPixel(x, middle)) > 200) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void drawsBackgroundImageAreaLabelAndCaptionWhereItsSizesSay() {
        Bitmap shadow = draw(true);
        // With the shadow, the corner stays transparent while the background fill starts further
        // in and runs down past the label.
        assertEquals(0, shadow.getPixel(2, 2));
        assertEquals(0xfff7f8fd, shadow.getPixel(10, 10));
        assertEquals(0xfff7f8fd, shadow.getPixel(100, 60));
        assertEquals(0xfff7f8fd, shadow.getPixel(100, 121));
        assertTrue(orange(shadow.getPixel(22, 126)));
        assertTrue(orange(shadow.getPixel(199, 153)));
        assertEquals(0xfff7f8fd, shadow.getPixel(100, 159));
        assertTrue(captionOn(shadow, 20, 202, 140));

        // Without the shadow there is no background at all: the fill points are transparent, and
        // the label sits higher and narrower, spanning x 15 to 165 instead of 22 to 199.
        Bitmap plain = draw(false);
        assertEquals(0, plain.getPixel(10, 10));
        assertEquals(0, plain.getPixel(100, 97));
        assertTrue(orange(plain.getPixel(15, 102)));
        assertTrue(orange(plain.getPixel(165, 123)));
        assertEquals(0, plain.getPixel(100, 127));
        assertTrue(captionOn(plain, 13, 168, 112));
    }
}
