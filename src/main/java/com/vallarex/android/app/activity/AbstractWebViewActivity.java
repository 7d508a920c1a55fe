package com.vallarex.android.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vallarex.android.R;
import com.vallarex.android.app.control.base.MyNormalActivity;
import com.vallarex.android.common.util.NetworkHelper;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Screen built around the WebView R.id.webview of the layout the subclass sets with
 * setContentView. Pages of the game server get the formatUrl parameters and the signed-in user's
 * Basic credentials; molitown:// and molitown_http(s):// links are handed to the app's own screens.
 */
public abstract class AbstractWebViewActivity extends MyNormalActivity {
	private static final String PRELOADED_WEBVIEW_TAG = "preloaded_webview";

	private WebView webView;

	/**
	 * Called as a page loads, with 0-100, and again when the page title arrives.
	 */
	public abstract void onLoadingProgressChanged(int newProgress);

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		setupWebView();
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			webView.setWebChromeClient(null);
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	private void setupWebView() {
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				onLoadingProgressChanged(newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				onLoadingProgressChanged(view.getProgress());
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("molitown://") || url.startsWith("molitown_http://")
						|| url.startsWith("molitown_https://")) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}
				if (isServerUrl(url)) {
					loadUrl(url);
					return true;
				}
				return false;
			}
		});
	}

	public WebView getWebView() {
		return webView;
	}

	/**
	 * Loads a server-relative path ("/help?..") or an absolute URL. Server pages get the formatUrl
	 * parameters and, when a user is signed in, a Basic Authorization header.
	 */
	public void loadUrl(String url) {
		if (url.startsWith("/") || isServerUrl(url)) {
			url = NetworkHelper.formatUrl(url);
			if (NetworkHelper.BasicAuth_Username != null && NetworkHelper.BasicAuth_Password != null) {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", basicAuthorization(NetworkHelper.BasicAuth_Username,
						NetworkHelper.BasicAuth_Password));
				webView.loadUrl(url, headers);
				return;
			}
		}
		webView.loadUrl(url);
	}

	/**
	 * Shows the given HTML text.
	 */
	public void loadData(String html) {
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}

	private static boolean isServerUrl(String url) {
		String host = Uri.parse(url).getEncodedAuthority();
		return host != null && host.equalsIgnoreCase(Uri.parse(NetworkHelper.formatUrl("/")).getEncodedAuthority());
	}

	private static String basicAuthorization(String username, String password) {
		try {
			return "Basic " + Base64.encodeToString((username + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Adds a hidden WebView to parent so the web engine is started before the first web screen
	 * opens. Does nothing if parent already holds one.
	 */
	public static void preloadWebView(Activity activity, ViewGroup parent) {
		if (parent.findViewWithTag(PRELOADED_WEBVIEW_TAG) != null)
			return;
		WebView preloaded = new WebView(activity);
		preloaded.setTag(PRELOADED_WEBVIEW_TAG);
		preloaded.setVisibility(View.GONE);
		parent.addView(preloaded);
	}

	/**
	 * Removes and destroys the WebView preloadWebView added to parent, if any.
	 */
	public static void unpreloadWebView(Activity activity, ViewGroup parent) {
		View preloaded = parent.findViewWithTag(PRELOADED_WEBVIEW_TAG);
		if (preloaded == null)
			return;
		parent.removeView(preloaded);
		((WebView) preloaded).destroy();
	}
}
