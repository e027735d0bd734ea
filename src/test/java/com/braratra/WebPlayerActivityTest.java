/*
 * Robolectric tests for WebPlayerActivity. The activity loads its "url" extra in a WebView and
 * hides the loading view when the page finishes. It shows one fullscreen custom view at a time in
 * its container, and back or stopping leaves fullscreen before the activity closes. The tests
 * drive the page and fullscreen callbacks by hand through the clients the shadow stores.
 */
package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.calrelin.app.sextube.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebPlayerActivityTest {

    /**
     * Counts how often the activity hands a custom view back, so each test can tell which
     * fullscreen request was released and when.
     */
    private static final class Callback implements WebChromeClient.CustomViewCallback {
        int hidden;

        @Override
        public void onCustomViewHidden() {
            hidden++;
        }
    }

    /**
     * setup() runs create, start and resume, so the WebView has loaded the url by the time a test
     * looks.
     */
    private static ActivityController<WebPlayerActivity> open() {
        Intent intent = new Intent().putExtra("url", "http://example.com/video");
        return Robolectric.buildActivity(WebPlayerActivity.class, intent).setup();
    }

    /**
     * Sends a full press, down then up, as a real back key would.
     */
    private static void back(WebPlayerActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void loadsTheUrlAndShowsAndLeavesOnePageFullscreenView() {
        WebPlayerActivity activity = open().get();
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("http://example.com/video", shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getUseWideViewPort());
        View loading = activity.findViewById(R.id.loading);
        assertEquals(View.VISIBLE, loading.getVisibility());
        shadow.getWebViewClient().onPageFinished(webView, "http://example.com/video");
        assertEquals(View.GONE, loading.getVisibility());

        WebChromeClient chrome = shadow.getWebChromeClient();
        // The progress view is built once and returned again on later calls.
        assertSame(chrome.getVideoLoadingProgressView(), chrome.getVideoLoadingProgressView());
        FrameLayout container = (FrameLayout) activity.findViewById(R.id.customViewContainer);
        View video = new View(activity);
        Callback first = new Callback();
        Callback second = new Callback();
        chrome.onShowCustomView(video, first);
        // A second request while one view is showing is refused: its callback is released at once,
        // and the first view stays the only child.
        chrome.onShowCustomView(new View(activity), second);
        assertSame(video, container.getChildAt(0));
        assertEquals(1, container.getChildCount());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(1, second.hidden);

        // Back first leaves fullscreen: it releases the first callback and restores the WebView
        // without closing the activity.
        back(activity);
        assertEquals(1, first.hidden);
        assertEquals(0, container.getChildCount());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backGoesBackInTheHistoryThenCloses() {
        WebPlayerActivity activity = open().get();
        ShadowWebView shadow = shadowOf((WebView) activity.findViewById(R.id.webView));
        // With history, back steps the WebView back once; without history, the same key finishes
        // the activity.
        shadow.setCanGoBack(true);
        back(activity);
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadow.setCanGoBack(false);
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stoppingLeavesFullscreen() {
        ActivityController<WebPlayerActivity> controller = open();
        WebPlayerActivity activity = controller.get();
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        Callback callback = new Callback();
        shadowOf(webView).getWebChromeClient().onShowCustomView(new View(activity), callback);

        // Going to the background while a custom view shows releases it and brings the WebView
        // back.
        controller.pause().stop();

        assertEquals(1, callback.hidden);
        assertEquals(View.VISIBLE, webView.getVisibility());
    }
}
