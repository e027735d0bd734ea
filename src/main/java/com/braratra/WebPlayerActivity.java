/*
 * Shows the web page whose address arrives in the launching intent's "url" extra, and switches to
 * a full-screen container when the page asks to show a custom view, such as a fullscreen video.
 * The chrome client sets and clears customView, and onStop and the back key read it through
 * hasCustomView to leave full screen before doing anything else. The page client hides the loading
 * spinner once a page finishes.
 */
package com.braratra;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.calrelin.app.TrackedAdActivity;
import com.calrelin.app.sextube.R;

public class WebPlayerActivity extends TrackedAdActivity
{
	private WebView webView;
	private ProgressBar loadingBar;
	private String pageUrl = "";
	private CustomViewChromeClient chromeClient;
	private LoadingWebViewClient webViewClient;
	private FrameLayout customViewContainer;
	private View customView;
	private WebChromeClient.CustomViewCallback customViewCallback;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_player);
		this.customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);
		this.webView = (WebView) findViewById(R.id.webView);
		this.loadingBar = (ProgressBar) findViewById(R.id.loading);
		this.webViewClient = new LoadingWebViewClient();
		this.webView.setWebViewClient(this.webViewClient);
		// The launching intent must carry an extras bundle with the page address under the key
		// "url".
		this.pageUrl = getIntent().getExtras().getString("url");
		this.chromeClient = new CustomViewChromeClient();
		this.webView.setWebChromeClient(this.chromeClient);
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setAppCacheEnabled(true);
		this.webView.getSettings().setBuiltInZoomControls(false);
		this.webView.getSettings().setSaveFormData(true);
		this.webView.getSettings().setLoadWithOverviewMode(true);
		this.webView.getSettings().setUseWideViewPort(true);
		this.webView.setPadding(0, 0, 0, 0);
		this.webView.loadUrl(this.pageUrl);
	}

	private boolean hasCustomView()
	{
		if (this.customView != null)
			return true;
		return false;
	}

	final class CustomViewChromeClient extends WebChromeClient
	{
		private View progressView;
		
		@SuppressWarnings("deprecation")
		public final void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback)
		{
			// The older overload ignores the requested orientation and uses the same handling as
			// the two-argument version.
			onShowCustomView(view, callback);
		}

		public final void onShowCustomView(View view, CustomViewCallback callback)
		{
			// Only one custom view is shown at a time: a second request is turned down at once
			// through its own callback, and the current view stays.
			if (customView != null)
			{
				callback.onCustomViewHidden();
			} else
			{
				customView = view;
				webView.setVisibility(View.GONE);
				customViewContainer.setVisibility(View.VISIBLE);
				customViewContainer.addView(view);
				customViewCallback = callback;
			}
		}

		public final View getVideoLoadingProgressView()
		{
			if (this.progressView == null)
			{
				// The spinner is inflated on the first request and the same view is returned after
				// that.
				this.progressView = LayoutInflater.from(WebPlayerActivity.this).inflate(R.layout.video_progress, null);
			}
			return this.progressView;
		}

		public final void onHideCustomView()
		{
			super.onHideCustomView();
			// This guard makes repeated hide calls do nothing. Clearing customView at the end lets
			// the next onShowCustomView be accepted.
			if (customView != null)
			{
				webView.setVisibility(View.VISIBLE);
				customViewContainer.setVisibility(View.GONE);
				customView.setVisibility(View.GONE);
				customViewContainer.removeView(customView);
				customViewCallback.onCustomViewHidden();
				customView = null;
			}
		}
	}

	final class LoadingWebViewClient extends WebViewClient
	{
		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			return super.shouldOverrideUrlLoading(view, url);
		}

		public final void onPageFinished(WebView view, String url)
		{
			// Nothing here shows the bar again, so it stays hidden for later page loads.
			loadingBar.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The WebView is paused and resumed together with the activity.
		webView.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		webView.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Leaving full screen when the activity stops brings the WebView back, so the page is
		// showing on return.
		if (hasCustomView())
			chromeClient.onHideCustomView();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		
		// Back first exits full screen, then steps back through the page history, and only then
		// falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (hasCustomView())
				chromeClient.onHideCustomView();
			else
			{
				if ((customView == null) && (webView.canGoBack()))
					webView.goBack();
				else
					ret = super.onKeyDown(keyCode, event);
			}
		}
		else
			ret = super.onKeyDown(keyCode, event);
		
		return ret;
	}

}
